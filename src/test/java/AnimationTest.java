/*
 * Tests Animation on a tiny sheet written byte by byte in the layout load reads, under a
 * MicroEmulator J2SE device set up once before all tests. The @Before method builds a fresh sheet
 * for each test, so one test's buildImages and releaseRawData calls never reach another. The tests
 * read back frame counts and durations, mirrored boxes, flipped tile pixels, frames drawn from raw
 * fills and then from built images, and anchored text, checking drawn output through pixel().
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

import static org.junit.Assert.*;

public class AnimationTest {

	private Animation sheet;

	/** MicroEmulator's lcdui needs a device before any Image or Font is made. */
	@BeforeClass
	public static void device() {
		System.setProperty("java.awt.headless", "true");
		final FontManager fonts = new J2SEFontManager();
		// The context serves the display and font manager the device needs; the other methods
		// answer null or false.
		EmulatorContext context = new EmulatorContext() {
			final DeviceDisplay display = new J2SEDeviceDisplay(this);
			public DisplayComponent getDisplayComponent() { return null; }
			public InputMethod getDeviceInputMethod() { return null; }
			public DeviceDisplay getDeviceDisplay() { return display; }
			public FontManager getDeviceFontManager() { return fonts; }
			public java.io.InputStream getResourceAsStream(String name) { return AnimationTest.class.getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		J2SEDevice device = new J2SEDevice();
		device.init(context);
		DeviceFactory.setDevice(device);
	}

	/**
	 * Palette {clear, red, blue}; module 0 a 24x24 tile, blue but red at (0, 0); module 1 a 4x2
	 * red fill; frame 0 puts module 1 at (2, -2); animation 0 shows frame 0 for 3 ticks, then holds.
	 */
	@Before
	public void load() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(99); // skipped by the offset
		out.writeShort(1); out.writeShort(3);
		// Colour 0 has alpha 0, so drawModule skips fills in it.
		out.writeInt(0); out.writeInt(0xffff0000); out.writeInt(0xff0000ff);
		out.writeShort(2);
		// Module 0: 24x24, fill 2, with pixels, so getPixels reads real indices.
		out.writeShort(24); out.writeShort(24); out.writeByte(2); out.writeByte(1);
		for (int i = 0; i < 576; i++) out.writeByte(i == 0 ? 1 : 2);
		// Module 1: 4x2, fill 1 (red), no pixels, so it draws as a red rectangle.
		out.writeShort(4); out.writeShort(2); out.writeByte(1); out.writeByte(0);
		out.writeShort(1);
		out.writeShort(1); out.writeShort(1); out.writeShort(2); out.writeShort(-2);
		// Body (2, -2, 6, 0), hit (0, 0, 1, 1), whole (-1, -3, 8, 1).
		for (int v : new int[] {2, -2, 6, 0, 0, 0, 1, 1, -1, -3, 8, 1}) out.writeShort(v);
		out.writeShort(1);
		// Two entries, both frame 0, lasting 3 ticks and then 0 ticks.
		out.writeShort(2); out.writeShort(0); out.writeByte(3); out.writeShort(0); out.writeByte(0);
		sheet = new Animation();
		sheet.load(bytes.toByteArray(), 1);
	}

	@Test
	public void framesAndDurationsReadBack() {
		assertEquals(2, sheet.getFrameCount(0));
		assertEquals(3, sheet.frameDuration(0, 0));
		assertEquals(0, sheet.frameDuration(0, 1));
	}

	@Test
	public void boxesMirrorAboutTheOrigin() {
		int[] box = new int[4];
		sheet.frameBox(box, 0, 1, 0, 0, 0, 0);
		assertArrayEquals(new int[] {2, -2, 6, 0}, box);
		sheet.frameBox(box, 0, 1, -1, 1, 0, 0);
		// Mirroring swaps and negates the edges: left -8 and right -(-1) = 1.
		assertArrayEquals(new int[] {-8, -3, 1, 1}, box);
		sheet.moduleBox(box, 1, 0, 1, 0, 0);
		assertArrayEquals(new int[] {-4, 0, 0, 2}, box);
		sheet.moduleBox(box, -1, 1, 1, 0, 0);
		assertArrayEquals(new int[4], box);
	}

	@Test
	public void tilePixelsFlip() {
		assertEquals(1, sheet.getPixels(0, 0)[0]);
		assertEquals(1, sheet.getPixels(0, 1)[23]);
		assertEquals(1, sheet.getPixels(0, 2)[23 * 24]);
		assertEquals(1, sheet.getPixels(0, 3)[575]);
		// With both flips, out[0] reads p[23 * 24 + 23], the last pixel, which is blue (2).
		assertEquals(2, sheet.getPixels(0, 3)[0]);
	}

	@Test
	public void mirroredFrameDrawsLeftOfOrigin() {
		Image raw = Image.createImage(40, 40);
		// Mirrored: part x = 20 - 2 = 18, then drawModule takes off the width 4, so red covers x
		// 14 to 17 and y 18 to 19; x 18 stays the new image's white.
		sheet.drawAnimFrame(raw.getGraphics(), 0, 0, 20, 20, 1, 0, 0);
		assertEquals(0xffff0000, pixel(raw, 14, 18));
		assertEquals(0xffffffff, pixel(raw, 18, 18));
		sheet.buildImages(0, 0, -1, -1);
		sheet.releaseRawData();
		Image built = Image.createImage(40, 40);
		// The built image is drawn now, and ox 10 moves the same rectangle to x 4 to 7.
		sheet.drawFrame(built.getGraphics(), 0, 20, 20, 1, 10, 0);
		assertEquals(0xffff0000, pixel(built, 4, 18));
		assertEquals(0xffffffff, pixel(built, 8, 18));
	}

	@Test
	public void textIsPlacedByItsAnchor() {
		int h = Animation.charHeight;
		assertEquals(2 * h, sheet.measureText("A\nB"));
		assertTrue(sheet.measureText("Wide words wrap onto several lines on a screen 240 pixels wide") > h);
		Image image = Image.createImage(240, 100);
		Graphics g = image.getGraphics();
		// Two lines, h = 2 * charHeight, so VCENTER starts at 50 - charHeight and returns 50 +
		// charHeight.
		assertEquals(50 + h, sheet.drawWrappedText(g, "A\nB", 120, 50, Graphics.HCENTER | Graphics.VCENTER));
		assertEquals(90, sheet.drawWrappedText(g, "W", 200, 90, Graphics.RIGHT | Graphics.BOTTOM));
		// Red pixels are the text (palette colour 1): the centred "A" and "B" give the left and
		// top bounds, and the right-anchored "W" the right and bottom ones.
		int left = 240, right = 0, top = 100, bottom = 0;
		for (int y = 0; y < 100; y++)
			for (int x = 0; x < 240; x++)
				if (pixel(image, x, y) == 0xffff0000) {
					left = Math.min(left, x); right = Math.max(right, x);
					top = Math.min(top, y); bottom = Math.max(bottom, y);
				}
		assertTrue(left >= 100 && left < 120 && top >= 50 - h && top < 50);
		assertTrue(right < 200 && right > 190 && bottom < 90 && bottom > 90 - h);
	}

	private static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}
}
