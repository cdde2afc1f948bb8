import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** GloftASCR started as the README starts it: headless MicroEmulator, the real MIDlet and Game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameStartTest extends Phone {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start("memory");
	}

	/** The cheat code opens level select's every level; each loads through the loading steps into play. */
	@Test
	public void a_everyLevelLoadsFromLevelSelect() throws Exception {
		enterCheatCode();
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
		toPlay();
		DisplayAccess display = display();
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
