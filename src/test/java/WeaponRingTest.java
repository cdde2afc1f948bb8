import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Key 0 in play opens the weapon ring (16); a pick sets the hero's mode and play resumes (8);
 * the hook then reaches a hook point and the hero swings (pushed, the rope shortened and lengthened,
 * let go), and thrown in a jump it strikes the enemy.
 * Weapon 1 aims and fires until its ammo runs out.
 */
public class WeaponRingTest extends Phone {

	@BeforeClass
	public static void startPhone() throws Exception {
		start("memory");
		enterCheatCode();
	}

	static int actor(String name) throws Exception {
		return game.getClassLoader().loadClass("Actor").getField(name).getInt(null);
	}

	/** Level 4 grants ability flag 2: key 0, left picks the hook, fire confirms it as mode 2; fire throws it. */
	@Test
	public void keyZeroOpensTheRingAPickSetsTheHerosModeAndTheHookReachesAHookPointAndStrikesTheEnemy() throws Exception {
		backToMenu();
		startLevel(1, 0);
		toPlay();
		Thread.sleep(1000);
		press('0');
		assertEquals(16, get("screenId"));
		Thread.sleep(1000); // the ring opens
		press(-3);
		press(-5);
		assertEquals(2, actor("selectedWeapon"));
		waitFor(8);
		// Level 4's hook point (kind 3, state 8) is up ahead: fire throws the hook (114), it reaches
		// the point and the hero swings from it (117, 118 while pushed).
		press(-5);
		for (int i = 0; i < 40 && get("anchorSprite.state") != 117; i++)
			Thread.sleep(50);
		assertEquals(117, get("anchorSprite.state"));
		// A push swings him (118, the sheet's frames 412 + 2..8); released, up shortens
		// the rope and down lengthens it; let go (1), he lands and stands.
		display().keyPressed(-4);
		Thread.sleep(300);
		assertEquals(118, get("anchorSprite.state"));
		display().keyReleased(-4);
		int length = get("anchorSprite.ropeLength");
		display().keyPressed(-1);
		Thread.sleep(600);
		display().keyReleased(-1);
		assertTrue(get("anchorSprite.ropeLength") < length);
		length = get("anchorSprite.ropeLength");
		display().keyPressed(-2);
		Thread.sleep(600);
		display().keyReleased(-2);
		assertTrue(get("anchorSprite.ropeLength") > length);
		press('1');
		Thread.sleep(1000); // lands
		int x = get("anchorSprite.posX");
		Thread.sleep(500);
		assertEquals(x, get("anchorSprite.posX"));
		// Then up behind the enemy (actor 1, field 11 = 2) while it turns away; the hook
		// thrown in a jump (116) strikes it: the hero flies at it (122), it is pulled in (26) and falls.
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

	/**
	 * Level 12 gives weapon 1 three shots: key 0, right and fire pick it and the hero aims (108); up
	 * raises the aim, left leaves it; each fire released shoots (the shot, level 12's kind-16 record,
	 * flies and comes back, and the hero is free: 0), the ammo falls, and at none the mode is 0 again.
	 */
	@Test
	public void weaponOneAimsAndFiresUntilItsAmmoRunsOut() throws Exception {
		backToMenu();
		startLevel(2, 4);
		toPlay();
		Thread.sleep(1000);
		press('0');
		Thread.sleep(1000);
		press(-4);
		press(-5);
		waitFor(8);
		assertEquals(108, get("anchorSprite.state"));
		press(-1);
		assertTrue(actor("aimAngle") < 90);
		press(-3);
		assertTrue(get("anchorSprite.state") != 108);
		for (int shots = 3; shots > 0; shots--) {
			assertEquals(shots, actor("weapon1Ammo"));
			press(-5);
			for (int i = 0; i < 60 && get("anchorSprite.state") != 0; i++)
				Thread.sleep(50);
			assertEquals(0, get("anchorSprite.state"));
		}
		assertEquals(0, actor("weapon1Ammo"));
		assertEquals(0, actor("selectedWeapon"));
		backToMenu();
	}
}
