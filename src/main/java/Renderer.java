/*
 * Keeps the game's images and a deferred draw list for a fixed 240 by 320 screen. Images are
 * looked up by index into imageNames and loaded lazily into imageCache, while recoloured copies
 * are built by rewriting the palette chunk of the PNG bytes and are cached in frameCache. Each
 * enqueue method writes one draw entry into the same slot of many parallel arrays at queueTail,
 * then advanceQueue appends that slot number to queue. sortQueueByPriority reorders queue, and
 * drawQueued turns one slot into Graphics calls shifted by GameCanvas.scrollX and scrollY.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Renderer {

    public static Random random = new Random();

    public static final int SPRITE_KINDS = 120;

    public static final String[] imageNames = new String[]{"bg", "bg10", "bg11", "bg20", "bg21", "bg30", "bg31", "bg40", "bg41",
            "bg50", "bg51", "billing", "car1", "car2", "car3", "car4", "car5", "car6", "car7", "carname", "cc0",
            "cc1", "chroad1", "chroad2", "chroad3", "chroad4", "chroad5", "chroad6", "chroad61", "chroad7",
            "chroad71", "chroad8", "chroad81", "chroad9", "chroad91", "chroad92", "chroad93", "compent", "cp",
            "down", "fan", "fire", "flag", "goldnum1", "goldnum2", "grass", "hit", "info", "kaiji0", "kaiji1",
            "kaiji2", "kaiji21", "kaiji3", "kaiji31", "kaiji4", "kaiji41", "kaiji5", "kaiji51", "kaiji6", "kaiji7",
            "kaiji8", "kaiji9", "kaiji90", "load", "mdf", "mdf2", "mdf3", "mdfctarrow", "mdfctbg", "mdfcticon",
            "menuchar", "menuchar1", "menuchar2", "menurim", "menurim1", "menurim2", "monternet", "num0", "num1",
            "num2", "num3", "num4", "num5", "num6", "num7", "num8", "piao", "plane", "priceschar", "prop1",
            "prop2", "prop3", "prop4", "prop5", "prop6", "prop7", "prop8", "prop9", "r0", "r1", "r2", "r3", "r4",
            "rim2", "road11", "road12", "road13", "road14", "roundnum", "roundrim", "ruin", "sp", "star",
            "starttime", "ui0", "ui1", "ui2", "ui3", "ui4", "ui5", "win"};

    // Indices into imageNames
    public static final byte IMG_BG = 0, IMG_BG10 = 1, IMG_BG11 = 2, IMG_BG20 = 3, IMG_BG21 = 4, IMG_BG30 = 5,
            IMG_BG31 = 6, IMG_BG40 = 7, IMG_BG41 = 8, IMG_BG50 = 9, IMG_BG51 = 10, IMG_BILLING = 11,
            IMG_CAR1 = 12, IMG_CAR2 = 13, IMG_CAR3 = 14, IMG_CAR4 = 15, IMG_CAR5 = 16, IMG_CAR6 = 17,
            IMG_CAR7 = 18, IMG_CARNAME = 19, IMG_CC0 = 20, IMG_CC1 = 21, IMG_CHROAD1 = 22, IMG_CHROAD2 = 23,
            IMG_CHROAD3 = 24, IMG_CHROAD4 = 25, IMG_CHROAD5 = 26, IMG_CHROAD6 = 27, IMG_CHROAD61 = 28,
            IMG_CHROAD7 = 29, IMG_CHROAD71 = 30, IMG_CHROAD8 = 31, IMG_CHROAD81 = 32, IMG_CHROAD9 = 33,
            IMG_CHROAD91 = 34, IMG_CHROAD92 = 35, IMG_CHROAD93 = 36, IMG_COMPENT = 37, IMG_CP = 38,
            IMG_DOWN = 39, IMG_FAN = 40, IMG_FIRE = 41, IMG_FLAG = 42, IMG_GOLDNUM1 = 43, IMG_GOLDNUM2 = 44,
            IMG_GRASS = 45, IMG_HIT = 46, IMG_INFO = 47, IMG_KAIJI0 = 48, IMG_KAIJI1 = 49, IMG_KAIJI2 = 50,
            IMG_KAIJI21 = 51, IMG_KAIJI3 = 52, IMG_KAIJI31 = 53, IMG_KAIJI4 = 54, IMG_KAIJI41 = 55,
            IMG_KAIJI5 = 56, IMG_KAIJI51 = 57, IMG_KAIJI6 = 58, IMG_KAIJI7 = 59, IMG_KAIJI8 = 60,
            IMG_KAIJI9 = 61, IMG_KAIJI90 = 62, IMG_LOAD = 63, IMG_MDF = 64, IMG_MDF2 = 65, IMG_MDF3 = 66,
            IMG_MDFCTARROW = 67, IMG_MDFCTBG = 68, IMG_MDFCTICON = 69, IMG_MENUCHAR = 70, IMG_MENUCHAR1 = 71,
            IMG_MENUCHAR2 = 72, IMG_MENURIM = 73, IMG_MENURIM1 = 74, IMG_MENURIM2 = 75, IMG_MONTERNET = 76,
            IMG_NUM0 = 77, IMG_NUM1 = 78, IMG_NUM2 = 79, IMG_NUM3 = 80, IMG_NUM4 = 81, IMG_NUM5 = 82,
            IMG_NUM6 = 83, IMG_NUM7 = 84, IMG_NUM8 = 85, IMG_PIAO = 86, IMG_PLANE = 87, IMG_PRICESCHAR = 88,
            IMG_PROP1 = 89, IMG_PROP2 = 90, IMG_PROP3 = 91, IMG_PROP4 = 92, IMG_PROP5 = 93, IMG_PROP6 = 94,
            IMG_PROP7 = 95, IMG_PROP8 = 96, IMG_PROP9 = 97, IMG_R0 = 98, IMG_R1 = 99, IMG_R2 = 100,
            IMG_R3 = 101, IMG_R4 = 102, IMG_RIM2 = 103, IMG_ROAD11 = 104, IMG_ROAD12 = 105, IMG_ROAD13 = 106,
            IMG_ROAD14 = 107, IMG_ROUNDNUM = 108, IMG_ROUNDRIM = 109, IMG_RUIN = 110, IMG_SP = 111,
            IMG_STAR = 112, IMG_STARTTIME = 113, IMG_UI0 = 114, IMG_UI1 = 115, IMG_UI2 = 116, IMG_UI3 = 117,
            IMG_UI4 = 118, IMG_UI5 = 119, IMG_WIN = 120;

    /**
     * MIDP anchor combinations: 20 is TOP|LEFT (16|4), 36 is BOTTOM|LEFT, 17 is TOP|HCENTER (16|1)
     * and 33 is BOTTOM|HCENTER, while ALIGN_CENTER below is HCENTER|VCENTER (1|2).
     */
    public static final int ALIGN_TOP_LEFT = 20, ALIGN_BOTTOM_LEFT = 36, ALIGN_TOP_HCENTER = 17, ALIGN_BOTTOM_HCENTER = 33;

    public static final int ALIGN_CENTER = 3;

    public static final byte FLAG_1 = 1, FLAG_2 = 2, FLAG_4 = 4, FLAG_8 = 8;

    /**
     * One slot per entry of imageNames, filled on the first getImage and cleared by releaseImage;
     * a failed load leaves null, so the next getImage tries again.
     */
    private static Image[] imageCache = new Image[imageNames.length];

    /**
     * Recoloured copies per image, with the column being palette % 10, the target row of
     * paletteMap, so six columns cover the six rows. The source row is not part of the key: codes
     * 14 and 24 share one slot, and whichever is built first is returned for both.
     */
    public static Image[][] frameCache = new Image[imageNames.length][6];

    public static final byte MODE_0 = 0;

    public static final byte MODE_1 = 1;

    public static final byte MODE_2 = 2;

    public static final byte MODE_3 = 3;

    // Each row is one colour scheme; colours of one row are swapped for those of another
    private static int[][] paletteMap = {
            {2136, 5511, 9383, 13004, 2708735, 4622079, 9224959, 11987711},
            {15872, 1988352, 3830045, 3250432, 5818376, 8972368, 11069576, 14150073},
            {4593926, 8076038, 11099142, 13729542, 16030726, 16496902, 16766806, 16777064},
            {5192284, 8801946, 10245039, 11557315, 13986534, 15045870, 16760063, 16772351},
            {6771468, 10324224, 11968768, 13153280, 14603008, 15594806, 15530585, 15990187},
            {4525325, 7081229, 10358029, 13050399, 15535373, 16717072, 16743785, 16766910}};
    /**
     * Lookup table for the reflected CRC-32 polynomial 0xEDB88320, one entry per byte value,
     * filled once when the class loads.
     */
    static int[] crcTable = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int n = i;
            int k = 8;

            // Eight rounds, one per bit of the byte: shift right, and fold in the polynomial when
            // the dropped bit was 1.
            while (--k >= 0) {
                if ((n & 1) != 0)
                    n = 0xedb88320 ^ (n >>> 1);
                else
                    n >>>= 1;

            }
            crcTable[i] = n;
        }
    }

    // CRC-32 as used by PNG chunks
    static long crc32(byte data[], int offset, int length) {
        // The register starts at all ones and is inverted at the end, as CRC-32 requires; the
        // result is masked into a long so it stays unsigned.
        int crc = -1;
        // Each byte is mixed into the low 8 bits to pick a table entry, then the register shifts
        // right by 8.
        while (--length >= 0)
            crc = crcTable[(crc ^ data[offset++]) & 0xff] ^ (crc >>> 8);
        return ~crc & 0xffffffffL;
    }

    /**
     * Values stored in kind[] and switched on by drawQueued; any other value draws nothing.
     */
    public static final byte TYPE_ROUND_RECT = 0, TYPE_RECT = 1, TYPE_ARC = 2, TYPE_LINE = 3, TYPE_TEXT = 4,
            TYPE_IMAGE = 5, TYPE_TRIANGLE = 6;

    public static final int QUEUE_CAPACITY = 1000;

    /**
     * Next slot to write in the parallel arrays; it wraps to 0 at QUEUE_CAPACITY, so a slot is
     * overwritten after 1000 more enqueues.
     */
    static int queueTail = 0;

    /**
     * Slot numbers in draw order; only the first queueSize entries are meaningful.
     */
    public static int[] queue = new int[QUEUE_CAPACITY];

    /**
     * Count of entries appended since it was last set to 0; this class only increments it, through
     * advanceQueue.
     */
    public static short queueSize = 0;

    /**
     * Source rectangle within the image, read only for TYPE_IMAGE entries.
     */
    static short[] srcX = new short[QUEUE_CAPACITY];

    static short[] srcY = new short[QUEUE_CAPACITY];

    static short[] srcWidth = new short[QUEUE_CAPACITY];

    static short[] srcHeight = new short[QUEUE_CAPACITY];

    /**
     * Position in world coordinates; drawing subtracts the scroll offset.
     */
    static short[] posX = new short[QUEUE_CAPACITY];

    static short[] posY = new short[QUEUE_CAPACITY];

    /**
     * Size for rectangles and arcs; for TYPE_LINE and TYPE_TRIANGLE these hold the second point's
     * x and y instead.
     */
    static short[] width = new short[QUEUE_CAPACITY];

    static short[] height = new short[QUEUE_CAPACITY];

    /**
     * Corner arc size for round rectangles, start and arc angles for arcs, and the third point of
     * a triangle.
     */
    static short[] arcWidth = new short[QUEUE_CAPACITY];

    static short[] arcHeight = new short[QUEUE_CAPACITY];

    /**
     * Sort key for sortQueueByPriority; higher values move earlier in queue.
     */
    static short[] priority = new short[QUEUE_CAPACITY];

    /**
     * Image index as passed in, possibly negative; drawImageRegion maps a negative i to -1 - i.
     */
    static short[] imageIndex = new short[QUEUE_CAPACITY];

    /**
     * Graphics anchor for text, images and shapes.
     */
    static int[] flags = new int[QUEUE_CAPACITY];

    /**
     * For images, the transform code read by drawImageRegion (1 mirror, 2 mirror with 180
     * rotation, 3 rotate 180, anything else none), filled from the kind parameter of the image
     * enqueue methods.
     */
    static byte[] anchor = new byte[QUEUE_CAPACITY];

    static boolean[] filled = new boolean[QUEUE_CAPACITY];

    /**
     * Drawing colour for shapes and text; for images it is the palette code, where a negative
     * value such as 0xffffffff draws the plain image.
     */
    static int[] color = new int[QUEUE_CAPACITY];

    static String[] text = new String[QUEUE_CAPACITY];

    /**
     * One of the TYPE_ values, selecting the branch in drawQueued.
     */
    static byte[] kind = new byte[QUEUE_CAPACITY];

    public static final byte ANCHOR_15 = 15, ANCHOR_14 = 14, ANCHOR_13 = 13, ANCHOR_12 = 12, ANCHOR_11 = 11,
            ANCHOR_10 = 10, ANCHOR_9 = 9, ANCHOR_8 = 8, ANCHOR_7 = 7, ANCHOR_6 = 6, ANCHOR_5 = 5, ANCHOR_4 = 4,
            ANCHOR_3 = 3, ANCHOR_2 = 2, ANCHOR_1 = 1, ANCHOR_0 = 0;

    /**
     * Returns the cached image for an imageNames index, loading it on first use; the index must be
     * non-negative, so a stored negative index is first mapped with -1 - i.
     */
    public static Image getImage(int imgIndex) {
        Image img = imageCache[imgIndex];
        if (img == null) {
            imageCache[imgIndex] = loadImage(imageNames[imgIndex]);
            img = imageCache[imgIndex];
        }
        return img;
    }

    public static Image createImage(int width, int height) {
        return Image.createImage(width, height);
    }

    /**
     * Loads /images/<name>.png from the application resources; on any failure it prints the name
     * and stack trace and returns null instead of throwing.
     */
    public static Image loadImage(String imageName) {
        try {
            return Image.createImage("/images/" + imageName + ".png");
        } catch (Exception viewException) {
            System.out.println("imgName:" + imageName);
            viewException.printStackTrace();
        }
        return null;
    }

    public static void releaseImage(int index) {
        imageCache[index] = null;
    }

    /**
     * Fills a fixed 240 by 320 area at the screen origin, without the scroll offset that queued
     * drawing applies.
     */
    public static void fillBackground(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Clears every imageCache slot whose index is not listed in allowed, using a linear search of
     * allowed for each slot; an empty array clears them all. frameCache is replaced afterwards, so
     * every recoloured copy is dropped whatever allowed holds.
     */
    public static void releaseImagesExcept(int allowed[]) {
        for (int i = 0; i < imageCache.length; i++) {
            boolean flag = true;
            for (int j = 0; j < allowed.length; j++)
                if (allowed[j] == i) {
                    flag = false;
                    break;
                }

            if (flag)
                releaseImage(i);
        }

        frameCache = new Image[imageNames.length][6];
    }

    /**
     * anchor is stored in flags, which drawLabel reads as the anchor. A colour of 0 selects
     * drawLabel's two-tone style.
     */
    public static void enqueueText(byte kind, String text, int x, int y, int anchor, int color, int priority) {
        // Only the fields drawLabel reads are written, and kind must be TYPE_TEXT for drawQueued
        // to draw the entry as text.
        Renderer.text[queueTail] = text;
        Renderer.kind[queueTail] = kind;
        Renderer.posX[queueTail] = (short) x;
        Renderer.posY[queueTail] = (short) y;
        Renderer.flags[queueTail] = anchor;
        Renderer.color[queueTail] = color;
        Renderer.priority[queueTail] = (short) priority;
        advanceQueue();
    }

    /**
     * This variant writes every shape field, so it suits round rectangles and arcs. isVisibleAt
     * returns true for all input, so the check never skips an entry.
     */
    public static void enqueueFilledShapeChecked(byte kind, int x, int y, int width, int height, int arcWidth,
                                          int arcHeight, boolean filled, int anchor, int color, int priority) {
        if (!isVisibleAt(x, y, width, height, anchor))
            return;
        Renderer.kind[queueTail] = kind;
        Renderer.posX[queueTail] = (short) x;
        Renderer.posY[queueTail] = (short) y;
        Renderer.width[queueTail] = (short) width;
        Renderer.height[queueTail] = (short) height;
        Renderer.arcWidth[queueTail] = (short) arcWidth;
        Renderer.arcHeight[queueTail] = (short) arcHeight;
        Renderer.filled[queueTail] = filled;
        Renderer.flags[queueTail] = anchor;
        Renderer.color[queueTail] = color;
        Renderer.priority[queueTail] = (short) priority;
        advanceQueue();
    }

    /**
     * Writes no flags and no filled value, so both keep what the slot held before, and drawQueued
     * reads them for rectangles and arcs. TYPE_LINE reads posX, posY, width and height as two end
     * points, TYPE_TRIANGLE adds arcWidth and arcHeight as the third point, and neither reads
     * flags or filled.
     */
    public static void enqueueShape(byte kind, int x, int y, int width, int height, int arcWidth, int arcHeight,
                                    int color, int priority) {
        Renderer.kind[queueTail] = kind;
        Renderer.posX[queueTail] = (short) x;
        Renderer.posY[queueTail] = (short) y;
        Renderer.width[queueTail] = (short) width;
        Renderer.height[queueTail] = (short) height;
        Renderer.arcWidth[queueTail] = (short) arcWidth;
        Renderer.arcHeight[queueTail] = (short) arcHeight;
        Renderer.color[queueTail] = color;
        Renderer.priority[queueTail] = (short) priority;
        advanceQueue();
    }

    /**
     * Arc sizes and filled are not written and keep the slot's earlier values.
     */
    public static void enqueueCheckedShape(byte kind, int x, int y, int width, int height, int anchor, int color, int priority) {
        if (!isVisibleAt(x, y, width, height, anchor))
            return;
        Renderer.kind[queueTail] = kind;
        Renderer.posX[queueTail] = (short) x;
        Renderer.posY[queueTail] = (short) y;
        Renderer.width[queueTail] = (short) width;
        Renderer.height[queueTail] = (short) height;
        Renderer.flags[queueTail] = anchor;
        Renderer.color[queueTail] = color;
        Renderer.priority[queueTail] = (short) priority;
        advanceQueue();
    }

    /**
     * Writes everything a TYPE_RECT entry reads: position, size, anchor, fill, colour and
     * priority; arc sizes are left as they were.
     */
    public static void enqueueCheckedFilledShape(byte kind, int x, int y, int width,
			   int height, boolean filled, int anchor, int color,
			   int priority) {
		if (!isVisibleAt(x, y, width, height, anchor))
			return;
		Renderer.kind[queueTail] = kind;
		Renderer.posX[queueTail] = (short) x;
		Renderer.posY[queueTail] = (short) y;
		Renderer.width[queueTail] = (short) width;
		Renderer.height[queueTail] = (short) height;
		Renderer.flags[queueTail] = anchor;
		Renderer.color[queueTail] = color;
		Renderer.filled[queueTail] = filled;
		Renderer.priority[queueTail] = (short) priority;
		advanceQueue();
	}

	/**
	 * Queues a whole image: the source rectangle is the full image, flags becomes the Graphics
	 * anchor and kind the transform code. A negative imageIndex is stored as is and mapped with -1
	 * - i for lookups, so -1 names image 0 and -13 names image 12. The getImage calls here load
	 * the image into imageCache before drawing, and colour -1 makes drawImageRegion use that image
	 * without recolouring.
	 */
	public static void enqueueImage(int imageIndex, int x, int y,
			int flags, byte kind, int priority) {
		if (!isVisibleAt(x, y,
				getImage(imageIndex < 0 ? -1 - imageIndex : imageIndex)
						.getWidth(),
				getImage(imageIndex < 0 ? -1 - imageIndex : imageIndex)
						.getHeight(), flags))
			return;
		Renderer.imageIndex[queueTail] = (short) imageIndex;
		Renderer.posX[queueTail] = (short) x;
		Renderer.posY[queueTail] = (short) y;
		Renderer.srcX[queueTail] = 0;
		Renderer.srcY[queueTail] = 0;
		Renderer.srcWidth[queueTail] = (short) getImage(
				imageIndex < 0 ? -1 - imageIndex : imageIndex).getWidth();
		Renderer.srcHeight[queueTail] = (short) getImage(
				imageIndex < 0 ? -1 - imageIndex : imageIndex).getHeight();
		Renderer.flags[queueTail] = flags;
		Renderer.anchor[queueTail] = kind;
		Renderer.priority[queueTail] = (short) priority;
		Renderer.kind[queueTail] = TYPE_IMAGE;
		Renderer.color[queueTail] = 0xffffffff;
		advanceQueue();
	}

	/**
	 * Same as enqueueImage, but color is stored as the palette code: a value of 0 or more makes
	 * drawImageRegion build a recoloured copy, with palette / 10 as the source row and palette %
	 * 10 as the target row of paletteMap.
	 */
	public static void enqueueImageTinted(int imageIndex, int x, int y,
			 int flags, byte kind, int color,
			int priority) {
		if (!isVisibleAt(x, y,
				getImage(imageIndex < 0 ? -1 - imageIndex : imageIndex)
						.getWidth(),
				getImage(imageIndex < 0 ? -1 - imageIndex : imageIndex)
						.getHeight(), flags))
			return;
		Renderer.imageIndex[queueTail] = (short) imageIndex;
		Renderer.posX[queueTail] = (short) x;
		Renderer.posY[queueTail] = (short) y;
		Renderer.srcX[queueTail] = 0;
		Renderer.srcY[queueTail] = 0;
		Renderer.srcWidth[queueTail] = (short) getImage(
				imageIndex < 0 ? -1 - imageIndex : imageIndex).getWidth();
		Renderer.srcHeight[queueTail] = (short) getImage(
				imageIndex < 0 ? -1 - imageIndex : imageIndex).getHeight();
		Renderer.flags[queueTail] = flags;
		Renderer.anchor[queueTail] = kind;
		Renderer.priority[queueTail] = (short) priority;
		Renderer.kind[queueTail] = TYPE_IMAGE;
		Renderer.color[queueTail] = color;
		advanceQueue();
	}

	/**
	 * Queues part of an image; the region is checked and trimmed only at draw time, and the image
	 * is not loaded here.
	 */
	public static void enqueueImageRegion(int imageIndex, int x, int y,
			int srcX, int srcY, int srcWidth, int srcHeight, int flags,
			byte kind, int priority) {

		if (!isVisibleAt(x, y, srcWidth, srcHeight, flags))
			return;
		Renderer.imageIndex[queueTail] = (short) imageIndex;
		Renderer.posX[queueTail] = (short) x;
		Renderer.posY[queueTail] = (short) y;
		Renderer.srcX[queueTail] = (short) srcX;
		Renderer.srcY[queueTail] = (short) srcY;
		Renderer.srcWidth[queueTail] = (short) srcWidth;
		Renderer.srcHeight[queueTail] = (short) srcHeight;
		Renderer.flags[queueTail] = flags;
		Renderer.anchor[queueTail] = kind;
		Renderer.priority[queueTail] = (short) priority;
		Renderer.color[queueTail] = 0xffffffff;
		Renderer.kind[queueTail] = TYPE_IMAGE;
		advanceQueue();
	}

	/**
	 * table holds srcX, srcY, width and height in its first four entries; bytes are signed, so
	 * each value must lie in -128 to 127 to arrive unchanged.
	 */
	public static void enqueueByteRegion(int imageIndex, int x, int y,
			byte[] table, int flags, byte kind, int priority) {

		if (!isVisibleAt(x, y, table[2], table[3], flags))
			return;
		Renderer.imageIndex[queueTail] = (short) imageIndex;
		Renderer.posX[queueTail] = (short) x;
		Renderer.posY[queueTail] = (short) y;
		Renderer.srcX[queueTail] = (short) table[0];
		Renderer.srcY[queueTail] = (short) table[1];
		Renderer.srcWidth[queueTail] = (short) table[2];
		Renderer.srcHeight[queueTail] = (short) table[3];
		Renderer.flags[queueTail] = flags;
		Renderer.anchor[queueTail] = kind;
		Renderer.priority[queueTail] = (short) priority;
		Renderer.color[queueTail] = 0xffffffff;
		Renderer.kind[queueTail] = TYPE_IMAGE;
		advanceQueue();
	}

	/**
	 * Tinted form of enqueueByteRegion, where color is the palette code as in enqueueImageTinted.
	 */
	public static void enqueueByteRegionTinted(int imageIndex, int x, int y,
            byte[] table, int flags, byte kind, int color, int priority) {

		if (!isVisibleAt(x, y, table[2], table[3], flags))
			return;
		Renderer.imageIndex[queueTail] = (short) imageIndex;
		Renderer.posX[queueTail] = (short) x;
		Renderer.posY[queueTail] = (short) y;
		Renderer.srcX[queueTail] = (short) table[0];
		Renderer.srcY[queueTail] = (short) table[1];
		Renderer.srcWidth[queueTail] = (short) table[2];
		Renderer.srcHeight[queueTail] = (short) table[3];
		Renderer.flags[queueTail] = flags;
		Renderer.anchor[queueTail] = kind;
		Renderer.priority[queueTail] = (short) priority;
		Renderer.color[queueTail] = color;
		Renderer.kind[queueTail] = TYPE_IMAGE;
		advanceQueue();
	}

	/**
	 * Same table layout as enqueueByteRegion, with short entries copied without a cast.
	 */
	public static void enqueueShortRegion(int imageIndex, int x, int y,
            short[] table, int flags, byte kind, int priority) {

		if (!isVisibleAt(x, y, table[2], table[3], flags))
			return;
		Renderer.imageIndex[queueTail] = (short) imageIndex;
		Renderer.posX[queueTail] = (short) x;
		Renderer.posY[queueTail] = (short) y;
		Renderer.srcX[queueTail] = table[0];
		Renderer.srcY[queueTail] = table[1];
		Renderer.srcWidth[queueTail] = table[2];
		Renderer.srcHeight[queueTail] = table[3];
		Renderer.flags[queueTail] = flags;
		Renderer.anchor[queueTail] = kind;
		Renderer.priority[queueTail] = (short) priority;
		Renderer.color[queueTail] = 0xffffffff;
		Renderer.kind[queueTail] = TYPE_IMAGE;
		advanceQueue();
	}

	/**
	 * Tinted form of enqueueShortRegion.
	 */
	public static void enqueueShortRegionTinted(int imageIndex, int x, int y,
			short[] table, int flags, byte kind, int color,
			int priority) {
		if (!isVisibleAt(x, y, table[2], table[3], flags))
			return;
		Renderer.imageIndex[queueTail] = (short) imageIndex;
		Renderer.posX[queueTail] = (short) x;
		Renderer.posY[queueTail] = (short) y;
		Renderer.srcX[queueTail] = table[0];
		Renderer.srcY[queueTail] = table[1];
		Renderer.srcWidth[queueTail] = table[2];
		Renderer.srcHeight[queueTail] = table[3];
		Renderer.flags[queueTail] = flags;
		Renderer.anchor[queueTail] = kind;
		Renderer.priority[queueTail] = (short) priority;
		Renderer.kind[queueTail] = TYPE_IMAGE;
		Renderer.color[queueTail] = color;
		advanceQueue();
	}

	/**
	 * The int entries are cast to short, so values outside -32768 to 32767 wrap.
	 */
	public static void enqueueIntRegion(int imageIndex, int x, int y,
            int[] table, int flags, byte kind, int priority) {
		if (!isVisibleAt(x, y, table[2], table[3], flags))
			return;
		Renderer.imageIndex[queueTail] = (short) imageIndex;
		Renderer.posX[queueTail] = (short) x;
		Renderer.posY[queueTail] = (short) y;
		Renderer.srcX[queueTail] = (short) table[0];
		Renderer.srcY[queueTail] = (short) table[1];
		Renderer.srcWidth[queueTail] = (short) table[2];
		Renderer.srcHeight[queueTail] = (short) table[3];
		Renderer.flags[queueTail] = flags;
		Renderer.anchor[queueTail] = kind;
		Renderer.priority[queueTail] = (short) priority;
		Renderer.color[queueTail] = 0xffffffff;
		Renderer.kind[queueTail] = TYPE_IMAGE;
		advanceQueue();
	}

	/**
	 * Returns true for every input, so no enqueue method ever skips an entry.
	 */
	public static final boolean isVisibleAt(int left, int top, int width, int height,
			int anchor) {
		return true;
	}

	/**
	 * Queues seven entries of the given kind: six copies in outlineFlags at one-pixel offsets
	 * (right, left, down-right, up-left, up-right and down-left), then the text at x, y in
	 * textFlags. Priorities run from priority to priority + 6, so the centre text holds the
	 * highest and sortQueueByPriority places it ahead of its outline.
	 */
	public static void enqueueOutlinedText(byte kind, String text, int x, int y,
			int anchor, int outlineFlags, int textFlags, int priority) {
		Renderer.text[queueTail] = text;
		Renderer.kind[queueTail] = kind;
		Renderer.posX[queueTail] = (short) (x + 1);
		Renderer.posY[queueTail] = (short) y;
		Renderer.flags[queueTail] = anchor;
		Renderer.color[queueTail] = outlineFlags;
		Renderer.priority[queueTail] = (short) priority;
		advanceQueue();
		Renderer.text[queueTail] = text;
		Renderer.kind[queueTail] = kind;
		Renderer.posX[queueTail] = (short) (x - 1);
		Renderer.posY[queueTail] = (short) y;
		Renderer.flags[queueTail] = anchor;
		Renderer.color[queueTail] = outlineFlags;
		Renderer.priority[queueTail] = (short) (priority + 1);
		advanceQueue();
		Renderer.text[queueTail] = text;
		Renderer.kind[queueTail] = kind;
		Renderer.posX[queueTail] = (short) (x + 1);
		Renderer.posY[queueTail] = (short) (y + 1);
		Renderer.flags[queueTail] = anchor;
		Renderer.color[queueTail] = outlineFlags;
		Renderer.priority[queueTail] = (short) (priority + 2);
		advanceQueue();
		Renderer.text[queueTail] = text;
		Renderer.kind[queueTail] = kind;
		Renderer.posX[queueTail] = (short) (x - 1);
		Renderer.posY[queueTail] = (short) (y - 1);
		Renderer.flags[queueTail] = anchor;
		Renderer.color[queueTail] = outlineFlags;
		Renderer.priority[queueTail] = (short) (priority + 3);
		advanceQueue();
		Renderer.text[queueTail] = text;
		Renderer.kind[queueTail] = kind;
		Renderer.posX[queueTail] = (short) (x + 1);
		Renderer.posY[queueTail] = (short) (y - 1);
		Renderer.flags[queueTail] = anchor;
		Renderer.color[queueTail] = outlineFlags;
		Renderer.priority[queueTail] = (short) (priority + 4);
		advanceQueue();
		Renderer.text[queueTail] = text;
		Renderer.kind[queueTail] = kind;
		Renderer.posX[queueTail] = (short) (x - 1);
		Renderer.posY[queueTail] = (short) (y + 1);
		Renderer.flags[queueTail] = anchor;
		Renderer.color[queueTail] = outlineFlags;
		Renderer.priority[queueTail] = (short) (priority + 5);
		advanceQueue();
		Renderer.text[queueTail] = text;
		Renderer.kind[queueTail] = kind;
		Renderer.posX[queueTail] = (short) x;
		Renderer.posY[queueTail] = (short) y;
		Renderer.flags[queueTail] = anchor;
		Renderer.color[queueTail] = textFlags;
		Renderer.priority[queueTail] = (short) (priority + 6);
		advanceQueue();
	}

	/**
	 * Draws one source rectangle of an image at a world position. A negative palette takes the
	 * image from imageCache; otherwise loadFrame builds or fetches the recoloured copy, and any
	 * exception it throws leaves img null.
	 */
	public static void drawImageRegion(Graphics g, int imgIndex, int x, int y,
			int srcX, int srcY, int srcWidth, int srcHeight, int anchor,
			int transformType, int palette) {
		Image img = null;
		if (palette < 0)
			img = getImage(imgIndex < 0 ? -1 - imgIndex : imgIndex);
		else
			try {
				img = loadFrame((byte) (imgIndex < 0 ? -1 - imgIndex : imgIndex), (byte) palette);
			} catch (Exception ex) {
			}
		if (!isVisibleAt(x, y, srcWidth, srcHeight, anchor))
			return;
		// transformType maps to a Sprite transform; every value other than 1, 2 or 3 draws
		// untransformed.
		int transform = 0;
		switch (transformType) {
		case 1:
			transform = Sprite.TRANS_MIRROR;
			break;
		case 2:
			transform = Sprite.TRANS_MIRROR_ROT180;
			break;
		case 3:
			transform = Sprite.TRANS_ROT180;
			break;

		default:
			break;
		}
		// Empty regions, and regions starting left of or above the image, are skipped.
		if (srcWidth <= 0 || srcHeight <= 0 || srcX < 0 || srcY < 0)
			return;
		// The region is trimmed to the image: on an image 50 wide, srcX 40 with srcWidth 20
		// becomes width 10.
		if (srcX + srcWidth > img.getWidth()) {
			srcWidth = img.getWidth() - srcX;
		}
		if (srcY + srcHeight > img.getHeight()) {
			srcHeight = img.getHeight() - srcY;
		}
		// Subtracting the scroll offset turns world coordinates into screen coordinates.
		g.drawRegion(img, srcX, srcY, srcWidth, srcHeight, transform, x - GameCanvas.scrollX,
				y - GameCanvas.scrollY, anchor);
	}

	/**
	 * Returns the recoloured copy for an imageNames index. It reads the PNG bytes through the
	 * class resource loader, rewrites their palette with applyPalette and decodes the result once
	 * per frameCache slot.
	 */
	public static Image loadFrame(byte kind, byte palette) throws Exception {
		if (frameCache[kind][palette % 10] == null) {
			// The stream is read one byte at a time into memory because applyPalette needs the
			// whole file as a byte array.
			InputStream is = "".getClass().getResourceAsStream(
					"/images/" + imageNames[kind] + ".png");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int current;
			try {
				while ((current = is.read()) != -1)
					baos.write((byte) current);
			} finally {
				// finally closes the stream even when a read throws.
				is.close();
			}

			byte[] data = baos.toByteArray();
			applyPalette(data, palette);
			frameCache[kind][palette % 10] = Image.createImage(data, 0,
					data.length);
		}
		return frameCache[kind][palette % 10];
	}

	// Swaps the colours of the PNG's palette chunk from row palette / 10 to row palette % 10
	// of paletteMap and rewrites the chunk's CRC.
	private static void applyPalette(byte data[], int palette) {
		// Any exception, such as a row index past the last row of paletteMap, is swallowed,
		// leaving the bytes as far as the loop got.
		try {
			int index, pixel;
			// A PNG starts with an 8-byte signature and a 25-byte IHDR chunk, so offset 33 holds
			// the length of the next chunk; the code reads that chunk as the palette, whose RGB
			// entries start at 41, after the 4-byte type.
			index = 33;
			int length = ((data[index] & 0xff) << 24) | ((data[index + 1] & 0xff) << 16)
					| ((data[index + 2] & 0xff) << 8)
					| (data[index + 3] & 0xff);
			index += 8;
			int endIndex = index + length;
			// Each palette entry is three bytes: red, green, blue.
			for (int offset = index; offset < endIndex; offset += 3) {

				pixel = ((data[offset] & 0xff) << 16)
						| ((data[offset + 1] & 0xff) << 8)
						| (data[offset + 2] & 0xff);
				pixel &= 0xffffff;
				int newpixel = pixel;
				// An entry matching a colour in the source row takes the target row's colour in
				// the same column: with palette 14, an entry of 15872 (row 1, column 0) becomes
				// 6771468 (row 4, column 0). Entries in neither row are left alone.
				for (int j = 0; j < paletteMap[0].length; j++)
					if (pixel == paletteMap[palette / 10][j])
						newpixel = paletteMap[palette % 10][j];

				if (newpixel != pixel) {
					data[offset] = (byte) ((newpixel >> 16) & 0xff);
					data[offset + 1] = (byte) ((newpixel >> 8) & 0xff);
					data[offset + 2] = (byte) ((newpixel) & 0xff);
				}
			}

			// The chunk CRC covers the 4 type bytes and the data, starting at offset 37 and
			// running 4 + length bytes, and is stored big-endian right after the data.
			int crcPos = 41 + length;
			long crc = crc32(data, 37, crcPos - 37);
			data[crcPos] = (byte) ((crc >>> 24) & 0xff);
			data[crcPos + 1] = (byte) ((crc >>> 16) & 0xff);
			data[crcPos + 2] = (byte) ((crc >>> 8) & 0xff);
			data[crcPos + 3] = (byte) ((crc) & 0xff);
		} catch (Exception exception) {
		}
	}

	/**
	 * Inclusive overlap test for two boxes whose y values are bottom edges, since each y is first
	 * moved up by its height. Boxes that only touch count as overlapping, for example x 0 width 10
	 * against x 10.
	 */
	public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		y1 = y1 - h1;
		y2 = y2 - h2;
		return (x1) <= (x2 + w2) && (x2) <= (x1 + w1) && (y1) <= (y2 + h2)
				&& (y2) <= (y1 + h1);
	}

	/**
	 * Draws text at a world position shifted by the scroll offset, in the given colour when it is
	 * non-zero.
	 */
	public static void drawLabel(Graphics g, String str, int x, int y, int anchor, int color) {
		if (color != 0) {
			g.setColor(color);
			g.drawString(str, x - GameCanvas.scrollX, y - GameCanvas.scrollY, anchor);
		} else {

			// Two-tone style: the first pass is clipped to screen rows 0 to 19 in the lighter
			// colour and the second to rows 8 to 27 in the darker one, so text in that band is
			// light above row 8 and dark from row 8 down, and text outside rows 0 to 27 is clipped
			// away. The clip is then reset to the whole 240 by 320 screen, replacing any clip set
			// before the call.
			g.setClip(0, 0, 240, 20);
			g.setColor(255, 180, 21);// ff b4 15
			g.drawString(str, x - GameCanvas.scrollX, y - GameCanvas.scrollY, anchor);

			g.setClip(0, 8, 240, 20);
			g.setColor(217, 128, 0);// d9 80 00
			g.drawString(str, x - GameCanvas.scrollX, y - GameCanvas.scrollY, anchor);

			g.setClip(0, 0, 240, 320);
		}
	}

	/**
	 * Appends the slot just written to queue and moves queueTail on, wrapping to 0. queue holds
	 * QUEUE_CAPACITY entries, so queueSize must stay below that.
	 */
	private static void advanceQueue() {
		queue[queueSize++] = queueTail;
		if (++queueTail == QUEUE_CAPACITY)
			queueTail = 0;
	}

	/**
	 * Draws the entry in one slot, where index is a slot number taken from queue, not a position
	 * in it.
	 */
	public static void drawQueued(Graphics g, int index) {
		switch (kind[index]) {
		case TYPE_ROUND_RECT: {
			int y = posY[index];
			// Rectangles and arcs treat posY as the top only when the anchor is exactly TOP|LEFT
			// (20). Any other anchor makes posY the bottom, so posY 100 with height 30 puts the
			// top at 70. The x position is always the left edge.
			if (flags[index] != (Graphics.TOP | Graphics.LEFT)) {
				y = posY[index] - height[index];
			}
			g.setColor(color[index]);
			if (filled[index]) {
				g.fillRoundRect(posX[index] - GameCanvas.scrollX, y - GameCanvas.scrollY,
						width[index], height[index],
						arcWidth[index], arcHeight[index]);
			} else {
				g.drawRoundRect(posX[index] - GameCanvas.scrollX, y - GameCanvas.scrollY,
						width[index], height[index],
						arcWidth[index], arcHeight[index]);
			}
			break;
		}
		case TYPE_RECT: {
			int y = posY[index];
			if (flags[index] != (Graphics.TOP | Graphics.LEFT)) {
				y = posY[index] - height[index];
			}
			g.setColor(color[index]);
			if (filled[index]) {
				g.fillRect(posX[index] - GameCanvas.scrollX, y - GameCanvas.scrollY,
						width[index], height[index]);
			} else {
				g.drawRect(posX[index] - GameCanvas.scrollX, y - GameCanvas.scrollY,
						width[index], height[index]);
			}
			break;
		}
		case TYPE_ARC: {
			int y = posY[index];
			if (flags[index] != (Graphics.TOP | Graphics.LEFT)) {
				y = posY[index] - height[index];
			}
			g.setColor(color[index]);
			if (filled[index]) {
				g.fillArc(posX[index] - GameCanvas.scrollX, y - GameCanvas.scrollY,
						width[index], height[index],
						arcWidth[index], arcHeight[index]);
			} else {
				g.drawArc(posX[index] - GameCanvas.scrollX, y - GameCanvas.scrollY,
						width[index], height[index],
						arcWidth[index], arcHeight[index]);
			}
			break;
		}
		// Lines and triangles read width, height and the arc fields as further points, each
		// shifted by the scroll offset like the first.
		case TYPE_LINE:
			g.setColor(color[index]);
			g.drawLine(posX[index] - GameCanvas.scrollX, posY[index] - GameCanvas.scrollY,
					width[index] - GameCanvas.scrollX, height[index] - GameCanvas.scrollY);
			break;
		case TYPE_TEXT:
			drawLabel(g, text[index], posX[index], posY[index],
					flags[index], color[index]);
			break;
		// flags carries the Graphics anchor, anchor the transform code and color the palette code.
		case TYPE_IMAGE:
			drawImageRegion(g, imageIndex[index], posX[index], posY[index],
					srcX[index], srcY[index], srcWidth[index],
					srcHeight[index], flags[index], anchor[index],
					color[index]);
			break;
		case TYPE_TRIANGLE:
			g.setColor(color[index]);
			g.fillTriangle(posX[index] - GameCanvas.scrollX, posY[index] - GameCanvas.scrollY,
					width[index] - GameCanvas.scrollX, height[index] - GameCanvas.scrollY,
					arcWidth[index] - GameCanvas.scrollX, arcHeight[index] - GameCanvas.scrollY);
			break;
		}
	}

	/**
	 * Tests one bit of value; the shift keeps the sign, so for bitPos 15 it reports the sign bit.
	 */
	public static boolean isBitSet(short value, byte bitPos) {
		return ((value >> bitPos) & 1) == 1;
	}

	// Integer square root by Newton's method
	public static final int integerSqrt(int n) {
		if (n > 0) {
			// Works on n * 10000, so the root carries two extra decimal digits that are dropped at
			// the end. For example, n = 100 gives the root of 1000000, which is 1000, then 10. The
			// estimate starts at the larger of 10000 and n, never below the root, so it only falls.
			int scale = 100 * 100;
			long scaled = (long) n * scale;
			long estimate = Math.max(n, scale);
			do {
				long previous = estimate;
				// Newton step on the scaled value. The loop ends once the estimate stops falling,
				// and previous then holds the floor of the root: for n = 2 the root of 20000
				// settles at 141, which gives 1.
				estimate = (estimate + scaled / estimate) >> 1;
				if (estimate >= previous)
					return (int) (previous / 100);
			} while (true);
		}
		// Zero and negative input give 0.
		return 0;
	}

	/**
	 * Insertion sort of queue into descending priority. Entries with equal priority keep their
	 * enqueue order, since only a strictly higher priority moves an entry forward.
	 */
	public static void sortQueueByPriority() {
		for (int i = 1; i < queueSize; i++) {
			if (priority[queue[i]] > priority[queue[i - 1]]) {
				int j = queue[i];
				int k = i - 1;
				// Shifts earlier slots one place right until one of equal or higher priority is
				// found, then places the moved slot after it.
				do
					queue[k + 1] = queue[k--];
				while (k >= 0 && priority[j] > priority[queue[k]]);
				queue[k + 1] = j;
			}
		}
	}

}
