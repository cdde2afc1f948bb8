import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;

/** A new game's first level: walking on into the trap, the hero is struck until his health is gone. */
public class LoseByHealthTest extends Phone {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start("memory");
	}

	@Test
	public void healthGoneLosesTheLevelThenBackToTheMenu() throws Exception {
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
		DisplayAccess display = display();
		display.keyPressed(-4); // walk right, into the trap
		for (int i = 0; i < 400 && get("screenId") == 8; i++)
			Thread.sleep(50);
		display.keyReleased(-4);
		assertEquals(12, get("screenId"));
		Field hero = game.getDeclaredField("anchorSprite");
		hero.setAccessible(true);
		Object actor = hero.get(null);
		Field state = actor.getClass().getDeclaredField("state");
		state.setAccessible(true);
		assertEquals(58, ((Number) state.get(actor)).intValue());
		press(-7); // back to the menu
		waitFor(2);
	}
}
