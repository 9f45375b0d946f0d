/*
 * Renders lowercase text from per-size bitmap glyph strips, with three sizes (0, 1, 2) that have
 * their own strips and width tables. setText lowercases the text, maps each character to a glyph
 * index and sums the glyph widths. draw then copies each glyph out of its strip by clipping to the
 * glyph's cell. The six strip images are static and shared, loaded together on the first non-null
 * setText, so draw and charWidth depend on a setText call having come first. transliterate turns
 * some Latin letters into Cyrillic ones so they can use the main strip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//
// The class for displaying multi-lingual text.
//
public final class LocalizedText
{
	/**
	 * Extra pixels per size between neighbouring glyphs: draw adds them after each glyph, and
	 * setText and charWidth count them in widths.
	 */
	public final static int[]
		sizeOffsets = {
			0, 0, 0
		};

	/**
	 * Glyph strips for each size. The main images hold Cyrillic letters plus the Latin letters
	 * that have no Cyrillic look-alike. The Alt images hold digits, punctuation and space. In each
	 * offsets table, entry k is where glyph k starts in its strip, so its width is entry k+1 minus
	 * entry k. For example, the first size 0 Cyrillic glyph spans 0..8, which is 8 px.
	 */
	private static Image
		mainImage0, altImage0,
		mainImage1, altImage1,
		mainImage2, altImage2;

	/* cumulative glyph widths; a main strip's table covers its 32 Cyrillic letters, then its 15
	 * Latin ones (sizes 0 and 1 give these size 2's widths, size 0 two pixels wider, as its other
	 * glyphs are) */
	private final static int[]
		mainOffsets0 = {
			0, 8, 15, 22, 29, 39, 46, 57, 65, 74, 83, 91, 99, 110, 118, 126,
			134, 142, 150, 162, 171, 182, 190, 198, 206, 217,  228, 237, 250,
			258, 266, 278, 286, 294, 302, 310, 315, 321, 329, 337, 345, 353,
			361, 369, 377, 387, 395, 402
		},
		mainOffsets1 = {
			0, 6, 12, 18, 23, 31, 36, 45, 50, 56, 62, 68, 74, 82, 88, 94, 100,
			106, 111, 116, 122, 131, 137, 144, 150, 158, 167, 174, 183, 189,
			195, 204, 211, 217, 223, 229, 232, 236, 242, 248, 254, 260, 266,
			272, 278, 286, 292, 297
		},
		mainOffsets2 = {
			0, 6, 12, 18, 23, 31, 36, 45, 50, 56, 62, 68, 74, 82, 88, 94, 100,
			106, 111, 116, 122, 131, 137, 144, 150, 158, 167, 174, 183, 189,
			195, 204, 211, 217, 223, 229, 232, 236, 242, 248, 254, 260, 266,
			272, 278, 286, 292, 297
		},
		altOffsets0 = {
			0, 8, 14,  22,  30,  39,  48,  56,  65,  73,  81,  86,  91,  101,
			110, 120, 129, 132, 137, 143, 150, 158, 160, 167, 171, 180, 183,
			186, 193, 200, 207, 216, 222, 232, 238, 244, 249, 256,  264, 272,
			283, 293, 301, 309
		},
		altOffsets1 = {
			0, 6, 11, 16, 21, 27, 32, 38, 43, 49, 55, 58, 61, 64, 69, 72, 75,
			80, 85, 88, 101, 106, 111, 120, 128
		},
		altOffsets2 = {
			0, 6, 10, 16, 22, 28, 34, 40, 46, 52, 58, 60, 64, 70, 76, 82, 89,
			91, 95, 99, 106, 112, 114, 120, 122, 128, 130, 132, 136, 142, 146,
			152, 156, 162, 166, 171, 174, 179, 184, 193, 202, 207, 211, 219
		};

	/* current text */
	private String text;

	/* number of the glyph in the image */
	private int[] glyphIndices;

	/**
	 * Total pixel width found by setText; draw uses it for HCENTER and RIGHT anchors.
	 */
	private int width;

	/**
	 * Picks the strips and tables (0, 1 or 2); it stays 0 after the no-argument constructor until
	 * setText runs.
	 */
	public  int size;

	/*------------------------------------------------------------------------------*/

	public final static int lineHeight(int size)
	{
		// Same heights that draw uses as the glyph cell height: 13, 7 and 8 px.
		switch (size)
		{
			case 0:
				return 13;

			case 1:
				return 7;

			default:
				return 8;
		}
	}

	public final int getWidth()
	{
		return width;
	}

	public final String toString()
	{
		return text;
	}

	public LocalizedText()
	{
	}

	/**
	 * Uses size 1 by default.
	 */
	public LocalizedText(String text)
	{
		setText(text, 1);
	}

	public LocalizedText(String text, int size)
	{
		setText(text, size);
	}

	public final void setText(String text, int size)
	{
		// Clears first, so a null text leaves the object empty and draw does nothing; width and
		// size keep their old values.
		clear();

		if (text == null)
			return;

		this.size = size;
		// Lowercased because the lookup strings hold only lowercase letters.
		this.text = text.toLowerCase();

		// Only mainImage1 is checked, because all six strips are loaded together in this block.
		if (mainImage1 == null)
		{
			mainImage0 = MainCanvas.loadImage(15262, 598, 0);
			mainImage1 = MainCanvas.loadImage(14899, 363, 0);
			mainImage2 = MainCanvas.loadImage(15860, 430, 0);
			altImage0 = MainCanvas.loadImage(16956, 512, 0);
			altImage1 = MainCanvas.loadImage(16290, 278, 0);
			altImage2 = MainCanvas.loadImage(16568, 388, 0);
		}

		glyphIndices = new int[this.text.length()];
		int i = 0;
		int[] altOffsets, mainOffsets;
		altOffsets = mainOffsets = null;
		int spacing = 0;

		// Starts at minus one spacing, because the loop adds one spacing per glyph, so n glyphs
		// get n-1 gaps.
		width = -sizeOffsets[size];

		switch (size)
		{
			case 0:
				altOffsets = altOffsets0;
				mainOffsets = mainOffsets0;
				break;
			case 1:
				altOffsets = altOffsets1;
				mainOffsets = mainOffsets1;
				break;
			case 2:
				altOffsets = altOffsets2;
				mainOffsets = mainOffsets2;
				break;
			default:
				break;
		}

		spacing = sizeOffsets[size];

		for (i = 0; i < glyphIndices.length; i++)
		{
			width += spacing;
			char c = this.text.charAt(i);

			// An index into the main strip: the 32 Cyrillic letters first, then the Latin letters
			// in the order of the string.
			glyphIndices[i] = "\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044fdfgijlnqrsuvwyz".indexOf(c);
			if (glyphIndices[i] < 0)
			{
				if (size == 1)
				{
					// Size 1 has its own, shorter symbol set, matching altOffsets1.
					glyphIndices[i] = "0123456789.,!?:;-+'\u00a9()@ ".indexOf(c);
					if (glyphIndices[i] < 0)
					{
						// A character in neither set falls back to the last entry of the set, the
						// space.
						glyphIndices[i] = "0123456789.,!?:;-+'\u00a9()@ ".length() - 1;
					}

					// Worked example for size 1 and a Cyrillic letter followed by the digit 1,
					// with spacing s: -s, plus s+6 from mainOffsets1, plus s+5 from altOffsets1
					// (11-6), gives 11+s.
					width += altOffsets[glyphIndices[i] + 1] - altOffsets[glyphIndices[i]];

					// The high bit marks a glyph from the alt strip; draw tests it and masks it
					// off with 0x7fffffff to get the index.
					glyphIndices[i] |= 0x80000000;
				}
				else
				{
					glyphIndices[i] = "0123456789!\"#$%&'()*+,-./:;<=>?[\\]{|}~@\u00a9_ ".indexOf(c);
					if (glyphIndices[i] < 0)
					{
						glyphIndices[i] = "0123456789!\"#$%&'()*+,-./:;<=>?[\\]{|}~@\u00a9_ ".length() - 1;
					}

					width += altOffsets[glyphIndices[i] + 1] - altOffsets[glyphIndices[i]];

					glyphIndices[i] |= 0x80000000;
				}
			}
			else
				width += mainOffsets[glyphIndices[i] + 1] - mainOffsets[glyphIndices[i]];
		}
	}

	/**
	 * Swaps lowercase a, c, t, k, o, p, x, b, m, e and h for Cyrillic letters so they draw from
	 * the main strip. Other characters, uppercase included, pass through unchanged. Null gives an
	 * empty string.
	 */
	public static final String transliterate(String text)
	{
		String res = "";

		if (text == null)
			return res;

		for (int i = 0; i < text.length(); i++)
		{
			switch (text.charAt(i))
			{
				case 'a':
					res += '\u0430';
					break;
				case 'c':
					res += '\u0441';
					break;
				case 't':
					res += '\u0442';
					break;
				case 'k':
					res += '\u043a';
					break;
				case 'o':
					res += '\u043e';
					break;
				case 'p':
					res += '\u0440';
					break;
				case 'x':
					res += '\u0445';
					break;
				case 'b':
					res += '\u0432';
					break;
				case 'm':
					res += '\u043c';
					break;
				case 'e':
					res += '\u0435';
					break;
				case 'h':
					res += '\u043d';
					break;

				default:
					res += text.charAt(i);
					break;
			}
		}

		return res;
	}

	public final void clear()
	{
		text = null;
		glyphIndices = null;
	}

	/**
	 * Anchors: BOTTOM lifts the text by the line height, HCENTER shifts it left by half its width
	 * and RIGHT by its whole width. Without these flags the point is the top-left.
	 */
	public final void draw(Graphics g, int x, int y, int anchor)
	{
		if (text == null)
			return;

		// Saves the caller's clip so it can be rebuilt for each glyph and restored at the end.
		final int CLIP_X = g.getClipX();
		final int CLIP_Y = g.getClipY();
		final int CLIP_WIDTH = g.getClipWidth();
		final int CLIP_HEIGHT = g.getClipHeight();

		// Limits all drawing to the 176x204 area, on top of the caller's clip, which the end of
		// draw restores.
		g.clipRect(0, 0, 176, 204);

		int drawX = x;
		int drawY = y;
		int height, i;
		height = i = 0;

		switch (size)
		{
			case 0:
				height = 13;
				break;
			case 1:
				height = 7;
				break;
			case 2:
				height = 8;
				break;
			default:
				break;
		}

		int offset = sizeOffsets[size];

		if ((anchor & Graphics.BOTTOM) != 0)
			drawY -= height;

		if ((anchor & Graphics.HCENTER) != 0)
			drawX -= width >> 1;
		else if ((anchor & Graphics.RIGHT) != 0)
			drawX -= width;

		int[] altOffsets, mainOffsets;
		altOffsets = mainOffsets = null;

		switch(size)
		{
			case 0:
				altOffsets = altOffsets0;
				mainOffsets = mainOffsets0;
				break;
			case 1:
				altOffsets = altOffsets1;
				mainOffsets = mainOffsets1;
				break;
			case 2:
				altOffsets = altOffsets2;
				mainOffsets = mainOffsets2;
				break;
			default:
				break;
		}

		int glyphSize;
		int glyphStart;

		Image image = null;

		for (i = 0; i < glyphIndices.length; i++)
		{
			if ((glyphIndices[i] & 0x80000000) != 0)
			{
				switch (size)
				{
					case 0:
						image = altImage0;
						break;
					case 1:
						image = altImage1;
						break;
					case 2:
						image = altImage2;
						break;
					default:
						break;
				}

				glyphStart = altOffsets[glyphIndices[i] & 0x7fffffff];

				glyphSize = altOffsets[(glyphIndices[i] & 0x7fffffff) + 1] - glyphStart;
			}
			else
			{
				switch (size)
				{
					case 0:
						image = mainImage0;
						break;
					case 1:
						image = mainImage1;
						break;
					case 2:
						image = mainImage2;
						break;
					default:
						break;
				}

				glyphStart = mainOffsets[glyphIndices[i]];

				glyphSize = mainOffsets[glyphIndices[i] + 1] - glyphStart;
			}

			// For each glyph the clip is the caller's clip, cut down to the glyph's cell and then
			// to the 176x204 area. The whole strip is drawn shifted left by glyphStart, so only
			// the glyph shows. For example, a glyph at 15..22 drawn at x 40 puts the strip at x
			// 25, and the clip 40..47 shows its columns 15..22.
			g.setClip(CLIP_X, CLIP_Y, CLIP_WIDTH, CLIP_HEIGHT);
			g.clipRect(drawX, drawY, glyphSize, height);
			g.clipRect(0, 0, 176, 204);
			g.drawImage(image, drawX - glyphStart, drawY, Graphics.LEFT | Graphics.TOP);

			// Moves past the glyph and the size's spacing, the same amounts that setText summed
			// into width.
			drawX += glyphSize + offset;
		}

		g.setClip(CLIP_X, CLIP_Y, CLIP_WIDTH, CLIP_HEIGHT);
	}

	/**
	 * Width of one character with one spacing added, looked up as setText does; for example, a
	 * Cyrillic first letter in size 2 gives 6 plus spacing. It reads only the static tables, so it
	 * needs no loaded images.
	 */
	public static final int charWidth(char c, int size)
	{
		int[] altOffsets, mainOffsets;
		altOffsets = mainOffsets = null;

		switch(size)
		{
			case 0:
				altOffsets = altOffsets0;
				mainOffsets = mainOffsets0;
				break;
			case 1:
				altOffsets = altOffsets1;
				mainOffsets = mainOffsets1;
				break;
			case 2:
				altOffsets = altOffsets2;
				mainOffsets = mainOffsets2;
				break;
			default:
				break;
		}

		int index = "\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044fdfgijlnqrsuvwyz".indexOf(c);
		if (index < 0)
		{
			if (size == 1)
			{
				index = "0123456789.,!?:;-+'\u00a9()@ ".indexOf(c);
				if (index < 0)
				{
					index = "0123456789.,!?:;-+'\u00a9()@ ".length() - 1;
					index += sizeOffsets[size];
				}

				return altOffsets[index + 1] - altOffsets[index] + sizeOffsets[size];
			}
			else
			{
				index = "0123456789!\"#$%&'()*+,-./:;<=>?[\\]{|}~@\u00a9_ ".indexOf(c);
				if (index < 0)
				{
					index = "0123456789!\"#$%&'()*+,-./:;<=>?[\\]{|}~@\u00a9_ ".length() - 1;
					index += sizeOffsets[size];
				}

				return altOffsets[index + 1] - altOffsets[index] + sizeOffsets[size];
			}
		}
		else
			return mainOffsets[index + 1] - mainOffsets[index] + sizeOffsets[size];
	}
}
