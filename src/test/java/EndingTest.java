import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Level 12 won by play (the kind-33 boss struck from cover), then the ending screens and the menu. */
public class EndingTest extends Phone {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start("memory");
	}

	/** The level's actor with this record id. */
	static String actor(int id) throws Exception {
		for (int i = 0; i < get("numActors"); i++)
			if (field("actors." + i) != null && get("actors." + i + ".phase") == id)
				return "actors." + i + ".";
		return null;
	}

	/** Walks to x, letting go early enough for the slide to end there. */
	static void walkTo(int x) throws Exception {
		int key = get("anchorSprite.posX") < x ? -4 : -3;
		display().keyPressed(key);
		for (int i = 0; i < 400 && get("screenId") == 8 && (key == -4 ? get("anchorSprite.posX") < x - 20 : get("anchorSprite.posX") > x + 20); i++)
			Thread.sleep(5);
		display().keyReleased(key);
		Thread.sleep(600);
	}

	@Test
	public void level12WonByPlayRunsTheEndingToTheMenu() throws Exception {
		enterCheatCode();
		startLevel(2, 4);
		assertEquals(12, get("currentLevel"));
		toPlay();
		byte[] save = ((byte[]) field("saveData")).clone();
		walkTo(300); // the talk zone: its text wakes the boss
		waitFor(21);
		toPlay();
		String boss = actor(5);
		assertEquals(1, get(boss + "state"));
		// Each cover (kind 10, state 15) stands while its post (ids 10-12) is in state 0; the hero
		// waits in the first one standing, back into it whenever he is thrown out. Standing still
		// for 6 s as the boss comes at him does it no harm; then he strikes (fire) from the cover.
		long still = System.currentTimeMillis() + 6000;
		for (int i = 0; i < 600 && (get("screenId") != 21 || get("textType") != 3); i++) {
			if (get("screenId") == 21) {
				press(-5); // the boss's lines
				continue;
			}
			int post = 10;
			while (get(actor(post) + "state") != 0)
				post++;
			if (field("anchorSprite.attachedActor") == null)
				walkTo(get(actor(post) + "posX"));
			else if (System.currentTimeMillis() < still)
				assertEquals(450, get(boss + "hitCount"));
			else
				press(-5);
			Thread.sleep(100);
		}
		assertTrue(get(boss + "hitCount") <= 0);
		assertEquals(0, get(actor(12) + "state")); // the last cover still stands
		for (int i = 0; i < 20 && get("screenId") == 21; i++)
			press(-5); // "The boss falls." (type 3): on level 12 it fades into the ending
		waitFor(24);
		waitFor(25);
		assertEquals(0, get("currentLevel"));
		for (int i = 0; i < 40 && get("screenId") == 25; i++)
			press(-5); // past the fade, "The end"
		waitFor(21); // the ending text (type 6)
		assertEquals(6, get("textType"));
		for (int i = 0; i < 20 && get("screenId") == 21; i++)
			press(-5);
		waitFor(27);
		press(-5);
		waitFor(7); // the promotion screen, then back to the menu
		press(-5);
		waitFor(2);
		assertArrayEquals(save, (byte[]) field("saveData")); // a finished game records nothing more
	}
}
