import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** GloftASCR started as the README starts it: headless MicroEmulator, the real MIDlet and Game. */
public class GameStartTest {

	static MIDlet midlet;
	static Class<?> game;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--resizableDevice", "240", "380", "--rms", "memory", "--propertiesjad",
				"src/main/jad/GloftASCR.jad", "--appclasspath", "target/classes", "GloftASCR" });
		midlet = MIDletBridge.getCurrentMIDlet();
		game = midlet.getClass().getClassLoader().loadClass("Game");
	}

	static int get(String name) throws Exception {
		Field f = game.getDeclaredField(name);
		f.setAccessible(true);
		return ((Number) f.get(null)).intValue();
	}

	/** Waits up to 30 s for the screen. */
	static void waitFor(int screen) throws Exception {
		for (int i = 0; i < 600 && get("screenId") != screen; i++)
			Thread.sleep(50);
		assertEquals(screen, get("screenId"));
	}

	static void press(int keyCode) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		display.keyPressed(keyCode);
		Thread.sleep(200);
		display.keyReleased(keyCode);
		Thread.sleep(200);
	}

	@Test
	public void startsToTheMainMenuAndExitsFromIt() throws Exception {
		waitFor(31);
		press(-7); // sound prompt: right soft, sound off
		waitFor(18);
		press(-5); // title: fire
		waitFor(2);
		for (int i = 0; i < 7; i++)
			press(-2); // down to the last item, exit
		press(-5);
		press(-6); // confirm: left soft, yes
		waitFor(11);
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++)
			Thread.sleep(50);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
