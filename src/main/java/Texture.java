/*
 * Holds image data for the rasteriser in one of two forms: a full ARGB pixel array copied from an
 * Image, or, after load, a colour table in framePixels plus data in alphaData read from a 'ptex'
 * resource and its '_d' companion. Each loading path sets bits from the width, fracShift as 16
 * minus bits, and spanLimit as width*(width-1). clearKey then makes chosen colours fully
 * transparent in whichever array is in use.
 */
import javax.microedition.lcdui.Image;

public final class Texture
{
	int spanLimit;
	int cursor;
	int height;
	int frameCount;
	int[] pixels;
	byte[] alphaData;
	int[] framePixels;
	int mode;
	int width;
	int fracShift;
	int bits;

	public Texture(Image image)
	{
		pixels = null;
		width = 0;
		height = 0;
		try
		{
			width = image.getWidth();
			height = image.getHeight();
			bits = Rasterizer.indexOfPowerOfTwo(width);
			spanLimit = width * (width - 1);
			fracShift = 16 - bits;
			pixels = new int[width * height];
			image.getRGB(pixels, 0, width, 0, 0, width, height);
		}
		catch (Exception e)
		{
		}
	}

	public Texture(String name)
	{
		pixels = null;
		width = 0;
		height = 0;
		mode = 0;
		try
		{
			Image image = GameScreen2.loadImage(name);
			width = image.getWidth();
			bits = Rasterizer.indexOfPowerOfTwo(width);
			height = image.getHeight();
			pixels = new int[width * height];
			image.getRGB(pixels, 0, width, 0, 0, width, height);
			spanLimit = width * (width - 1);
			fracShift = 16 - bits;
			System.out.println(new StringBuffer().append("name= ").append(name).append("  W= ")
					.append(width).append("  H= ").append(height).toString());
		}
		catch (Exception ex)
		{
		}
	}

	public Texture()
	{
		mode = 0;
		width = 0;
		height = 0;
		bits = -1;
		frameCount = 0;
	}

	final boolean load(String name)
	{
		byte[] bs;
		if ((bs = ResourceManager.instance.loadBytes(name)) == null)
		{
			return false;
		}
		int pos = 0;
		// header bytes 'p', 't', 'e', 'x'
		pos++;
		if (bs[0] == 112)
		{
			pos++;
			if (bs[1] == 116)
			{
				pos++;
				if (bs[2] == 101)
				{
					pos++;
					if (bs[3] == 120)
					{
						pos++;
						// Read as a signed byte: a palette holds at most 127 entries (its indices are
						// signed bytes), and a larger count fails the load.
						frameCount = bs[4];
						if (frameCount < 0)
						{
							return false;
						}
						pos++;
						int widthLo = bs[5] & 0xff;
						pos++;
						// Width and height are 16-bit little-endian, so bytes 0x40, 0x00 give 64;
						// the colour table starts at offset 9, four bytes per entry in alpha, red,
						// green, blue order.
						width = widthLo | (bs[6] & 0xff) << 8;
						pos++;
						int heightLo = bs[7] & 0xff;
						pos++;
						height = heightLo | (bs[8] & 0xff) << 8;
						framePixels = new int[frameCount];
						for (int k = 0; k < frameCount; k++)
						{
							int alpha = bs[pos++] & 0xff;
							int red = bs[pos++] & 0xff;
							int green = bs[pos++] & 0xff;
							int blue = bs[pos++] & 0xff;
							framePixels[k] = alpha << 24 | red << 16 | green << 8 | blue;
						}
						// Both resources go through loadBytes, so each name is read as a .png
						// file; a missing companion fails the load even after the table was
						// parsed.
						alphaData = ResourceManager.instance.loadBytes(new StringBuffer().append(name)
								.append("_d").toString());
						if (alphaData == null)
						{
							return false;
						}
						bits = Rasterizer.indexOfPowerOfTwo(width);
						// Example: width 64 gives spanLimit 64*63 = 4032.
						spanLimit = width * (width - 1);
						fracShift = 16 - bits;
						cursor = 0;
						return true;
					}
				}
			}
		}
		return false;
	}

	final void clearKey(boolean byAlpha, int key)
	{
		int[] buf = pixels;
		// With a colour table, the table is edited instead of the pixels.
		if (frameCount != 0)
		{
			buf = framePixels;
		}
		if (buf == null)
		{
			return;
		}
		if (byAlpha)
		{
			if (frameCount != 0)
			{
				for (int k = 0; k < cursor; k++)
				{
					if ((buf[k] & 0xffffff) == 0)
					{
						buf[k] = 0;
					}
				}
				return;
			}
			for (int k = 0; k < buf.length; k++)
			{
				if ((buf[k] >>> 24) == 0)
				{
					buf[k] = 0;
				}
			}
			return;
		}
		// Only the low 24 bits are compared, so alpha is ignored: pixel 0xFF123456 with key
		// 0x123456 becomes 0.
		if (frameCount != 0)
		{
			for (int k = 0; k < buf.length; k++)
			{
				if ((buf[k] & 0xffffff) == key)
				{
					buf[k] = 0;
				}
			}
			return;
		}
		for (int k = 0; k < buf.length; k++)
		{
			if ((buf[k] & 0xffffff) == key)
			{
				buf[k] = 0;
			}
		}
	}
}
