import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** On level 0 the hero jumps at the ledge's end, grabs it, pulls up, hangs from it and drops. */
public class LedgeTest extends Phone {

	@BeforeClass
	public static void startPhone() throws Exception {
		start("memory");
	}

	@Test
	public void level0LedgeIsGrabbedClimbedHungFromAndLeft() throws Exception {
		enterCheatCode();
		startLevel(0, 0);
		toPlay();
		WinLevelTest.takeDownTheLevel0Enemy();
		WinLevelTest.walkRightTo(() -> 515); // stops just short of the ledge's left end (x 552)
		Thread.sleep(800);
		press(-1); // jump: grab (69), pull up (71), stand on the ledge's row
		Thread.sleep(1500);
		assertEquals(0, get("anchorSprite.state"));
		assertEquals(239, get("anchorSprite.pixelY"));
		display().keyPressed(-2); // down on the ledge: lower (72) to the hang
		Thread.sleep(300);
		display().keyReleased(-2);
		Thread.sleep(800);
		assertEquals(69, get("anchorSprite.state"));
		press(-2); // let go: down to the floor
		Thread.sleep(1000);
		assertEquals(311, get("anchorSprite.pixelY"));
		assertEquals(8, get("screenId"));
	}
}
