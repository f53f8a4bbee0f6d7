/**
 * The main menu's ways back into play.
 */
final class Navigator
{
	/**
	 * Row 290, "continue", shown while a level left through the pause menu is kept
	 * (GameScreen2.levelKept): the caller has set the special mode, and this opens the pause
	 * menu over that level.
	 */
	static final void continueLevel()
	{
		// Screen 700 is the pause menu; it opens over the kept level only because the special mode
		// is already set.
		GameScreen.instance.showScreen(700);
	}

	/**
	 * Row 292, shown while some open level has not been won yet (GameScreen2.nextLevelOpen):
	 * leaves the menus and plays the first such level.
	 */
	static final void playNext()
	{
		GameScreen2 game = GameScreen.instance.gameState;
		// highestCompleted counts levels won, so as a level index it is the first one not won yet:
		// two won plays level 2.
		game.setLevel(game.highestCompleted);
	}
}
