/*
 * Checks that both rows of sound prompt 100 lead to screen 200, with rows 101 and 102 storing
 * music 1 and 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundPromptTest
{
	@Test
	public void yesTurnsTheMusicOnAndNoLeavesItOffBothForTheMainMenu() throws Exception
	{
		Phone.start();
		GameScreen menus = Phone.show(100);
		Phone.tap(101);
		assertEquals(200, menus.screenId);
		assertEquals(1, GameScreen2.musicSetting);
		assertEquals(1, menus.getItemValue(300, 305));
		// Reopens the prompt and checks the earlier menus object again.
		Phone.show(100);
		Phone.tap(102);
		assertEquals(200, menus.screenId);
		assertEquals(0, GameScreen2.musicSetting);
		assertEquals(0, menus.getItemValue(300, 305));
	}
}
