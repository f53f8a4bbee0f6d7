/*
 * Checks the text screens: help 1100 picks its wording from the touch flag, credits 1200 scroll on
 * their own and faster while key 56 is held, and both screens return to 200.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextScreensTest
{
	/**
	 * Joins the lines with spaces so that a phrase broken across lines can still be found.
	 */
	private static String help(boolean touch) throws Exception
	{
		GameScreen2.touchScreen = touch;
		StringBuffer text = new StringBuffer();
		String[] lines = Phone.show(1100).textLines;
		for (int i = 0; i < lines.length; i++)
		{
			text.append(lines[i]).append(' ');
		}
		return text.toString();
	}

	@Test
	public void helpShowsTheTouchTextOnATouchPhone() throws Exception
	{
		Phone.start();
		boolean touch = GameScreen2.touchScreen;
		try
		{
			assertTrue(help(false).indexOf("2, 4, 6 and 8") > 0);
			assertTrue(help(true).indexOf("Tap a box") > 0);
		}
		finally
		{
			// Restores the flag so that later tests see the phone's own value.
			GameScreen2.touchScreen = touch;
		}
	}

	@Test
	public void creditsScrollByThemselvesAndKeysScrollFaster() throws Exception
	{
		Phone.start();
		GameScreen menus = Phone.show(1200);
		int before = menus.scrollPixels;
		Phone.frames(10);
		int alone = menus.scrollPixels - before;
		assertTrue(alone > 0);
		before = menus.scrollPixels;
		NET_Lizard.game.keyPressed(56);
		Phone.frames(10);
		NET_Lizard.game.keyReleased(56);
		// The held key must beat the unaided scroll over the same ten frames.
		assertTrue(menus.scrollPixels - before > alone);
	}

	@Test
	public void backReturnsFromATextScreen() throws Exception
	{
		Phone.start();
		GameScreen menus = Phone.show(1100);
		Phone.tap(5);
		assertEquals(200, menus.screenId);
		Phone.show(1200);
		Phone.press(-7);
		assertEquals(200, menus.screenId);
	}
}
