/*
 * Static helpers over bundled resources and the record store: loading resource bytes by name,
 * parsing '='-separated text tables, single-record save and load, little-endian int packing,
 * random numbers, and laying out wrapped text with inline images. Resource names get a leading
 * slash and a .png suffix, and their size is found by reading the stream once before the bytes are
 * read again. Each store holds one record, which saveRecord keeps and readRecord relies on.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class ResourceManager
{
	/**
	 * Filled by layoutWithImages with one name, one image and eight metric ints per loaded tag
	 * image, indexed by the number written into the tag.
	 */
	public static String[] tagNames;
	public static Image[] tagImages;
	public static int[] tagMetrics;
	private static Random random = new Random();
	public static ResourceManager instance;

	public static final void deleteStore(String name)
	{
		try
		{
			RecordStore.deleteRecordStore(name);
		}
		catch (Exception ex)
		{
		}
	}

	private static String toPngPath(String name)
	{
		return "/" + name + ".png";
	}

	private int resourceSize(String path)
	{
		int b = 0;
		// Starting at -1 leaves the final end-of-stream read uncounted; an empty resource yields
		// 0, which exists reports as absent.
		int size = -1;
		try
		{
			InputStream resourceAsStream;
			if ((resourceAsStream = getClass().getResourceAsStream(path)) == null)
			{
				return -1;
			}
			while (b != -1)
			{
				b = resourceAsStream.read();
				size++;
			}
			resourceAsStream.close();
		}
		catch (Exception e)
		{
			size = -1;
		}
		return size;
	}

	public static final int readInt(byte[] data, int offset)
	{
		// Little-endian: bytes 0x01, 0x02, 0x00, 0x00 give 513.
		return data[offset] & 0xff | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16
				| (data[offset + 3] & 0xff) << 24;
	}

	public static final void init()
	{
		instance = new ResourceManager();
	}

	public final boolean exists(String name)
	{
		if (resourceSize(name) > 0)
		{
			return true;
		}

		return false;
	}

	public final byte[] loadBytes(String name)
	{
		return loadResource(name, -1);
	}

	public static final byte[] readRecord(String name)
	{
		byte[] data = null;
		try
		{
			RecordStore store;
			// Opening with create set turns a missing store into an empty one, so it returns null
			// like any store without exactly one record.
			if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 1)
			{
				data = store.getRecord(1);
				store.closeRecordStore();
				return data;
			}
			store.closeRecordStore();
			return null;
		}
		catch (Exception e)
		{
			System.out.println(e.getMessage());
		}
		return data;
	}

	public static String lookupText(String key)
	{
		return ImageUtils.instance.readText(key);
	}

	public static String[][] parseTable(String key)
	{
		try
		{
			String text;
			// Rows end at '\n' and cells end at an '=' not directly followed by '\n'; text after a
			// row's last such '=' is not stored. This first pass only counts the rows and the
			// widest row so the arrays can be sized; for the text a=b= it finds one row of two
			// cells.
			char[] cs = new char[(text = ImageUtils.instance.readText(key)).length()];
			text.getChars(0, text.length(), cs, 0);
			int rowCount = 1;
			int maxCols = 1;
			int cellsInRow = 0;
			for (int k = 0; k < cs.length; k++)
			{
				try
				{
					if (cs[k] == '=')
					{
						if (k == cs.length - 1 || cs[k + 1] != '\n')
						{
							cellsInRow++;
						}
					}
				}
				catch (Exception e){}
				if (cs[k] == '\n')
				{
					if (maxCols < cellsInRow)
					{
						maxCols = cellsInRow;
					}
					cellsInRow = 0;
					rowCount++;
				}
			}
			if (maxCols < cellsInRow)
			{
				maxCols = cellsInRow;
			}
			int row = 0;
			int col = 0;
			int cellStart = 0;
			String[][] rows;
			(rows = new String[rowCount][])[0] = new String[maxCols];
			int[] rowLens = new int[rowCount];
			for (int k = 0; k < cs.length; k++)
			{
				try
				{
					if (cs[k] == '=')
					{
						if (k == cs.length - 1 || cs[k + 1] != '\n')
						{
							// Two '=' in a row leave the cell null; otherwise the cell text is
							// built one character at a time.
							if (k - cellStart != 0)
							{
								rows[row][col] = new String();
								for (int charIndex = cellStart; charIndex < k; charIndex++)
								{
									StringBuffer buffer = new StringBuffer();
									String[] cellRow = rows[row];
									cellRow[col] =  buffer.append(cellRow[col]).append(cs[charIndex]).toString();
								}
							}
							else
							{
								rows[row][col] = null;
							}
							cellStart = k + 1;
							col++;
						}
					}
				}
				catch (Exception e){}
				if (cs[k] == '\n')
				{
					rowLens[row] = col;
					row++;
					col = 0;
					rows[row] = new String[maxCols];
					cellStart = k + 1;
				}
			}
			rowLens[row] = col;
			row++;
			int validRows = 0;
			// Rows are kept up to the first one whose first cell is null, so a row starting with
			// an empty cell ends the table; each kept row is trimmed to its own cell count.
			for (int k = 0; k < row
					&& (rows[k] != null && (rows[k] == null || rows[k][0] != null)); k++)
			{
				validRows++;
			}
			int count = validRows;
			String[][] result = new String[count][];
			for (int k = 0; k < count; k++)
			{
				result[k] = new String[rowLens[k]];
				System.arraycopy(rows[k], 0, result[k], 0, rowLens[k]);
			}
			return result;
		}
		catch (Exception e)
		{
		}
		// Any failure, including a missing text, makes the whole table null.
		return null;
	}

	private byte[] loadResource(String name, int size)
	{
		String path = toPngPath(name);
		int length;
		// A missing or empty resource gives null before any byte is read.
		if ((length = resourceSize(path)) <= 0)
		{
			return null;
		}
		try
		{
			// If this platform canvas class exists, the bytes are read in a loop; otherwise the
			// lookup throws and a single read fills the buffer.
			Class.forName("com.nokia.mid.ui.FullCanvas");
			return readResourceBytes(path, length);
		}
		catch (Exception e)
		{
			byte[] data = new byte[length];
			try
			{
				InputStream resourceAsStream;
				(resourceAsStream = getClass().getResourceAsStream(path)).read(data);
				resourceAsStream.close();
			}
			catch (Exception e1)
			{
			}
			return data;
		}
	}

	private final byte[] readResourceBytes(String path, int length)
	{
		byte[] data = new byte[length];
		try
		{
			InputStream resourceAsStream;
			if ((resourceAsStream = getClass().getResourceAsStream(path)) == null)
			{
				return data;
			}
			DataInputStream stream = new DataInputStream(resourceAsStream);
			int offset = 0;
			int read;
			do
			{
				// read may return fewer bytes than asked, so it repeats until the buffer is full
				// or the stream ends; a missing stream leaves the array zeroed.
				read = stream.read(data, offset, data.length - offset);
				offset += read;
			} while (read != -1 && offset < data.length);
			stream.close();
		}
		catch (Exception e){}
		return data;
	}

	static final int randomInt(int bound)
	{
		// The remainder lies strictly between -bound and bound, so abs gives 0 to bound-1; for
		// example -7 % 5 is -2, giving 2. A zero bound throws ArithmeticException.
		return Math.abs(random.nextInt() % bound);
	}

	public static final void writeInt(int value, byte[] data, int offset)
	{
		data[offset] = (byte) (value & 0xff);
		data[offset + 1] = (byte) (value >> 8 & 0xff);
		data[offset + 2] = (byte) (value >> 16 & 0xff);
		data[offset + 3] = (byte) (value >>> 24);
	}

	public static final void saveRecord(String name, byte[] data)
	{
		RecordStore store = null;
		try
		{
			// A store that already holds its record is deleted and recreated, so the new data
			// becomes its only record, as readRecord requires.
			if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 1)
			{
				store.closeRecordStore();
				if (RecordStore.listRecordStores() != null)
				{
					RecordStore.deleteRecordStore(name);
				}
				store = RecordStore.openRecordStore(name, true);
			}
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			System.out.println(new StringBuffer().append("ERROR saving RMS: ").append(e.getMessage())
					.toString());
			// An open store could not be deleted by the next save.
			try
			{
				store.closeRecordStore();
			}
			catch (Exception ex)
			{
			}
		}
	}

	static final String[] getLines(String text, BitmapFont font, int width, boolean flag)
	{
		return ImageUtils.instance.wrapText(text, font, width, flag);
	}

	public static final String[] layoutWithImages(String text, BitmapFont font, int width, boolean flag)
	{
		String[] parts;
		// The first pass loads each tag's image once and counts loaded and failed tags. It adds
		// two blank lines for every 2*lineH of image height past the first lineH. Example: font
		// height 10 gives lineH 14, and a 40-pixel image adds 2 lines because y=14 counts and y=42
		// stops.
		int length = (parts = getLines(text, font, width, true)).length;
		Hashtable hashtable = new Hashtable();
		int failed = 0;
		int loaded = 0;
		int lineH = font.getHeight() + 4;
		for (int k = 0; k < parts.length; k++)
		{
			int openIdx = parts[k].indexOf("<", 0);
			int closeIdx = parts[k].indexOf(">", 0);
			if (openIdx >= 0 && closeIdx >= 0)
			{
				String key = parts[k].substring(openIdx + 1, closeIdx);
				Image image;
				if ((image = (Image) hashtable.get(key)) == null)
				{
					image = GameScreen2.loadImage(toPngPath(key));
				}
				if (image != null)
				{
					loaded++;
					hashtable.put(key, image);
					for (int y = lineH; y < image.getHeight(); y += lineH << 1)
					{
						length += 2;
					}
				}
				else
				{
					failed++;
				}
			}
		}
		if (loaded > 0)
		{
			tagMetrics = new int[loaded << 3];
			tagNames = new String[loaded];
			tagImages = new Image[loaded];
		}
		else
		{
			tagMetrics = null;
			tagNames = null;
			hashtable = null;
			tagImages = null;
		}
		int nameIndex = 0;
		// A tag line whose image failed is left out, hence length minus failed.
		String[] lines = new String[length - failed];
		int lineIndex = 0;
		int partIndex = 0;
		int imageIndex = 0;
		for (int k = 0; k < parts.length; k++)
		{
			int openIdx = parts[k].indexOf("<", 0);
			int closeIdx = parts[k].indexOf(">", 0);
			if (openIdx >= 0 && closeIdx >= 0)
			{
				String key = parts[k].substring(openIdx + 1, closeIdx);
				Image image;
				if (hashtable != null && (image = (Image) hashtable.get(key)) != null)
				{
					// Replace the tag's name with the index of its image
					parts[k] = new StringBuffer()
							.append(parts[k].substring(0, openIdx + 1)).append(imageIndex)
							.append(parts[k].substring(closeIdx, parts[k].length())).toString();
					tagImages[imageIndex] = image;
					tagNames[nameIndex++] = key;
					// Eight metrics per image: width, height, 0, 1, width, height, 0, 0.
					int metricBase = imageIndex << 3;
					imageIndex++;
					tagMetrics[metricBase] = image.getWidth();
					tagMetrics[metricBase + 1] = image.getHeight();
					tagMetrics[metricBase + 2] = 0;
					tagMetrics[metricBase + 3] = 1;
					tagMetrics[metricBase + 4] = image.getWidth();
					tagMetrics[metricBase + 5] = image.getHeight();
					tagMetrics[metricBase + 6] = 0;
					tagMetrics[metricBase + 7] = 0;
					int imageHeight = image.getHeight();
					int pad = 0;
					for (int y = lineH; y < imageHeight; y += lineH << 1)
					{
						pad += 2;
					}
					// Half the padding goes above the tag line and half below, which centres the
					// image on it.
					int half = pad >> 1;
					for (int h = 0; h < half; h++)
					{
						lines[lineIndex++] = "";
					}
					lines[lineIndex++] = parts[k];
					for (int h = 0; h < half; h++)
					{
						lines[lineIndex++] = "";
					}
				}
				partIndex++;
			}
			else
			{
				lines[lineIndex++] = parts[partIndex++];
			}
		}
		return lines;
	}
}
