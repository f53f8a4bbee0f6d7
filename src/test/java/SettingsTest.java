/*
 * Exercises settings screen 300. Volume boxes set row 306 and light up to the chosen box. Cursor
 * boxes set row 302 and GameScreen2.cursorShown. The reset question clears progress and its
 * record, and settings persist across a fresh canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest
{
	@Test
	public void aVolumeBoxSetsTheVolumeAndLightsUpToIt() throws Exception
	{
		Phone.start();
		GameScreen menus = Phone.show(300);
		Phone.tap(1002);
		assertEquals(2, menus.getItemValue(300, 306));
		assertEquals(1, GameScreen2.musicSetting);
		LevelView view = menus.mapView;
		for (int i = 0; i < 5; i++)
		{
			// Boxes 0 to 2 share the head look, and boxes 3 and 4 keep the tail look.
			assertSame(i <= 2 ? view.headObjects[i].uv : view.tailObjects[i].uv, view.headCopies[i].uv);
		}
		menus.setValueAt(300, 305, (short) 0);
		GameScreen2.musicSetting = 0;
		Phone.frames(1);
		// With music set to 0, box 0 shows the tail look too after one frame.
		assertSame(view.tailObjects[0].uv, view.headCopies[0].uv);
	}

	@Test
	public void aCursorBoxSetsTheCursorRow() throws Exception
	{
		Phone.start();
		GameScreen menus = Phone.show(300);
		Phone.tap(1101);
		assertEquals(1, menus.getItemValue(300, 302));
		// As in loadAll, the cursor is shown only while row 302 is 0.
		assertFalse(GameScreen2.cursorShown);
		assertSame(menus.mapView.neckObjects[1].uv, menus.mapView.neckCopies[1].uv);
		Phone.tap(1100);
		assertTrue(GameScreen2.cursorShown);
	}

	@Test
	public void resetAsksThenClearsTheProgressAndReturnsToTheMainMenu() throws Exception
	{
		GameScreen2 game = Phone.start();
		game.highestCompleted = 3;
		SaveManager.saveAll();
		// "No" on the exit question leaves its item id as the choice of screen 600.
		Phone.show(200);
		Phone.tap(299);
		Phone.tap(602);
		GameScreen menus = Phone.show(300);
		Phone.tap(7);
		assertEquals(600, menus.screenId);
		Phone.press(53);
		// Fire on the question leads to 890, which zeroes highestCompleted and deletes the cfg
		// record. After 40 frames it returns to 200.
		assertEquals(890, menus.screenId);
		assertEquals(0, game.highestCompleted);
		assertNull(ResourceManager.readRecord(GameScreen2.profilePrefix + "cfg"));
		Phone.frames(40);
		assertEquals(200, menus.screenId);
	}

	@Test
	public void settingsSurviveAFreshStart() throws Exception
	{
		Phone.start();
		GameScreen menus = Phone.show(300);
		Phone.tap(1003);
		Phone.tap(1101);
		// Clears the values in memory only, so the restart must read 3 and 1 back from the record.
		menus.setValueAt(300, 306, (short) 0);
		menus.setValueAt(300, 302, (short) 0);
		Phone.restart();
		menus = GameScreen.instance;
		assertEquals(3, menus.getItemValue(300, 306));
		assertEquals(1, menus.getItemValue(300, 302));
		assertFalse(GameScreen2.cursorShown);
		Phone.show(300);
		// Puts the cursor box back to shown for the tests that follow.
		Phone.tap(1100);
	}
}
