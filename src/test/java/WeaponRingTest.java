import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 15: key 0 in play opens the weapon ring (16); a pick sets the hero's mode and play resumes (8);
 * the hook then reaches a hook point and the hero swings.
 */
public class WeaponRingTest extends Phone {

	@BeforeClass
	public static void startPhone() throws Exception {
		start("memory");
	}

	/** Level 4 grants ability flag 2: key 0, left picks the hook, fire confirms it as mode 2; fire throws it. */
	@Test
	public void keyZeroOpensTheRingAPickSetsTheHerosModeAndTheHookReachesAHookPoint() throws Exception {
		press('1');
		press('0');
		press('0');
		press('5');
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
	}
}
