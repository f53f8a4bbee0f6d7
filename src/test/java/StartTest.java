import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest
{
	@Test
	public void theMidletsStartShowsTheSoundPromptWithItsRows() throws Exception
	{
		Phone.start();
		assertEquals(100, Phone.startScreen);
		assertNotNull(ResourceManager.instance);
		// The screen id comes first, then the ids of its two rows, yes and no.
		assertArrayEquals(new short[] { 100, 101, 102 }, Phone.startRows);
		// The layout's item bodies carry the rows' ids, the last row lowest.
		assertArrayEquals(new int[] { 102, 101 }, Phone.startItemBodies);
	}
}
