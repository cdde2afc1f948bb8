import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Taps on the touch screen turn into the game's keys: the sound prompt, a menu row, play's corner. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TouchTest extends Phone {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start("memory", true);
	}

	/** The tap on the sound prompt (in start) chose sound on and went on to the title. */
	@Test
	public void a_tapOnTheSoundPromptTurnsSoundOn() throws Exception {
		assertEquals(true, field("soundEnabled"));
	}

	/** The help row (sixth, y 200..220) opens help; the right soft-key strip goes back. */
	@Test
	public void b_tapOnAMenuRowOpensItsItem() throws Exception {
		tap(120, 210);
		waitFor(5);
		tap(200, 370);
		waitFor(2);
	}

	/** In play the bottom-left corner square pauses. */
	@Test
	public void c_leftCornerInPlayOpensThePauseMenu() throws Exception {
		startLevel(0, 0);
		toPlay();
		tap(15, 365);
		waitFor(14);
	}
}
