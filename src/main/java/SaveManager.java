/**
 * Settings and progress in the record GameScreen2.profilePrefix + "cfg": the music, volume and
 * cursor settings (rows 305, 306, 302), the number of levels won and each level's best score.
 */
final class SaveManager
{
	static final void saveAll()
	{
		GameScreen screen = GameScreen.instance;
		// Sixteen bytes for the three settings and the levels won, then 4 bytes for each of 64
		// best scores: 272 bytes.
		byte[] data = new byte[16 + 4 * 64];
		ResourceManager.writeInt(screen.getItemValue(300, 305), data, 0);
		ResourceManager.writeInt(screen.getItemValue(300, 306), data, 4);
		ResourceManager.writeInt(screen.getItemValue(300, 302), data, 8);
		ResourceManager.writeInt(screen.gameState.highestCompleted, data, 12);
		for (int i = 0; i < 64; i++)
		{
			// Only the scores of levelScores[0] are written, and only its first 64 levels.
			ResourceManager.writeInt(GameScreen2.levelScores[0][i], data, 16 + 4 * i);
		}
		ResourceManager.saveRecord(GameScreen2.profilePrefix + "cfg", data);
	}

	/**
	 * Reads the record back at start-up, when there is one.
	 */
	static final void loadAll(GameScreen2 game)
	{
		byte[] data = ResourceManager.readRecord(GameScreen2.profilePrefix + "cfg");
		if (data == null)
		{
			// With no record yet, the defaults already in place stay.
			return;
		}
		GameScreen screen = GameScreen.instance;
		// Settings are stored as ints, but the menu keeps shorts; the cast keeps the low 16 bits.
		screen.setValueAt(300, 305, (short) ResourceManager.readInt(data, 0));
		screen.setValueAt(300, 306, (short) ResourceManager.readInt(data, 4));
		screen.setValueAt(300, 302, (short) ResourceManager.readInt(data, 8));
		game.highestCompleted = ResourceManager.readInt(data, 12);
		for (int i = 0; i < 64; i++)
		{
			GameScreen2.levelScores[0][i] = ResourceManager.readInt(data, 16 + 4 * i);
		}
		// The live flags are set from the menu values just loaded; the cursor shows while row 302
		// is 0.
		GameScreen2.musicSetting = screen.getItemValue(300, 305);
		GameScreen2.cursorShown = screen.getItemValue(300, 302) == 0;
		GameScreen2.recordCounts[0] = game.highestCompleted;
	}
}
