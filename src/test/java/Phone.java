import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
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
		start(rms, false);
	}

	/** As start(rms); with tap true a tap on the screen answers the sound prompt (sound on). */
	static void start(String rms, boolean tap) throws Exception {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--resizableDevice", "240", "380", "--rms", rms, "--propertiesjad",
				"src/main/jad/GloftASCR.jad", "--appclasspath", "target/classes", "GloftASCR" });
		toMenu(tap);
	}

	/** Starts the MIDlet again in the same emulator (same record store) once it has ended, on to the main menu. */
	static void restart() throws Exception {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		toMenu(false);
	}

	private static void toMenu(boolean tap) throws Exception {
		midlet = MIDletBridge.getCurrentMIDlet();
		game = midlet.getClass().getClassLoader().loadClass("Game");
		waitFor(31);
		if (tap)
			tap(120, 190);
		else
			press(-7); // sound prompt: right soft, sound off
		waitFor(18);
		press(-5); // title: fire
		waitFor(2);
	}

	/** A static field of Game, or a field of one, dotted, arrays by index: "actors.1.posX". */
	static Object field(String path) throws Exception {
		Object value = null;
		for (String name : path.split("\\.")) {
			if (value instanceof Object[]) {
				value = ((Object[]) value)[Integer.parseInt(name)];
				continue;
			}
			Field f = (value == null ? game : value.getClass()).getDeclaredField(name);
			f.setAccessible(true);
			value = f.get(value);
		}
		return value;
	}

	static int get(String path) throws Exception {
		return ((Number) field(path)).intValue();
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

	/** A press and release of the touch screen at (x, y). */
	static void tap(int x, int y) throws Exception {
		DisplayAccess display = display();
		display.pointerPressed(x, y);
		Thread.sleep(200);
		display.pointerReleased(x, y);
		Thread.sleep(200);
	}

	static void press(int keyCode, int times) throws Exception {
		for (int i = 0; i < times; i++)
			press(keyCode);
	}

	/** Down to the menu's item and fire. */
	static void choose(int item) throws Exception {
		press(-2, item);
		press(-5);
	}

	/** The cheat code on the main menu (checkCheatCode): every level opens in level select. */
	static void enterCheatCode() throws Exception {
		press('1');
		press('0');
		press('0');
		press('5');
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

	/** Text pages before play go on with fire; returns once play (8) is on. */
	static void toPlay() throws Exception {
		for (int i = 0; i < 20 && get("screenId") == 21; i++)
			press(-5);
		waitFor(8);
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
