import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text resources, line wrapping and image helpers. Resources are read through
 * ResourceManager, so a resource "name" lies at /name.png whatever its content.
 */
final class ImageUtils
{
	static ImageUtils instance;

	static final void init()
	{
		instance = new ImageUtils();
	}

	static final void release()
	{
		instance = null;
	}

	/**
	 * The UTF-8 text of a resource, or null when it is missing.
	 */
	final String readText(String key)
	{
		byte[] data = ResourceManager.instance.loadBytes(key);
		if (data == null)
		{
			return null;
		}
		try
		{
			return new String(data, "UTF-8");
		}
		catch (Exception e)
		{
			// Where UTF-8 is not supported, the platform's default encoding is used.
			return new String(data);
		}
	}

	/**
	 * The length of a resource in bytes, -1 when it is missing.
	 */
	final int resourceLength(String name)
	{
		byte[] data = ResourceManager.instance.loadBytes(name);
		return data == null ? -1 : data.length;
	}

	/**
	 * Breaks text into lines no wider than width, at spaces where it can; with breakLines a
	 * newline also ends a line, otherwise it counts as a space.
	 */
	final String[] wrapText(String text, BitmapFont font, int width, boolean breakLines)
	{
		Vector lines = new Vector();
		int start = 0;
		int lastSpace = -1;
		int lineWidth = 0;
		for (int k = 0; k < text.length(); k++)
		{
			char c = text.charAt(k);
			if (c == '\n' && breakLines)
			{
				lines.addElement(text.substring(start, k));
				start = k + 1;
				lastSpace = -1;
				lineWidth = 0;
				continue;
			}
			if (c == ' ' || c == '\n')
			{
				lastSpace = k;
			}
			lineWidth += font.charWidth(c);
			// k > start keeps at least one character on every line, so a character wider than
			// width still moves the wrap forward.
			if (lineWidth > width && k > start)
			{
				// The break falls at the last space after start, or else at k, which then begins
				// the next line.
				int end = lastSpace > start ? lastSpace : k;
				lines.addElement(text.substring(start, end));
				// A space at the break is dropped.
				start = end == lastSpace ? end + 1 : end;
				lastSpace = -1;
				// The width restarts with the carried characters up to k. For example, "ab cd"
				// overflowing at 'd' emits "ab" and restarts at the width of "cd".
				lineWidth = font.stringWidth(text, start, k + 1 - start);
			}
		}
		// The remainder is always added, so empty text gives one empty line. With breakLines, a
		// trailing newline gives a final empty line.
		lines.addElement(text.substring(start));
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Draws text anchored at (x, y) with only the part inside the box (left, top, w, h) showing.
	 */
	static final void drawClippedText(Graphics g, BitmapFont font, String text, int left, int top, int w, int h,
			boolean unused, int x, int y, int anchor)
	{
		if (text == null)
		{
			return;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		// clipRect intersects the current clip, which is restored afterwards.
		g.clipRect(left, top, w, h);
		font.drawString(g, text, x, y, anchor);
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * The ARGB pixels of a region of img after a Sprite transform (0 for none).
	 */
	static final int[] getPixelsTransformed(Image img, int x, int y, int w, int h, int transform, boolean alpha)
	{
		// A 90-degree transform swaps width and height, so the sizes are read from the result.
		Image part = Image.createImage(img, x, y, w, h, transform);
		int pw = part.getWidth();
		int ph = part.getHeight();
		int[] pixels = new int[pw * ph];
		part.getRGB(pixels, 0, pw, 0, 0, pw, ph);
		if (!alpha)
		{
			for (int k = 0; k < pixels.length; k++)
			{
				// Without alpha every pixel is made opaque.
				pixels[k] |= 0xff000000;
			}
		}
		return pixels;
	}

	/**
	 * Sum of the differences of the red, green and blue parts; alpha is ignored.
	 */
	static final int colorDistance(int c1, int c2)
	{
		return Math.abs((c1 >> 16 & 0xff) - (c2 >> 16 & 0xff)) + Math.abs((c1 >> 8 & 0xff) - (c2 >> 8 & 0xff))
				+ Math.abs((c1 & 0xff) - (c2 & 0xff));
	}

	static final Image copyImage(Image img)
	{
		int[] pixels = getPixelsTransformed(img, 0, 0, img.getWidth(), img.getHeight(), 0, true);
		return Image.createRGBImage(pixels, img.getWidth(), img.getHeight(), true);
	}

	/**
	 * Scales a transformed region of img to dstW x dstH, nearest pixel; without alpha the result
	 * is opaque.
	 */
	static final Image scaleImageFull(Image img, int x, int y, int w, int h, int dstW, int dstH, int transform,
			boolean unused, boolean alpha)
	{
		Image part = Image.createImage(img, x, y, w, h, transform);
		int srcW = part.getWidth();
		int srcH = part.getHeight();
		int[] src = getPixelsTransformed(part, 0, 0, srcW, srcH, 0, alpha);
		int[] dst = new int[dstW * dstH];
		for (int j = 0; j < dstH; j++)
		{
			// Nearest source row. For example, a 10-row source scaled to 20 rows uses each row
			// twice.
			int row = j * srcH / dstH * srcW;
			for (int i = 0; i < dstW; i++)
			{
				dst[j * dstW + i] = src[row + i * srcW / dstW];
			}
		}
		return Image.createRGBImage(dst, dstW, dstH, alpha);
	}
}
