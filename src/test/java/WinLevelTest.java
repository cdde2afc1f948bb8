import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 0 won by play: unseen behind the patrolling enemy, take it down, walk to the exit; level 1's pages; the dash from level 9. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WinLevelTest extends Phone {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start("memory");
	}

	/** The enemy (actor 1), read as the player sees it. */
	static Object enemy(String name) throws Exception {
		return field("actors.1." + name);
	}

	/** Holds right until the hero has reached x or play ends (he slides a little further). */
	static void walkRightTo(Callable<Integer> x) throws Exception {
		display().keyPressed(-4);
		for (int i = 0; i < 1000 && get("screenId") == 8 && heroX() < x.call(); i++)
			Thread.sleep(5);
		display().keyReleased(-4);
	}

	static int heroX() throws Exception {
		return get("anchorSprite.posX");
	}

	static void waitForEnemyFacingLeft(boolean left) throws Exception {
		for (int i = 0; i < 1000 && !enemy("facingLeft").equals(left); i++)
			Thread.sleep(10);
	}

	/** Level 0, in play from its start: past the guard and up behind the enemy, taken down. */
	static void takeDownTheLevel0Enemy() throws Exception {
		walkRightTo(() -> 200);
		// Out of its sight until it turns right at the left end of its patrol while the guard
		// (actor 0) walks away from the hero's path, then up behind it.
		for (int i = 0; i < 6; i++) {
			waitForEnemyFacingLeft(true);
			waitForEnemyFacingLeft(false);
			if (field("actors.0.facingLeft").equals(true))
				break;
		}
		walkRightTo(() -> (Integer) enemy("posX") - 44);
		press(-5); // the takedown, on the release
		Thread.sleep(1000);
	}

	@Test
	public void level0IsWonByTakingTheEnemyDownFromBehind() throws Exception {
		enterCheatCode();
		startLevel(0, 0);
		toPlay();
		takeDownTheLevel0Enemy();
		assertEquals(8, get("screenId"));
		assertEquals(0, enemy("state")); // down
		walkRightTo(() -> 700); // to the exit
		waitFor(21); // the outro text
		for (int i = 0; i < 40 && get("screenId") == 21; i++)
			press(-5);
		waitFor(15); // results
		press(-5);
		byte[] save = (byte[]) field("saveData");
		int best = 46 + get("difficultyLevel") * 26; // level 0's best score
		assertEquals(1, save[14]); // progress
		assertTrue(save[best] != 0 || save[best + 1] != 0);
		waitFor(9); // level 1 loads
		assertEquals(1, get("currentLevel"));
		Thread.sleep(4000);
		press(-5);
		for (int i = 0; i < 200 && get("screenId") == 9; i++)
			Thread.sleep(50);
		toPlay();
	}

	/** Level 1, where level 0's win left play: four pages (17); the fourth raises the health limit by 20. */
	@Test
	public void level1FourthPageRaisesTheHealthLimitBy20() throws Exception {
		assertEquals(60, get("heroHealth"));
		for (int key : new int[] { -4, -4, -4, -3 }) { // three pages to the right, one behind the start
			display().keyPressed(key);
			for (int i = 0; i < 1000 && get("screenId") == 8; i++)
				Thread.sleep(5);
			display().keyReleased(key);
			for (int i = 0; i < 60 && get("screenId") != 8; i++)
				press(-5); // the page, its text (21)
		}
		for (int i = 0; i < 100 && get("heroHealth") == 60; i++)
			Thread.sleep(20);
		assertEquals(80, get("heroHealth"));
		assertEquals(80, get("heroMaxHealth"));
		assertEquals(80, ((int[]) game.getClassLoader().loadClass("Actor").getField("vitals").get(null))[1]); // the HUD's bar
	}

	/** From level 9 the hero can dash: a press walks, a double tap in his facing runs. */
	@Test
	public void level9PressWalksDoubleTapDashes() throws Exception {
		backToMenu();
		press(-2); // past continue, which level 0's win put first
		startLevel(2, 1);
		toPlay();
		display().keyPressed(-4);
		Thread.sleep(400);
		assertEquals(14, get("anchorSprite.state")); // walks
		display().keyReleased(-4);
		Thread.sleep(500);
		display().keyPressed(-4);
		display().keyReleased(-4);
		Thread.sleep(100);
		display().keyPressed(-4);
		for (int i = 0; i < 50 && get("anchorSprite.state") != 15; i++)
			Thread.sleep(20);
		assertEquals(15, get("anchorSprite.state")); // runs
		display().keyReleased(-4);
	}
}
