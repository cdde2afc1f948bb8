import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 15: key 0 in play opens the weapon ring (16); a pick sets the hero's mode and play resumes (8). */
public class WeaponRingTest extends Phone {

	@BeforeClass
	public static void startPhone() throws Exception {
		start("memory");
	}

	/** Level 4 grants ability flag 2: key 0, left picks the weapon, fire confirms it as mode 2. */
	@Test
	public void keyZeroOpensTheRingAndAPickSetsTheHerosMode() throws Exception {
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
	}
}
