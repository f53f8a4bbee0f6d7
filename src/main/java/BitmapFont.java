/*
 * Draws text one glyph at a time with the platform's small plain system font, adding charSpacing
 * pixels after each glyph and an optional one-pixel drop shadow. drawString measures the string
 * with charWidth when an alignment is given, shifts the start point, then advances x by what
 * drawChar returns for each character. Measuring and drawing share lineHeight, leading and
 * charSpacing, so stringWidth matches the span drawString covers. create loads the font again
 * after setting the colour code, because the constructor loads it before that code exists.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BitmapFont
{
	int lineHeight;
	int shadowColor;
	private Font font;
	int textColor;
	int charSpacing;
	int leading;
	private String colorCode = "";
	int baseOffset;
	int shadowStyle;

	public BitmapFont()
	{
		charSpacing = 1;
		leading = 1;
		textColor = 2708892;
		shadowColor = -1;
		if (font == null)
		{
			loadFont();
		}
		// lineHeight leaves out leading; getLineHeight adds it back for the spacing between lines.
		lineHeight = font.getHeight() - leading;
		if (font == null)
		{
			loadFont();
		}
	}

	/**
	 * The menu font; its colour code comes from the text resource "cf".
	 */
	static BitmapFont create()
	{
		BitmapFont font = new BitmapFont();
		font.colorCode = ImageUtils.instance.readText("cf");
		// The constructor's loadFont ran with an empty colour code, so the textColor switch could
		// only apply on this second call.
		font.loadFont();
		return font;
	}

	public final int charWidth(char c)
	{
		// Line breaks take no width, both when measuring and when drawing.
		if (c == '\n' || c == '\r')
		{
			return 0;
		}
		return font.charWidth(c) + charSpacing;
	}

	private final void loadFont()
	{
		font = Font.getFont(0, 0, 8);
		if (colorCode.length() > 0 && colorCode.charAt(0) == '2')
		{
			textColor = 16777215;
		}
	}

	public final int drawChar(Graphics graphics, char c, int x, int y)
	{
		try
		{
			graphics.setFont(font);
			int color = graphics.getColor();
			// Turns y into the glyph's top edge for the top-left anchor; drawString passes y +
			// lineHeight, so glyphs start leading pixels above its y.
			int baseY = y - font.getHeight();
			// A negative shadowColor or shadow style 0 turns the shadow off; the shadow is drawn
			// one pixel right and down.
			if (shadowColor >= 0 && shadowStyle != 0)
			{
				graphics.setColor(shadowColor);
				graphics.drawChar(c, x + 1, baseY + 1, 20);
			}
			graphics.setColor(this.textColor);
			graphics.drawChar(c, x, baseY, 20);
			graphics.setColor(color);
		}
		catch (Exception e1)
		{
		}
		return charWidth(c);
	}

	public final int drawChar(Graphics graphics, char c, int x, int y, int align)
	{
		drawString(graphics, String.valueOf(c), x, y, align);
		return charWidth(c);
	}

	public final void drawString(Graphics graphics, String s, int start, int len, int x, int y, int align)
	{
		drawString(graphics, s.substring(start, start + len), x, y, align);
	}

	public final void drawString(Graphics graphics, String s, int x, int y, int align)
	{
		int length = s.length();
		int curX = x;
		int curY = y + lineHeight;
		// Flags 0 and 20 keep the start point; otherwise bits 0x20 and 2 lift it by a full or half
		// line span, and bits 8 and 1 pull it left by the full or half string width. Example: two
		// glyphs of font width 5 with spacing 1 measure 12, so bit 8 moves x left by 12 and bit 1
		// by 6.
		if (align != 0 && align != 20)
		{
			int[] offset = new int[2];
			int lineSpan = lineHeight + leading;
			int width = 0;
			for (int k = 0; k < length; k++)
			{
				width += charWidth(s.charAt(k));
			}
			if ((align & 0x20) > 0)
			{
				offset[1] -= lineSpan;
			}
			if ((align & 2) > 0)
			{
				offset[1] -= lineSpan >> 1;
			}
			if ((align & 8) > 0)
			{
				offset[0] -= width;
			}
			if ((align & 1) > 0)
			{
				offset[0] -= width >> 1;
			}
			curX += offset[0];
			curY += offset[1];
		}
		for (int k = 0; k < length; k++)
		{
			curX += drawChar(graphics, s.charAt(k), curX, curY);
		}
	}

	public final int getLineHeight()
	{
		return leading + lineHeight;
	}

	public final int getHeight()
	{
		return lineHeight;
	}

	public final int stringWidth(String s)
	{
		return stringWidth(s, 0, s.length());
	}

	public final int stringWidth(String s, int start, int len)
	{
		int width = 0;
		int length = start + len;
		for (int k = start; k < length; k++)
		{
			width += charWidth(s.charAt(k));
		}
		return width;
	}
}
