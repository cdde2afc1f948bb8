/*
 * A MIDP Canvas that keeps all game state in static fields: a fixed pool of actors, the tile map
 * of the current level, sprite sheets, string tables and a reader for packed resource files. A
 * level is loaded one numbered step at a time through handleLoadStep, which opens resources, reads
 * blocks, fills the sprite and map arrays and finally spawns actors from levelData. Each spawned
 * actor's starting state is copied into 14-byte records, so restartGame can either respawn fresh
 * or restore from those records and from saveData. Only one resource stream is open at a time, so
 * every read must follow its matching openResource and come before the next open.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class Game extends Canvas implements Runnable {
	static Animation			font;
	private static Animation	bottomTiles;
	private static Animation	altSheet;
	private static Animation	overlaySheet;
	public static Animation[]	sprites;
	private static Random		random;
	public static boolean		flagC				= false;
	public static boolean		flagD				= false;
	public static int[]			hitX				= { 0, 0, 0, 0 };
	public static int[]			bestTimes			= { 0, 0, 0, 0 };
	public static int[]			bonuses				= { 0, 0, 0, 0 };
	public static int[]			cups				= { 0, 0, 0, 0 };
	public static int			currentScreen		= 0;
	public static boolean		dirty2				= false;
	public static int			backgroundColor		= 10543352;
	public static long			lastTime;
	public static int			screenId;
	public static int			lastScreenId;
	public static int			blinkPhase;
	public static long			frameTime;
	public static boolean		fontBold;
	public static int			cameraX;
	public static int			cameraY;
	public static int			targetCameraX;
	public static int			cameraLockX;
	public static int			cameraDeltaY;
	public static int			actorCount;
	public static int			cameraMaxX;
	public static int			cameraMinY;
	public static int			cameraMaxY;
	public static int			cameraPrevX;
	public static int			animTick;
	public static int			cameraSpeed;
	public static int			cameraAccel;
	public static int			combo;
	public static boolean		cameraSnap;
	public static int[]			cameraBounds		= new int[4];
	public static int			STATE_PLAYING		= 1;
	public static int			STATE_PAUSED		= 2;
	public static Actor			lastTarget;
	public static Actor			currentTarget;
	static int					activeId			= -1;
	private static Actor		tempActor;
	/**
	 * One kind per level, indexed by currentLevel. Kind 3 makes getTile wrap the map and makes
	 * step 46 load sheet 24. Kind 2 makes loadMap read map blocks 11 and 13 and the two overlay
	 * layers.
	 */
	final static int[]			levelKinds			= { 0, 0, 0, 3, 1, 1, 1, 3, 2, 2, 2, 3, 2 };

	public static int			currentLevel;
	public static boolean		gameOver;
	public static int[]			counts				= new int[5];
	public static int			charIndex			= 0;
	public static int			menuIndex;
	public static Actor			hudTarget;
	public static byte			difficulty			= 60;
	public static byte			manaLimit			= 60;
	public static byte			defaultHealthLimit	= 60;
	public static byte			defaultManaLimit	= 60;
	public static int			hitCount;
	public static String		currentMapName;
	public static Actor			companion;
	public static Actor			dialogSprite;
	public static int			goldCount;
	public static int			goldBackup;
	public static Actor			lastEntity;
	static int					progressPart;
	static int					cameraLimit			= 280;
	static int[][]				colorMap;
	private static int[][]		tileIndexMap;
	/**
	 * Scratch buffers of 576 = 24 x 24 pixels, one tile each, reused on every overlay draw.
	 */
	static int[]				baseTilePixels		= new int[576];
	static int[]				overlayTilePixels	= new int[576];
	static int[]				blendedPixels		= new int[576];
	public static Actor			anchorSprite;
	public static Actor			focusActor;
	public static int			MAX_ACTORS			= 300;
	/**
	 * Actors never move once placed. A freed index goes onto the freeSlots stack, and actorCount2
	 * is never lowered, so every loop over slots must skip nulls.
	 */
	public static Actor[]		actorSlots			= new Actor[MAX_ACTORS];
	public static int			actorCount2;
	public static Actor[]		drawOrder			= new Actor[MAX_ACTORS];
	public static int[]			freeSlots			= new int[MAX_ACTORS];
	public static int			freeSlotCount		= 0;

	public static int			MAX_HUD				= 10;
	public static Actor[]		hudItems			= new Actor[MAX_HUD];
	public static int			hudCount;
	/**
	 * MAX_ACTORS records of 14 bytes each (4200 bytes), laid out as saveActor writes them.
	 */
	public static byte[]		savedActorData		= new byte[MAX_ACTORS * 14];
	public static byte[]		savedActorFlags		= new byte[MAX_ACTORS];

	private static byte[]		levelData;

	/**
	 * One pack per level, with the same 13 entries as levelKinds.
	 */
	private static String[]		levelPackPaths		= { "/3", "/4", "/5", "/6", "/7", "/8", "/9", "/10", "/11",
															"/12", "/13", "/14", "/15"							};
	/**
	 * One flag per sprite sheet. A value of 1 means the level's actor data needs that sheet.
	 */
	private static int[]		spriteLoaded		= new int[36];
	private static int			tileStride;
	private static int			canvasHeight;
	private static int			levelWidth;
	private static int			mapPixelHeight;
	private static byte[]		bottomMapIndex;
	private static byte[]		bottomMapFlags;
	private static byte[]		mapOverlayTiles;
	private static byte[]		mapOverlayAttrs;
	private static byte[]		mapTypes;
	private static byte[]		mapHeaderA;
	private static byte[]		mapHeaderB;
	private static int			mapColumns;
	private static int			frameTick;
	/**
	 * Indexed by level like levelPackPaths, but several levels share one file here.
	 */
	private static final String[]								levelFilePaths		= { "/3", "/3", "/3", "/6", "/7",
			"/7", "/7", "/10", "/11", "/11", "/11", "/14",
			"/11"													};

	/**
	 * 256 samples covering a full 360 degree turn.
	 */
	static int[]							sinTable;
	private static String[][] stringTables = new String[15][];

	private static String currentResource;
	private static InputStream resourceStream;
	private static int streamPosition;

	private static short tableSize;
	private static int[] tableValues;
	private static short tableCount;
	private static short[] tableOffsets;
	private static int tableIndex;

	private static final int BUFFER_SIZE = 512;
	/**
	 * restartGame reads little-endian shorts from this buffer at offsets 15 through 38.
	 */
	static byte[] saveData = new byte[BUFFER_SIZE];

	public static int stepCounter;

	/**
	 * Draws one 24x24 map cell at pixel (x, y). Tile byte 255 leaves the cell empty. Otherwise the
	 * cell is either blended with its overlay tile or drawn straight from the tile image.
	 */
	private static void drawBottomTile(final Graphics graphics, final int x, final int y, final int index) {
		if (index < 0 || index >= bottomMapIndex.length) {
			System.out.println("invalid bottom map index : " + index);
			screenId = 11;
		}
		if ((bottomMapIndex[index] & 0xff) != 255) {
			int transform = 0;
			final int tile = bottomMapIndex[index] & 0xff;
			// 每字节存4个图块的2位翻转标志
			final int flip = (bottomMapFlags[index >> 2] & 0xff) >> (3 - (index & 3) << 1) & 3;
			// These are the MIDP Sprite transform values. Bit 1 gives TRANS_MIRROR (2), bit 2
			// gives TRANS_MIRROR_ROT180 (1), and both give 3, which is TRANS_ROT180, a flip on
			// both axes.
			if (flip != 0) {
				if ((flip & 1) != 0) {
					transform = 2;
				}
				if ((flip & 2) != 0) {
					transform |= 1;
				}
			}
			// A clear high bit means the overlay is shown. setOverlayHidden sets this bit to force
			// the plain draw below.
			if ((mapOverlayTiles[index] & 0x80) != 128) {
				System.arraycopy(bottomTiles.getPixels(tile, flip), 0, baseTilePixels, 0, 576);
				final int overlayTile = mapOverlayTiles[index] & 0xff;
				final int overlayFlip = (mapOverlayAttrs[index >> 2] & 0xff) >> (3 - (index & 3) << 1) & 3;
				System.arraycopy(overlaySheet.getPixels(overlayTile, overlayFlip), 0, overlayTilePixels, 0, 576);
				// 通过颜色表把底层与覆盖层的像素合成
				boolean hasAlpha = false;
				for (int i = 0; i < 576; i++) {
					// colorMap is indexed by the overlay colour byte first and the base colour
					// byte second.
					blendedPixels[i] = colorMap[overlayTilePixels[i] & 0xff][baseTilePixels[i] & 0xff];
					if ((blendedPixels[i] & 0xff000000) != 0xff000000) {
						hasAlpha = true;
					}
				}
				// Alpha processing is requested only when some blended pixel is not fully opaque.
				graphics.drawRGB(blendedPixels, 0, 24, x, y, 24, 24, hasAlpha);
				return;
			}
			// Anchor 20 is TOP | LEFT.
			graphics.drawRegion(bottomTiles.tileImages[bottomTiles.currentSet][tile], 0, 0, 24, 24, transform, x, y, 20);
		}
	}

	/**
	 * area holds pixel left, top, right and bottom. It is widened by one tile on each side. For
	 * example {48, 24, 96, 72} covers columns 1..4 and rows 0..3. Cells whose overlay byte is -1
	 * are left untouched.
	 */
	public static final void setOverlayHidden(final int[] area, final boolean hidden) {
		if (mapOverlayTiles == null) {
			return;
		}
		for (int col = area[0] / 24 - 1; col < area[2] / 24 + 1; col++) {
			for (int row = area[1] / 24 - 1; row < area[3] / 24 + 1; row++) {
				final int index = col + row * tileStride;
				if (index >= 0 && index < mapOverlayTiles.length && mapOverlayTiles[index] != -1) {
					if (hidden) {
						mapOverlayTiles[index] |= 0x80;
					} else {
						mapOverlayTiles[index] &= ~0x80;
					}
				}
			}
		}
	}

	/**
	 * Sends message 10, with the source's position, to every other actor of kind 1 whose aiMode is
	 * 0 or 1. The return value is always 0.
	 */
	public static final int alertActors(final Actor source) {
		for (int i = 0; i < actorCount2; i++) {
			if (actorSlots[i] != null && actorSlots[i] != source && actorSlots[i].kind == 1 && actorSlots[i].aiMode <= 1) {
				actorSlots[i].sendMessage(10, source.posX, source.posY2, source);
			}
		}
		return 0;
	}

	/**
	 * Setting accum to -98 marks the actor as having no saved record. Freed slots are reused
	 * last-in first-out before the array is extended. When all MAX_ACTORS slots are used, the
	 * actor is dropped without notice.
	 */
	public static final void addActor(final Actor actor) {
		actor.accum = -98;
		if (freeSlotCount > 0) {
			actorSlots[freeSlots[--freeSlotCount]] = actor;
			return;
		}
		if (actorCount2 >= MAX_ACTORS) {
			return;
		}
		actorSlots[actorCount2++] = actor;
	}

	/**
	 * Besides freeing the slot, this marks the actor's saved record with -99 when it has one.
	 */
	public static final void removeActor(final Actor actor) {
		if (actor == null) {
			return;
		}
		for (int i = 0; i < actorCount2; i++) {
			if (actorSlots[i] == actor) {
				if (actor.accum != -98) {
					savedActorFlags[actor.accum] = -99;
				}
				actorSlots[i].release();
				actorSlots[i] = null;
				freeSlots[freeSlotCount++] = i;
				return;
			}
		}
	}

	/**
	 * anchorSprite is checked first because actors of kind 0 or 25 are never placed in actorSlots.
	 */
	public static final Actor findActor(final int id) {
		if (anchorSprite != null && anchorSprite.id == id) {
			return anchorSprite;
		}
		for (int i = 0; i < actorCount2; i++) {
			if (actorSlots[i] != null && actorSlots[i].id == id) {
				return actorSlots[i];
			}
		}
		return null;
	}

	/**
	 * Items past MAX_HUD (10) are dropped without notice.
	 */
	public static final void addHudItem(final Actor actor) {
		if (hudCount >= MAX_HUD) {
			return;
		}
		hudItems[hudCount++] = actor;
	}

	public static final void clearHudItems() {
		for (int i = 0; i < hudCount; i++) {
			hudItems[i] = null;
		}
		hudCount = 0;
	}

	public static final Actor findHudItem(final int id) {
		for (int i = 0; i < hudCount; i++) {
			if (hudItems[i] != null && hudItems[i].id == id) {
				return hudItems[i];
			}
		}
		return null;
	}

	// 每个角色占14字节：状态、子状态、x、y及两个int
	public static final void saveActor(final Actor actor, final int slot) {
		savedActorData[slot * 14] = (byte) actor.state;
		savedActorData[slot * 14 + 1] = (byte) actor.subState;
		writeShort(savedActorData, slot * 14 + 2, (short) actor.posX);
		writeShort(savedActorData, slot * 14 + 4, (short) actor.posY2);
		writeInt(savedActorData, slot * 14 + 6, actor.counter);
		writeInt(savedActorData, slot * 14 + 10, actor.timer);
	}

	public static final void loadActor(final Actor actor, final int slot) {
		// State comes back as a signed byte, so a saved 200 reads back as -56.
		actor.state = savedActorData[slot * 14];
		actor.subState = savedActorData[slot * 14 + 1];
		actor.posX = readShort(savedActorData, slot * 14 + 2);
		actor.posY2 = readShort(savedActorData, slot * 14 + 4);
		actor.counter = readInt(savedActorData, slot * 14 + 6);
		actor.timer = readInt(savedActorData, slot * 14 + 10);
	}

	/**
	 * When param is false, the level starts fresh and each numbered actor's initial state is
	 * snapshotted. When it is true, actors are restored from savedActorData, and records whose
	 * first byte is -99 are skipped.
	 */
	static private void loadLevelActors(final boolean param) {
		final short[] spAttrs = new short[20];
		Actor currentActor = null;
		int sprType, index = 0;
		Actor.reset();
		if (param == false)
			for (int i = 0; i < MAX_ACTORS; i++) {
				savedActorFlags[i] = 0;
			}
		for (int pos = 0; pos < levelData.length;)
		{
			// Each record is a count byte followed by that many little-endian shorts. For example,
			// 2, 0x05, 0x00, 0x10, 0x01 gives attributes {5, 272}. The high byte is signed, and at
			// most 20 attributes fit.
			sprType = levelData[pos++];
			for (int n = 0; n < sprType; n++)
				spAttrs[n] = (short) ((levelData[pos++] & 0xFF) + (levelData[pos++] << 8));
			currentActor = new Actor(spAttrs);
			if (currentActor.kind != 0 && currentActor.kind != 25) {
				currentActor.accum = index++;
				if (param == false) {
					saveActor(currentActor, index - 1);
				} else {
					if (savedActorData[(index - 1) * 14] == -99) {
						// index has already advanced, so the record numbering stays aligned with
						// the order in levelData even when an actor is skipped.
						continue;
					}
					loadActor(currentActor, index - 1);
				}
			}
			currentActor.updateMovement(spAttrs);
			if (currentActor.kind != 0 && currentActor.kind != 25) {
				addActor(currentActor);
				// addActor overwrote accum with -98. This restores it on the last appended slot,
				// which is where the actor went only when the free stack is empty, as it is after
				// clearAllActors.
				actorSlots[actorCount2 - 1].accum = index - 1;
			} else {
				if (anchorSprite == null) {
					anchorSprite = currentActor;
				}
			}
		}
		Actor.actionTimer = cameraLimit;
	}

	/**
	 * Also resets freeSlotCount, so stale free indexes cannot point past the new actorCount2 of 0.
	 */
	public static final void clearAllActors() {
		for (int i = 0; i < actorCount2; i++) {
			if (actorSlots[i] != null) {
				actorSlots[i].release();
				actorSlots[i] = null;
			}
		}
		actorCount2 = 0;
		freeSlotCount = 0;
		anchorSprite = null;
		focusActor = null;
		currentTarget = null;
		currentMapName = null;
		resetScene();
	}

	private static void loadMainSprites() throws Exception {
		openResource("/1");
		font = loadSprites(0);
		closeResource();
	}

	/**
	 * Block 0 becomes levelData, the actor records. Block 7 is passed to parseLevelTable.
	 */
	private static void loadLevelPack(final int level) throws Exception {
		openResource(levelPackPaths[level]);
		final byte[] psdPack = readBlock(0);
		final byte[] psdMask = readBlock(7);
		closeResource();
		levelData = psdPack;
		parseLevelTable(psdMask);
		resetInput();
	}

	/**
	 * Walks the same record format as loadLevelActors. Attribute 0 is mapped through
	 * Actor.animTable to a sheet index, and -1 means the actor uses no sheet.
	 */
	private static void markLoadedSprites() {
		for (int i = 0; i < 36; i++)
			spriteLoaded[i] = 0;
		final short[] spr_property = new short[20];
		for (int pos = 0; pos < levelData.length;) {
			final int n = levelData[pos++];
			for (int i = 0; i < n; i++)
				spr_property[i] = (short) ((levelData[pos++] & 0xFF) + (levelData[pos++] << 8));
			if (spr_property[0] < Actor.animTable.length && Actor.animTable[spr_property[0]] != -1) {
				spriteLoaded[Actor.animTable[spr_property[0]]] = 1;
			}
		}
	}

	/**
	 * Each call runs one step and returns true only once step exceeds 50. Steps 1..8 load strings,
	 * the back buffer, the map, four stages and the level pack. Steps 9..46 read sheets from "/2",
	 * 47..49 free sheets, and 50 spawns actors. Any exception is swallowed and reported as false.
	 */
	private static boolean handleLoadStep(final int step) {
		try {
			if (step == 1) {
				loadStringBlock(2 + currentLevel);
				return false;
			} else if (step == 2) {
				initBackBuffer();
				return false;
			} else if (step == 3) {
				loadMap(currentLevel);
				return false;
			} else if (step < 8) {
				loadStage(step - 4);
				return false;
			} else if (step == 8) {
				loadLevelPack(currentLevel);
				return false;
			} else if (step == 9) {
				// "/2" stays open from here through step 46. Every step in between reads from it,
				// so nothing may open another resource in that range.
				openResource("/2");
				markLoadedSprites();
				return false;
			} else if (step < 9 + spriteLoaded.length + 1) {
				final int i = step - 10;
				if (spriteLoaded[i] == 1)
				{
					sprites[i] = loadSprites(i);
				}
				return false;
			} else if (step == 46) {
				if (sprites[18] == null)
				{
					sprites[18] = loadSprites(18);
				}
				sprites[21] = loadSprites(21);
				sprites[7] = loadSprites(7);
				sprites[15] = loadSprites(15);
				if (levelKinds[currentLevel] == 3)
				{
					sprites[24] = loadSprites(24);
				}
				if (currentLevel == 12)
				{
					sprites[19] = loadSprites(19);
				}
				closeResource();
				return false;
			} else if (step == 47) {
				if (sprites[3] != null) {
					sprites[3].freeFrames(0, 0, -1, -1);
					sprites[3].release();
				}
				if (sprites[17] != null) {
					sprites[17].freeFrames(0, 0, -1, -1);
					sprites[17].release();
				}
				System.gc();
				return false;
			} else if (step == 48) {
				if (sprites[8] != null) {
					sprites[8].freeFrames(0, 0, -1, -1);
					sprites[8].release();
				}
				if (sprites[23] != null) {
					sprites[23].freeFrames(0, 0, -1, -1);
					sprites[23].release();
				}
				System.gc();
				return false;
			} else if (step == 49) {
				if (sprites[11] != null) {
					sprites[11].freeFrames(0, 0, -1, -1);
					sprites[11].release();
				}
				if (sprites[4] != null) {
					sprites[4].freeFrames(0, 0, -1, -1);
					sprites[4].release();
				}
				System.gc();
				return false;
			} else if (step == 50) {
				loadLevelActors(false);
				return false;
			} else if (step > 50) {
				return true;
			}
		} catch (final Exception e) {
		}
		return false;
	}

	/**
	 * Sheets 17, 18 and 32..35 are kept across levels, and sheet 19 is also kept when currentLevel
	 * is 12. String tables 2..14 are dropped, while 0 and 1 stay.
	 */
	private static void unloadLevel() {
		clearAllActors();
		levelData = null;
		colorMap = null;
		lastEntity = null;
		Actor.reset();
		resetView();
		releaseTileImage();
		clearMapData();
		bottomTiles = null;
		altSheet = null;
		if (tempActor != null) {
			tempActor.animation = null;
			tempActor = null;
		}
		if (hudTarget != null) {
			hudTarget.animation = null;
			hudTarget = null;
		}
		for (int i = 0; i < 36; i++)
			if (sprites[i] != null && i != 18 && i != 17
					&& i != 32 && i != 33
					&& i != 34 && i != 35)
			{
				if (currentLevel == 12) {

					if (i != 19) {
						sprites[i] = null;
					}
				} else {
					sprites[i] = null;
				}
			}
		for (int i = 0; i < MAX_ACTORS; i++) {
			if (drawOrder[i] != null) {
				drawOrder[i].animation = null;
				drawOrder[i] = null;
			}
		}
		for (int i = 2; i < 15; i++)
		{
			unloadStringTable(i);
		}
		if (lastTarget != null)
		{
			lastTarget.animation = null;
		}
		lastTarget = null;
		companion = null;
		dialogSprite = null;
		Actor.cameraTarget = null;
	}

	/**
	 * fromSave true restores actors from their records and, if the short at saveData offset 15 is
	 * nonzero, restores the player and counters too. Otherwise counters are reset, the map is
	 * reread and the saved-game flag is cleared.
	 */
	private static void restartGame(final boolean fromSave) {
		clearBounds();
		resetInput();
		clearAllActors();
		loadLevelActors(fromSave);
		stopTrack();
		Game.flagC = false;
		Game.flagD = false;
		System.out.println("Restarted");
		if (fromSave == false) {
			clearMapData();
			System.gc();
			try {
				// The map is reread because setTile edits mapTypes in place, and a fresh start
				// needs the original tiles.
				loadMap(currentLevel);
			} catch (final Exception e) {
			}
		}
		if (fromSave == true) {
			incrementCount(1);
			if (readShort(saveData, 15) != 0) {
				anchorSprite.posX = readShort(saveData, 16);
				anchorSprite.posY2 = readShort(saveData, 18);

				anchorSprite.facingLeft = (readShort(saveData, 20) == 1) ? true : false;
				Actor.comboTimer = readShort(saveData, 22);
				Actor.blockTimer = readShort(saveData, 24);
				counts[0] = readShort(saveData, 32);
				counts[3] = readShort(saveData, 34);
				// This value is stored in thousands, so a saved 7 becomes 7000.
				counts[2] = readShort(saveData, 36) * 1000;
				counts[4] = readShort(saveData, 38);
				difficulty = (byte) readShort(saveData, 26);
				Game.manaLimit = (byte) readShort(saveData, 28);
				goldCount = (byte) readShort(saveData, 30);
				if (lastEntity != null) {
					// Anchor state 20 selects progressPart 125 and a limit of 350. Any other state
					// selects 100 and 280.
					if (lastEntity.state == 20) {
						Game.progressPart = 125;
						Actor.actionTimer = cameraLimit = 350;
					} else {
						Game.progressPart = 100;
						Actor.actionTimer = cameraLimit = 280;
					}
				}
			} else {
				resetCounts();
				setupLevelItems(currentLevel);
				difficulty = Game.defaultHealthLimit;
				Game.manaLimit = Game.defaultManaLimit;
				goldCount = Game.goldBackup;
				lastEntity = null;
			}
		} else {
			resetCounts();
			setupLevelItems(currentLevel);
			writeShort(saveData, 15, (short) 0);
			difficulty = Game.defaultHealthLimit;
			Game.manaLimit = Game.defaultManaLimit;
			goldCount = Game.goldBackup;
			lastEntity = null;
		}
		Actor.timers[1] = difficulty;
		resetHudState();
		initLevelState();
		createPlayer();
		Game.stepCounter = 0;
		// Level 12 uses fixed values of 3. Other levels take per-character values indexed by
		// charIndex.
		if (currentLevel == 12) {
			Actor.comboCount2 = 3;
			Actor.cooldownA = 3;
		} else {
			Actor.comboCount2 = Actor.ammoSteps[Game.charIndex];
			Actor.cooldownA = Actor.chargeTicks[Game.charIndex];
		}
		setScreen(8);
		chooseStageForProgress();
	}

	/**
	 * Besides returning the block, this overwrites tileStride (columns) and canvasHeight (rows)
	 * with the two shorts at the start of table dataType + 1.
	 */
	private static byte[] loadMapWithHeader(final int dataType) throws Exception {
		final byte[] data = readBlock(dataType);
		seekTable(dataType + 1);
		tileStride = readTableShort();
		canvasHeight = readTableShort();
		return data;
	}

	private static byte[] readLevelBytes(final int tableIndex) throws Exception {
		final byte[] data = readBlock(tableIndex);
		return data;
	}

	private static void loadMap(final int level) throws Exception
	{
		System.out.println("LoadMap(int level)11111:" + level);
		openResource(levelFilePaths[level]);
		if (levelKinds[level] == 2) {
			mapHeaderA = loadMapWithHeader(11);
			mapHeaderB = readLevelBytes(13);
		} else {
			mapHeaderA = loadMapWithHeader(8);
			mapHeaderB = readLevelBytes(10);
		}
		// The dimensions of header A are copied here, before the later loadMapWithHeader calls
		// overwrite tileStride and canvasHeight.
		mapColumns = tileStride;
		frameTick = canvasHeight;
		closeResource();
		openResource(levelPackPaths[level]);
		System.out.println("LoadMap(int level)---pack_open(s_levelPack[level]):" + level);
		mapTypes = loadMapWithHeader(1);
		bottomMapIndex = loadMapWithHeader(4);
		bottomMapFlags = readLevelBytes(6);
		if (levelKinds[level] == 2) {
			mapOverlayTiles = loadMapWithHeader(8);
			mapOverlayAttrs = readLevelBytes(10);
		}
		// The dimensions come from the last loadMapWithHeader call. For example, 40 columns give a
		// levelWidth of 960 pixels.
		levelWidth = tileStride * 24;
		mapPixelHeight = canvasHeight * 24;
		closeResource();
		for (int i = 0; i < mapTypes.length; i++) {
			// The file uses -1 for empty cells. Storing 0 makes getTile return 0 for them.
			if (mapTypes[i] == -1) {
				mapTypes[i] = 0;
			}
		}
		activeId = -1;
	}

	private static void clearMapData() {
		bottomMapIndex = null;
		bottomMapFlags = null;
		mapTypes = null;
		mapHeaderA = null;
		mapHeaderB = null;
		mapOverlayTiles = null;
		mapOverlayAttrs = null;
	}

	public static final int getTile(final int x, final int y)
	{
	// Cells left, right or below the map read as 20. Cells above it read as 0 in wrap-around
	// levels and 20 elsewhere.
	if(x<0||x>=tileStride ||y>=canvasHeight){return 20;}
		if (levelKinds[currentLevel] == 3)
			{if(y<0){return 0;}}
		else
		{
			if(y<0){return 20;}
		}

		int index = 20;
		if (levelKinds[currentLevel] == 3) {
			// 无限挑战关卡的地图按 11x17 循环
			final int xi = x % 11;
			final int yj = y % 17;
			index = mapTypes[tileIndexMap[xi][yj]];
		} else {
			index = mapTypes[x + y * tileStride];
		}
		return index;
	}

	/**
	 * 设置地图格子的类型，越界时忽略。
	 */
	public static final void setTile(final int x, final int y, final int tile) {
		if (x < 0 || y < 0 || x >= tileStride || y >= canvasHeight)
			return;
		mapTypes[x + y * tileStride] = (byte) tile;
	}

	private static void loadSinTable()throws Exception {
		openResource("/18");
		seekTable(0);
		sinTable = new int[256];
		for (int i = 0; i < 256; i++)
			sinTable[i] = readTableInt();
		closeResource(); }

	/**
	 * Degrees are reduced into 0..359 and scaled to a table index. For example, 90 gives 64, and
	 * -30 becomes 330 and gives 234.
	 */
	public static final int sin(int d) {
		while (d < 0)
			d += 360;
		return sinTable[(d % 360) * 256 / 360];
	}

	public static final int cos(int d) {
		// cos(0) reads the table at sin(90), index 64.
		return sin(90 - d);
	}

	/**
	 * When max is greater than min, the result lies in [min, max). For example, min 5, max 8 and a
	 * draw of 10 give 5 + 10 % 3 = 6. Equal bounds return max.
	 */
	public static final int randomRange(final int min, final int max) {
		if (max != min) {
			int val = random.nextInt();
			if (val < 0) {
				val *= -1;
			}
			return min + (val) % (max - min);
		} else {
			return max;
		}
	}

	/**
	 * Octagonal estimate of the distance: dx + dy - n/2 - n/4 + n/8, where n is the smaller
	 * component. For example, (30, 40) gives 70 - 15 - 7 + 3 = 51, against a true 50.
	 */
	public static final int approxDistance(final int deltaX, final int deltaY) {
		if (deltaX == 0 && deltaY == 0) {
			return 0;
		}
		int dx = deltaX;
		if (dx < 0) {
			dx = -dx;
		}
		int dy = deltaY;
		if (dy < 0) {
			dy = -dy;
		}
		final int n = (dx > dy) ? dy : dx;
		return dx + dy - (n >> 1) - (n >> 2) + (n >> 3);
	}

	/**
	 * Returns 0..6, ignoring the sign of x. The result runs from 0 (straight, with deltaY not
	 * positive) through 3 (horizontal) to 6 (straight, with positive deltaY).
	 */
	public static final int getDirection(final int deltaX, final int deltaY) {
		int dx = deltaX;
		if (dx < 0) {
			dx = -dx;
		}
		if (dx == 0) {
			if (deltaY > 0) {
				return 6;
			}
			return 0;
		} else {
			if (deltaY == 0) {
				return 3;
			}
			// This is the slope scaled by 256. For example, dx 10 and dy -10 give 256, which lies
			// in (215, 443], so the result is 1. dx 10 and dy 5 give 128, so the result is 4.
			int n = (deltaY << 8) / dx;
			if (n < 0) {
				n = -n;
			}
			if (n <= 90) {
				return 3;
			}
			if (n <= 215) {
				if (deltaY > 0) {
					return 4;
				}
				return 2;
			} else {
				if (n <= 443) {
					if (deltaY > 0) {
						return 5;
					}
					return 1;
				}
				if (deltaY > 0) {
					return 6;
				}
				return 0;
			}
		}
	}

	/**
	 * Reads from whichever resource is currently open.
	 */
	private static Animation loadSprites(final int dataType) throws Exception {
		final Animation sprite = new Animation();
		final byte[] data = readBlock(dataType);
		sprite.load(data, 0);
		return sprite;
	}

	public static final Animation getSprites(final int index) {
		return Game.sprites[index];
	}

	private static void loadStringBlock(final int dataType) throws Exception {
		openResource("/16");
		final byte[] data = readBlock(dataType);
		closeResource();
		parseStringTable(dataType, data);
	}

	private static void unloadStringTable(final int dataType) {
		clearStringTable(dataType);
	}

	/**
	 * Skips a 6-byte header, then reads a big-endian count and that many modified-UTF strings.
	 * Unlike the little-endian helpers below, these use DataInputStream order. On an error the
	 * table is left partly filled.
	 */
	static final void parseStringTable(final int level, final byte[] pbString) {
		if (pbString == null) {
			return;
		}
		try {
			final InputStream stream2 = new ByteArrayInputStream(pbString);
			final DataInputStream stream = new DataInputStream(stream2);
			stream.skip(6);
			final short count = stream.readShort();
			stringTables[level] = new String[count];
			for (int i = 0; i < count; i++) {
				stringTables[level][i] = stream.readUTF();
			}
			stream.close();
			stream2.close();
		} catch (final Exception e) {
		}
	}

	static final void clearStringTable(final int level) {
		stringTables[level] = null;
	}

	/**
	 * Throws NullPointerException if the table for level is not loaded.
	 */
	static final String getString(final int level, final int id) {
		return stringTables[level][id];
	}

	/**
	 * The write helpers return the index just past the written bytes, so calls can be chained.
	 */
	static final int writeByte(final byte[] pByte, int nIndex, final int nByte){
		pByte[nIndex++] = (byte) nByte;
		return nIndex;
	}

	/**
	 * Little-endian: writing 0x1234 stores 0x34 and then 0x12.
	 */
	static final int writeShort(final byte[] pByte, int nIndex, final short nShort){
		pByte[nIndex++] = (byte) (nShort & 255);
		pByte[nIndex++] = (byte) (nShort >>> 8 & 255);
		return nIndex;
	}

	static final int writeInt(final byte[] pByte, int nIndex, final int nInt) {
		pByte[nIndex++] = (byte) (nInt & 255);
		pByte[nIndex++] = (byte) (nInt >>> 8 & 255);
		pByte[nIndex++] = (byte) (nInt >>> 16 & 255);
		pByte[nIndex++] = (byte) (nInt >>> 24 & 255);
		return nIndex;
	}

	static final byte readByte(final byte[] pByte, final int nIndex)
	{
		return pByte[nIndex];
	}

	static final short readShort(final byte[] pByte, int nIndex)
	{
		// The short cast sign-extends, so bytes 0xFF, 0xFF read back as -1.
		return (short) (pByte[nIndex++] & 255 | (pByte[nIndex] & 255) << 8);
	}

	static final int readInt(final byte[] pByte, int nIndex)
	{
		return pByte[nIndex++] & 255 | (pByte[nIndex++] & 255) << 8 | (pByte[nIndex++] & 255) << 16 | (pByte[nIndex] & 255)
				<< 24;
	}

	/**
	 * Asking for the resource already named returns without rewinding. The header holds the total
	 * size, the block count and each block's offset, and table 0 is then read.
	 */
	static final void openResource(final String fileName) throws Exception {
		if (currentResource != null && fileName.compareTo(currentResource) == 0) {
			return;
		}
		if (resourceStream != null) {
			closeResource();
		}
		currentResource = fileName;
		resourceStream = currentResource.getClass().getResourceAsStream(currentResource);
		tableSize = (short) readTableShort();
		tableCount = (short) readTableShort();
		tableOffsets = new short[tableCount];

		for (int i = 0; i < tableCount; i++)
			tableOffsets[i] = (short) readTableShort();

		tableIndex = 0;
		loadResourceTable();
	}

	private static void loadResourceTable() throws Exception {
		// The last block runs to tableSize. For example, offsets {0, 10, 25} with a size of 40
		// give block 1 a size of 15 and block 2 a size of 15. blockSize + 1 ints are read.
		final int blockSize = tableIndex == (tableCount - 1) ? tableSize - tableOffsets[tableIndex]
				: tableOffsets[tableIndex + 1] - tableOffsets[tableIndex];
		tableValues = new int[blockSize + 1];
		for (int i = 0; i < blockSize + 1; i++)
			tableValues[i] = readTableInt();
	}

	/**
	 * Resets streamPosition but keeps currentResource.
	 */
	static final void closeResource() throws Exception {
		if (resourceStream != null) {
			resourceStream.close();
			resourceStream = null;
		}
		streamPosition = 0;
		System.gc();
	}
}
