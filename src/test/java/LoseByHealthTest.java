import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;

/** A new game's first level: walking on into the trap, the hero is struck until his health is gone; his strike puts it down. */
public class LoseByHealthTest extends Phone {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start("memory");
	}

	/** From the main menu, a new game on easy into play on level 0 (losing it keeps no progress). */
	static void newGameToLevel0() throws Exception {
		press(-5); // new game
		press(-5); // difficulty: easy
		waitFor(20);
		press(-6); // story: on
		waitFor(9);
		Thread.sleep(4000);
		press(-5);
		for (int i = 0; i < 20 && get("screenId") != 8; i++)
			press(-5);
		waitFor(8);
		assertEquals(0, get("currentLevel"));
	}

	@Test
	public void healthGoneLosesTheLevelThenBackToTheMenu() throws Exception {
		newGameToLevel0();
		DisplayAccess display = display();
		display.keyPressed(-4); // walk right, into the trap
		for (int i = 0; i < 400 && get("screenId") == 8; i++)
			Thread.sleep(50);
		display.keyReleased(-4);
		assertEquals(12, get("screenId"));
		assertEquals(58, get("anchorSprite.state"));
		press(-7); // back to the menu
		waitFor(2);
	}

	/** Short taps up to just outside the trap's reach (actor 5, x 100), facing it: fire strikes it down, and he walks past it. */
	@Test
	public void trapStruckDownByFire() throws Exception {
		newGameToLevel0();
		for (int i = 0; i < 5 && get("anchorSprite.posX") < 56; i++) { // a tap is a step of 10 px
			display().keyPressed(-4);
			display().keyReleased(-4);
			Thread.sleep(500);
		}
		assertTrue(((int[]) field("anchorSprite.bounds"))[2] < ((int[]) field("actors.5.hitBox"))[0]);
		assertEquals(2, get("actors.5.state"));
		press(-5);
		Thread.sleep(1000);
		assertEquals(4, get("actors.5.state")); // down
		WinLevelTest.walkRightTo(() -> 200);
		assertEquals(8, get("screenId"));
		backToMenu();
	}
}
