/*
 * Checks the menu rules kept in resources and screen state: how parseTable splits a table, how a
 * row linked to a settings value shows that value and changes it, and which rows screens 200 and
 * 300 show for a given game state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuRulesTest
{
	@Test
	public void tablesSplitCellsAtEqualsAndEndAtAnEmptyFirstCell() throws Exception
	{
		Phone.start();
		String[][] rows = ResourceManager.parseTable("table");
		// An '=' right before a bare newline ends no cell; an empty cell is null.
		assertArrayEquals(new String[][] { { "a", "b" }, { "c", null, "d" }, { "f" }, { "e" } }, rows);
	}

	@Test
	public void aLinkedRowShowsAndChangesTheRowItNames() throws Exception
	{
		GameScreen2 game = Phone.start();
		GameScreen menus = GameScreen.instance;
		menus.setValueAt(300, 305, (short) 1);
		// Row 305 is set to 1 before the level starts, so the pause screen's row 3 label is
		// strings[0][1].
		Phone.play(0);
		// lastScreenIds[8] holds the row that screen 700 opens on, and the back key (-7) then
		// opens that screen.
		menus.lastScreenIds[8] = 3;
		Phone.press(-7);
		assertEquals(700, menus.screenId);
		assertEquals(menus.strings[0][1], menus.itemLabels[3]);
		// Right and left step the music row through its two choices, wrapping both ways.
		Phone.press(54);
		assertEquals(0, menus.getItemValue(300, 305));
		Phone.press(54);
		assertEquals(1, menus.getItemValue(300, 305));
		// Left twice from 1 goes to 0 and then back to 1.
		Phone.press(52);
		Phone.press(52);
		assertEquals(1, menus.getItemValue(300, 305));
		assertEquals(menus.strings[0][1], menus.itemLabels[3]);
		Phone.leave(200);
	}

	@Test
	public void rowsShowOnlyWhenTheirStateAllows() throws Exception
	{
		GameScreen2 game = Phone.start();
		GameScreen2.levelKept = false;
		// With every level won and no kept level, both rows 1 and 2 of screen 200 are hidden.
		game.highestCompleted = game.levelCount;
		GameScreen menus = Phone.show(200);
		assertEquals(0, menus.visibilityMap[1][1]);
		assertEquals(0, menus.visibilityMap[1][2]);
		GameScreen2.levelKept = true;
		game.highestCompleted = 0;
		menus = Phone.show(200);
		assertEquals(1, menus.visibilityMap[1][1]);
		assertEquals(1, menus.visibilityMap[1][2]);
		GameScreen2.levelKept = false;
		// With no cfg record, entry 4 of screen 300's row 3 is hidden. Once saveAll writes the
		// record, it shows.
		ResourceManager.deleteStore(GameScreen2.profilePrefix + "cfg");
		assertEquals(0, Phone.show(300).visibilityMap[3][4]);
		SaveManager.saveAll();
		assertEquals(1, Phone.show(300).visibilityMap[3][4]);
	}
}
