import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Level 0 with music on: the pause menu (left soft in play) resumes, restarts and quits (both with a
 * confirm), and a phone interruption pauses play. No sound device here: the track is followed through
 * what the game records of it (pendingPlayer holds the interrupted level track until it is started again).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseAndInterruptTest extends Phone {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start("memory");
		choose(3); // music on
		press(-1, 3);
		startLevel(0, 0);
		toPlay();
	}

	@Test
	public void a_pauseMenuResumesPlayAndItsTrack() throws Exception {
		press(-6);
		waitFor(14);
		assertEquals(1, get("pendingPlayer")); // level 0's track
		press(-5); // resume
		waitFor(8);
		assertEquals(-1, get("pendingPlayer"));
		assertEquals(1, get("activeTrack"));
	}

	/** A call: the phone shows another screen and pauses the MIDlet, then starts it again. */
	@Test
	public void b_interruptionLeadsToThePauseMenuAndTheTrackComesBack() throws Exception {
		MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
		display().getDisplay().setCurrent(new Form("call"));
		access.pauseApp();
		Thread.sleep(500);
		assertEquals(true, field("flagPause"));
		assertEquals(1, get("pendingPlayer"));
		access.startApp();
		waitFor(14);
		press(-5); // resume
		waitFor(8);
		assertEquals(-1, get("pendingPlayer"));
	}

	@Test
	public void c_restartAsksFirstThenPlaysTheLevelFromItsStart() throws Exception {
		int startX = get("anchorSprite.posX");
		display().keyPressed(-4);
		Thread.sleep(600);
		display().keyReleased(-4);
		assertTrue(get("anchorSprite.posX") > startX);
		press(-6);
		choose(1); // restart
		assertEquals(true, field("confirmOpen")); // the confirm box
		press(-7); // no
		assertEquals(false, field("confirmOpen"));
		assertEquals(14, get("screenId"));
		press(-5);
		press(-6); // yes
		waitFor(8);
		assertEquals(startX, get("anchorSprite.posX"));
	}

	@Test
	public void d_quitAsksFirstThenGoesToTheMenu() throws Exception {
		press(-6);
		choose(4); // quit to the menu
		press(-7); // no
		assertEquals(14, get("screenId"));
		press(-5);
		press(-6); // yes
		waitFor(2);
	}
}
