import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** GloftASCR started as the README starts it: headless MicroEmulator, the real MIDlet and Game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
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

	/** Waits up to 30 s for the screen. */
	static void waitFor(int screen) throws Exception {
		for (int i = 0; i < 600 && get("screenId") != screen; i++)
			Thread.sleep(50);
		assertEquals("level " + get("currentLevel"), screen, get("screenId"));
	}

	static void press(int keyCode) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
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

	/** The cheat code opens level select's every level; each loads through the loading steps into play. */
	@Test
	public void a_everyLevelLoadsFromLevelSelect() throws Exception {
		press('1');
		press('0');
		press('0');
		press('5');
		int[] firstLevel = { 0, 4, 8, 13 };
		for (int group = 0; group < 3; group++) {
			for (int row = 0; firstLevel[group] + row < firstLevel[group + 1]; row++) {
				startLevel(group, row);
				assertEquals(firstLevel[group] + row, get("currentLevel"));
				assertEquals(true, get("screenId") == 8 || get("screenId") == 21);
				backToMenu();
			}
		}
	}

	/** Level 0: past the stealth zone the enemy sees the hero, the level is lost (13); retry plays it again. */
	@Test
	public void b_spottedLosesTheLevelAndRetryRestartsIt() throws Exception {
		startLevel(0, 0);
		for (int i = 0; i < 20 && get("screenId") == 21; i++)
			press(-5);
		waitFor(8);
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		display.keyPressed(-4); // walk right
		for (int i = 0; i < 200 && get("screenId") == 8; i++)
			Thread.sleep(50);
		display.keyReleased(-4);
		assertEquals(13, get("screenId"));
		press(-6); // retry
		waitFor(8);
		backToMenu();
	}

	@Test
	public void z_exitFromTheMainMenuEndsTheMIDlet() throws Exception {
		press(-2, 7); // down to the last item, exit
		press(-5);
		press(-6); // confirm: left soft, yes
		waitFor(11);
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++)
			Thread.sleep(50);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
