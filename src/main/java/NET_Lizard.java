/*
 * Ties the MIDlet lifecycle to one shared GameScreen2. The constructor creates the image helper
 * and the game once, and startApp starts the game only from the initial state. destroyApp saves,
 * releases resources and clears the game, while quit clears canSave first so its shutdown skips
 * the save.
 */
import javax.microedition.midlet.MIDlet;

public final class NET_Lizard extends MIDlet
{
	static NET_Lizard instance;
	private static int state = 0;
	static GameScreen2 game;
	
	private static boolean canSave = true;

	public NET_Lizard()
	{
		instance = this;
		if (ImageUtils.instance == null)
		{
			ImageUtils.init();
		}

		
		if (game == null)
		{
			game = new GameScreen2();
		}
	}

	public final void destroyApp(boolean unconditional)
	{
		if(canSave)
		{
			try
			{
				SaveManager.saveAll();
			}
			catch (Exception e){}
		}

		ImageUtils.release();
		try
		{
			game.gameThread = null;
		}
		catch (Exception ex){}
		game = null;
		state = 0;

		notifyDestroyed();
	}

	public final void pauseApp()
	{
		// State 2 keeps a later startApp from starting the game a second time.
		state = 2;
		
		notifyPaused();
	}

	public static void quit()
	{
		canSave = false;
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance=null;
	}

	public final void startApp()
	{
		if (state == 0)
		{
			game.start();
		}

		state = 1;
		canSave=true;
	}
}
