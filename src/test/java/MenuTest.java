import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's items (layout 0: new game, select level, more games, music, best scores, help, about, exit). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends Phone {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start("memory");
	}

	@Test
	public void helpHasTwoPages() throws Exception {
		choose(5);
		waitFor(5);
		assertEquals(0, get("menuItem")); // page 1: string 64 + menuItem
		press(-5);
		assertEquals(1, get("menuItem"));
		press(-5);
		assertEquals(0, get("menuItem"));
		press(-7);
		waitFor(2);
	}

	@Test
	public void aboutShowsTheMidletVersion() throws Exception {
		String jad = new String(Files.readAllBytes(Paths.get("src/main/jad/GloftASCR.jad")));
		String version = jad.replaceAll("(?s).*MIDlet-Version: *([^\\r\\n]*).*", "$1");
		choose(6);
		waitFor(6);
		String about = ((String[][]) field("strings"))[0][28];
		assertTrue(about, about.contains(" " + version) && !about.contains("X.X.X"));
		press(-7);
		waitFor(2);
	}

	@Test
	public void bestScoresHaveADifficultyTabEach() throws Exception {
		choose(4);
		waitFor(4);
		for (int tab = 0; tab < 3; tab++) {
			assertEquals(tab, get("scoresTab"));
			press(-4);
		}
		assertEquals(0, get("scoresTab")); // wraps both ways
		press(-3);
		assertEquals(2, get("scoresTab"));
		press(-7);
		waitFor(2);
	}

	@Test
	public void moreGamesOpensThePromotionAndComesBack() throws Exception {
		choose(2);
		waitFor(7);
		press(-7);
		waitFor(2);
	}

	/** The start chose sound off; the music item turns it on (the menu track) and off again. */
	@Test
	public void musicItemTurnsSoundOnAndOff() throws Exception {
		choose(3);
		assertEquals(true, field("soundEnabled"));
		assertEquals(0, get("activeTrack"));
		press(-5);
		assertEquals(false, field("soundEnabled"));
		assertEquals(-1, get("activeTrack"));
	}
}
