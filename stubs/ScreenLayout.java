/*
 * Stand-in for the "more games" promotion module, an ad service that is not rebuilt here. It has
 * just the members the game calls: it says it is available and shows the promotion entry, draws a
 * plain screen naming itself on screen 7, and ends on back or select so the game returns to its
 * menu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class ScreenLayout {

	private static int width = 240;
	private static int height = 380;
	private static String title = "";

	static void init(MIDlet midlet, Canvas canvas, int w, int h) {
		width = w;
		height = h;
	}

	static boolean isLanguageLoaded() {
		return true;
	}

	static boolean isAvailable() {
		return true;
	}

	static boolean isExtraEnabled() {
		return true;
	}

	static boolean showsAllItems() {
		return true;
	}

	/** 0: the game keeps its own label for the entry. */
	static int getExtraState() {
		return 0;
	}

	static void beginLoad(String text, int language) {
		title = text;
	}

	static void open(String text, int language) {
		title = text;
	}

	static void drawLayout(Graphics g) {
		g.setClip(0, 0, width, height);
		g.setColor(0x000000);
		g.fillRect(0, 0, width, height);
		g.setColor(0xFFFFFF);
		g.drawString("More games (stand-in)", width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
		g.drawString(title, width / 2, height / 2 + 20, Graphics.HCENTER | Graphics.BASELINE);
	}

	/** 26 is back and 25 select: either ends the screen. */
	static boolean processMenuAction(int action) {
		return action == 26 || action == 25;
	}

	static void onPointerPressed(int x, int y) {
	}

	static void onPointerReleased(int x, int y) {
	}

	static void onPointerDragged(int x, int y) {
	}
}
