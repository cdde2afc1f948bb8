import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game, a won level saved to "/assassin.sav" and read at the next start, continue, the overwrite confirm. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameAndSaveTest extends Phone {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start("memory");
	}

	static byte[] save() throws Exception {
		return (byte[]) field("saveData");
	}

	/** Level 3, difficulty 1: best score at 46 + 26 + 3 * 2, little-endian as the game writes shorts. */
	static int bestScore() throws Exception {
		return (save()[78] & 255) | (save()[79] & 255) << 8;
	}

	/** With no save: difficulty (menu 4), the story crawl, loading, level 0's intro text, play. */
	@Test
	public void a_newGameGoesFromDifficultyThroughTheStoryIntoLevel0() throws Exception {
		choose(0);
		assertEquals(4, get("currentMenu"));
		choose(1); // normal
		waitFor(20);
		assertEquals(1, get("difficultyLevel"));
		press(-6); // story: left soft goes on
		waitFor(9);
		Thread.sleep(4000);
		press(-5);
		for (int i = 0; i < 20 && get("screenId") != 8; i++)
			press(-5); // intro text
		waitFor(8);
		assertEquals(0, get("currentLevel"));
		backToMenu();
	}

	/**
	 * Level 3 (kind 3, it ends by itself) won on normal: the results save progress, difficulty and the best
	 * score; the next start reads them, the menu offers continue, and continue opens level 4.
	 */
	@Test
	public void b_wonLevelIsSavedReadAtTheNextStartAndContinued() throws Exception {
		enterCheatCode();
		startLevel(0, 3);
		for (int i = 0; i < 200 && get("screenId") != 15; i++)
			press(-5); // intro and outro text; the level scrolls on by itself
		waitFor(15);
		Thread.sleep(4000); // the tally rows
		press(-5);
		waitFor(9);
		int bestScore = bestScore();
		assertTrue(bestScore > 0);
		backToMenu();
		choose(8); // exit, the last item now that continue is in the menu
		press(-6);
		waitFor(11);
		Thread.sleep(1000);
		restart(); // a new class loader: the game reads the record store afresh
		assertEquals(3, get("currentMenu")); // layout 3: continue is item 1
		assertEquals(1, save()[8]);
		assertEquals(4, save()[14]);
		assertEquals(bestScore, bestScore());
		choose(1);
		waitFor(9);
		assertEquals(4, get("currentLevel"));
		assertEquals(1, get("difficultyLevel"));
		backToMenu();
	}

	/** With a save, new game asks first (30): no keeps it, yes clears the progress and goes on to difficulty. */
	@Test
	public void c_newGameOverASaveAsksFirst() throws Exception {
		choose(0);
		waitFor(30);
		press(-7);
		waitFor(2);
		assertEquals(4, save()[14]);
		choose(0);
		waitFor(30);
		press(-6);
		waitFor(2);
		assertEquals(4, get("currentMenu"));
		assertEquals(0, save()[14]);
	}
}
