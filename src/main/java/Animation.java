/*
 * A sprite sheet: palettes, modules (rectangles of palette indices), frames (modules placed around
 * an origin, with body, hit and whole boxes) and animations (frames with durations). The font
 * sheet also draws text, with the phone's own font in the current palette's colour 1.
 *
 * Byte layout read by load(data, offset). Big-endian; u8/u16 unsigned, s16/s32 signed:
 *   u16 P palettes, u16 C colours in each
 *   P * C s32      ARGB colours (alpha in the top byte), palette 0 first
 *   u16 M modules, each:
 *     u16 w, u16 h   size, both >= 1
 *     u8 fill        colour index of the blank placeholder (the whole module in this colour)
 *     u8 hasPixels   1: w * h u8 colour indices follow, row by row (needed by getPixels for
 *                    24x24 tiles); 0: nothing follows, the module is filled with fill
 *   u16 F frames, each:
 *     u16 n parts, n * (u16 module, s16 dx, s16 dy): module's top-left corner from the origin
 *     3 boxes body, hit, whole: s16 left, top, right, bottom each, from the origin
 *   u16 A animations, each:
 *     u16 n >= 1 frames, n * (u16 frame, u8 duration in ticks, 0 holds forever)
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Animation {

	private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	/** Height of one text line. */
	public static int charHeight = FONT.getHeight();

	/** Current palette: colours of unbuilt modules, built images drawn, text colour. */
	public int palette;
	/** ARGB colours [palette][index]. */
	public int[][] palettes;
	/** Built module images [palette][module]; null until buildImages. */
	public Image[][] images;

	private int[] modW;
	private int[] modH;
	private int[] modFill;
	/** Colour indices per module (null entries are filled); null once released. */
	private byte[][] modPixels;
	/** Per frame: module, dx, dy for each part. */
	private short[][] frameParts;
	/** Per frame: body, hit and whole boxes, 4 edges each. */
	private short[][] frameBoxes;
	private int[][] animFrames;
	private int[][] animTimes;

	public void load(byte[] data, int offset) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
		palettes = new int[in.readUnsignedShort()][in.readUnsignedShort()];
		for (int p = 0; p < palettes.length; p++)
			for (int c = 0; c < palettes[p].length; c++)
				palettes[p][c] = in.readInt();
		int n = in.readUnsignedShort();
		modW = new int[n];
		modH = new int[n];
		modFill = new int[n];
		modPixels = new byte[n][];
		for (int m = 0; m < n; m++) {
			modW[m] = in.readUnsignedShort();
			modH[m] = in.readUnsignedShort();
			modFill[m] = in.readUnsignedByte();
			if (in.readUnsignedByte() == 1) {
				modPixels[m] = new byte[modW[m] * modH[m]];
				in.readFully(modPixels[m]);
			}
		}
		n = in.readUnsignedShort();
		frameParts = new short[n][];
		frameBoxes = new short[n][12];
		for (int f = 0; f < n; f++) {
			frameParts[f] = new short[in.readUnsignedShort() * 3];
			for (int i = 0; i < frameParts[f].length; i++)
				frameParts[f][i] = in.readShort();
			for (int i = 0; i < 12; i++)
				frameBoxes[f][i] = in.readShort();
		}
		n = in.readUnsignedShort();
		animFrames = new int[n][];
		animTimes = new int[n][];
		for (int a = 0; a < n; a++) {
			int k = in.readUnsignedShort();
			animFrames[a] = new int[k];
			animTimes[a] = new int[k];
			for (int i = 0; i < k; i++) {
				animFrames[a][i] = in.readUnsignedShort();
				animTimes[a][i] = in.readUnsignedByte();
			}
		}
	}

	/**
	 * Builds the images of every module in palette pal. a, b, c give the module range; callers
	 * always pass 0, -1, -1 (all modules), so they are not read.
	 */
	public void buildImages(int pal, int a, int b, int c) {
		if (images == null)
			images = new Image[palettes.length][];
		images[pal] = new Image[modW.length];
		for (int m = 0; m < modW.length; m++) {
			int[] rgb = new int[modW[m] * modH[m]];
			for (int i = 0; i < rgb.length; i++)
				rgb[i] = palettes[pal][modPixels[m] == null ? modFill[m] : modPixels[m][i] & 0xff];
			images[pal][m] = Image.createRGBImage(rgb, modW[m], modH[m], true);
		}
	}

	/** Frees the module pixels; afterwards only built palettes draw (or, if none is, raw fills). */
	public void releaseRawData() {
		modPixels = null;
	}

	/** Colour indices of a 24x24 module, mirrored by flip bit 1 and flipped vertically by bit 2. */
	public int[] getPixels(int module, int flip) {
		int[] out = new int[576];
		byte[] p = modPixels[module];
		for (int i = 0; i < 576; i++) {
			int x = (flip & 1) != 0 ? 23 - i % 24 : i % 24;
			int y = (flip & 2) != 0 ? 23 - i / 24 : i / 24;
			out[i] = p == null ? modFill[module] : p[y * modW[module] + x] & 0xff;
		}
		return out;
	}

	/** Draws a module with its top-left corner at (x, y), or its top-right there when mirrored. */
	public void drawModule(Graphics g, int module, int x, int y, int flags, int ox, int oy) {
		int w = modW[module];
		x = ((flags & 1) != 0 ? x - w : x) - ox;
		y -= oy;
		Image[] built = images == null ? null : images[palette];
		if (built != null) {
			g.drawRegion(built[module], 0, 0, w, modH[module], (flags & 1) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
		} else if (images == null || modPixels != null) {
			int c = palettes[palette][modFill[module]];
			if (c >>> 24 != 0) {
				g.setColor(c);
				g.fillRect(x, y, w, modH[module]);
			}
		}
	}

	/** Draws frame f with its origin at (x - ox, y - oy), mirrored about the origin by flags bit 1. */
	public void drawFrame(Graphics g, int frame, int x, int y, int flags, int ox, int oy) {
		short[] parts = frameParts[frame];
		for (int i = 0; i < parts.length; i += 3)
			drawModule(g, parts[i], (flags & 1) != 0 ? x - parts[i + 1] : x + parts[i + 1], y + parts[i + 2], flags, ox, oy);
	}

	/** Draws frame k of animation anim. */
	public void drawAnimFrame(Graphics g, int anim, int k, int x, int y, int flags, int ox, int oy) {
		drawFrame(g, animFrames[anim][k], x, y, flags, ox, oy);
	}

	/** Draws the first frame of animation anim at (x, y). */
	public void drawAnim(Graphics g, int anim, int x, int y, int flags) {
		drawFrame(g, animFrames[anim][0], x, y, flags, 0, 0);
	}

	public int getFrameCount(int anim) {
		return animFrames[anim].length;
	}

	/** Ticks frame k of animation anim lasts; 0 holds it forever. */
	public int frameDuration(int anim, int k) {
		return animTimes[anim][k];
	}

	/**
	 * Puts box rect (0 body, 1 hit, -1 whole) of frame k of animation anim into box as {left, top,
	 * right, bottom} from the origin, mirrored by flags bit 1. Callers pass a and b as 0, 0.
	 */
	public void frameBox(int[] box, int anim, int k, int rect, int flags, int a, int b) {
		short[] s = frameBoxes[animFrames[anim][k]];
		int i = rect < 0 ? 8 : rect * 4;
		setBox(box, s[i], s[i + 1], s[i + 2], s[i + 3], flags);
	}

	/** A module's own rectangle (for any rect), all zero for module -1. Callers pass a, b as 0, 0. */
	public void moduleBox(int[] box, int module, int rect, int flags, int a, int b) {
		if (module < 0)
			setBox(box, 0, 0, 0, 0, flags);
		else
			setBox(box, 0, 0, modW[module], modH[module], flags);
	}

	/** Body box of the frame drawAnim draws. */
	public void animBox(int[] box, int anim, int flags) {
		frameBox(box, anim, 0, 0, flags, 0, 0);
	}

	private static void setBox(int[] box, int l, int t, int r, int b, int flags) {
		box[0] = (flags & 1) != 0 ? -r : l;
		box[1] = t;
		box[2] = (flags & 1) != 0 ? -l : r;
		box[3] = b;
	}

	public void drawString(Graphics g, String s, int x, int y, int anchor) {
		drawWrappedText(g, s, x, y, anchor);
	}

	/**
	 * Draws s in palette colour 1, split at '\n' and wrapped at spaces to stay on the 240-px
	 * screen, the block placed by the MIDP anchor bits. Returns the block's bottom y.
	 */
	public int drawWrappedText(Graphics g, String s, int x, int y, int anchor) {
		int width = (anchor & Graphics.RIGHT) != 0 ? x : (anchor & Graphics.HCENTER) != 0 ? 2 * Math.min(x, 240 - x) : 240 - x;
		Vector lines = wrap(s, width);
		int h = lines.size() * charHeight;
		if ((anchor & Graphics.BOTTOM) != 0)
			y -= h;
		else if ((anchor & Graphics.VCENTER) != 0)
			y -= h / 2;
		else if ((anchor & Graphics.BASELINE) != 0)
			y -= FONT.getBaselinePosition();
		g.setFont(FONT);
		g.setColor(palettes[palette][1]);
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			int w = FONT.stringWidth(line);
			int lx = (anchor & Graphics.RIGHT) != 0 ? x - w : (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : x;
			g.drawString(line, lx, y + i * charHeight, Graphics.TOP | Graphics.LEFT);
		}
		return y + h;
	}

	/** Height of s drawn across the whole screen. */
	public int measureText(String s) {
		return wrap(s, 240).size() * charHeight;
	}

	/** Lines of s: split at '\n', and at the last space before a line grows wider than width. */
	private static Vector wrap(String s, int width) {
		Vector lines = new Vector();
		int start = 0;
		int space = -1;
		for (int i = 0; i <= s.length(); i++) {
			char c = i < s.length() ? s.charAt(i) : '\n';
			if (c != ' ' && c != '\n')
				continue;
			if (space > start && FONT.substringWidth(s, start, i - start) > width) {
				lines.addElement(s.substring(start, space));
				start = space + 1;
			}
			if (c == '\n') {
				lines.addElement(s.substring(start, i));
				start = i + 1;
			}
			space = i;
		}
		return lines;
	}
}
