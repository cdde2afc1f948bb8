import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 15: key 0 in play opens the weapon ring (16); a pick sets the hero's mode and play resumes (8);
 * the hook then reaches a hook point and the hero swings, and thrown in a jump it strikes the enemy.
 */
public class WeaponRingTest extends Phone {

	@BeforeClass
	public static void startPhone() throws Exception {
		start("memory");
	}

	/** Level 4 grants ability flag 2: key 0, left picks the hook, fire confirms it as mode 2; fire throws it. */
	@Test
	public void keyZeroOpensTheRingAPickSetsTheHerosModeAndTheHookReachesAHookPointAndStrikesTheEnemy() throws Exception {
		enterCheatCode();
		startLevel(1, 0);
		toPlay();
		Thread.sleep(1000);
		press('0');
		assertEquals(16, get("screenId"));
		Thread.sleep(1000); // the ring opens
		press(-3);
		press(-5);
		assertEquals(2, game.getClassLoader().loadClass("Actor").getField("blockTimer").getInt(null));
		waitFor(8);
		// Level 4's hook point (kind 3, state 8) is up ahead: fire throws the hook (114), it reaches
		// the point and the hero swings from it (117, 118 while pushed).
		press(-5);
		for (int i = 0; i < 40 && get("anchorSprite.state") != 117; i++)
			Thread.sleep(50);
		assertEquals(117, get("anchorSprite.state"));
		// Let go, then up behind the enemy (actor 1, field 11 = 2) while it turns away; the hook
		// thrown in a jump (116) strikes it: the hero flies at it (122), it is pulled in (26) and falls.
		press('1');
		Thread.sleep(1000); // lands
		WinLevelTest.walkRightTo(() -> 200);
		WinLevelTest.waitForEnemyFacingLeft(true);
		WinLevelTest.waitForEnemyFacingLeft(false);
		WinLevelTest.walkRightTo(() -> 300);
		display().keyPressed(-1);
		for (int i = 0; i < 100 && get("anchorSprite.state") != 25; i++)
			Thread.sleep(10);
		display().keyReleased(-1);
		press(-5);
		assertEquals(122, get("anchorSprite.state"));
		assertEquals(26, get("actors.1.state"));
		Thread.sleep(2500);
		assertEquals(0, get("actors.1.state")); // down
	}
}
