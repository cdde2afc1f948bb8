import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * GloftASCR started as the README starts it: headless MicroEmulator, the real MIDlet and Game, driven
 * by the phone's keys. Each test class starts it once (surefire gives each class its own JVM).
 */
class Phone {

	static MIDlet midlet;
	static Class<?> game;

	/** Starts the MIDlet with the given record store ("memory" or "file") and goes on to the main menu. */
	static void start(String rms) throws Exception {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--resizableDevice", "240", "380", "--rms", rms, "--propertiesjad",
				"src/main/jad/GloftASCR.jad", "--appclasspath", "target/classes", "GloftASCR" });
		midlet = MIDletBridge.getCurrentMIDlet();
		game = midlet.getClass().getClassLoader().loadClass("Game");
		waitFor(31);
		press(-7); // sound prompt: right soft, sound off
		waitFor(18);
		press(-5); // title: fire
		waitFor(2);
	}

	static int get(String name) throws Exception {
		Field f = game.getDeclaredField(name);
		f.setAccessible(true);
		return ((Number) f.get(null)).intValue();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** Waits up to 30 s for the screen. */
	static void waitFor(int screen) throws Exception {
		for (int i = 0; i < 600 && get("screenId") != screen; i++)
			Thread.sleep(50);
		assertEquals("level " + get("currentLevel"), screen, get("screenId"));
	}

	static void press(int keyCode) throws Exception {
		DisplayAccess display = display();
		display.keyPressed(keyCode);
		Thread.sleep(200);
		display.keyReleased(keyCode);
		Thread.sleep(200);
	}

	static void press(int keyCode, int times) throws Exception {
		for (int i = 0; i < times; i++)
			press(keyCode);
	}

	/** Level select, the level in that group's row, the loading steps; returns once loading is left. */
	static void startLevel(int group, int row) throws Exception {
		press(-2); // select level
		press(-5);
		waitFor(19);
		press(-4, group);
		press(-5);
		press(-2, row);
		press(-5);
		waitFor(9);
		Thread.sleep(4000);
		press(-5);
		for (int i = 0; i < 200 && get("screenId") == 9; i++)
			Thread.sleep(50);
	}

	/**
	 * Back to the menu: text pages and results go on with fire, play pauses, the pause menu's quit
	 * item is confirmed with the left soft key.
	 */
	static void backToMenu() throws Exception {
		for (int i = 0; i < 40 && get("screenId") != 2; i++) {
			if (get("screenId") == 8) {
				press(-6);
			} else if (get("screenId") == 14) {
				press(-2, 4);
				press(-5);
				press(-6);
			} else {
				press(-5);
			}
		}
		waitFor(2);
	}
}
