import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * The game's splash: its picture (/splash.png) shown for a moment, either as a phone alert with
 * the alert's sound, or silently on the game's canvas (GameScreen2.drawSplash) until its time
 * is up or a key or tap ends it.
 */
final class Splash
{
	static Image image;
	static int top;
	static int height;
	static int timeLeft;

	/**
	 * Prepares the splash over the band from top, height pixels high.
	 */
	static final void begin(int top, int height)
	{
		Splash.top = top;
		Splash.height = height;
		// Both ways of showing count down from 2500 ms: 50 frames of 50 ms.
		timeLeft = 2500;
		// The picture is loaded again on every begin.
		image = GameScreen2.loadImage("/splash.png");
	}

	/**
	 * Shows the splash as an alert with its sound, then next (null: the game's canvas).
	 */
	static final void showDisplay(Displayable next)
	{
		// State 0 keeps the canvas from drawing the splash while the alert shows it.
		GameScreen2.splashState = 0;
		Alert alert = new Alert(null, null, image, AlertType.INFO);
		alert.setTimeout(timeLeft);
		// When the timeout runs out, the display moves on to next, or to the game's canvas when
		// next is null.
		Display.getDisplay(NET_Lizard.instance).setCurrent(alert, next != null ? next : NET_Lizard.game);
	}

	/**
	 * Shows the splash silently on the canvas, with picture in place of its own when given.
	 */
	static final void showImage(Image picture)
	{
		if (picture != null)
		{
			image = picture;
		}
		// State 1 has the canvas draw the splash until the time is up or a key or tap sets it back
		// to 0.
		GameScreen2.splashState = 1;
	}
}
