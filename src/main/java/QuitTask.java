/*
 * Shuts the game down from a timer thread by destroying the MIDlet, then reporting it destroyed.
 */
import java.util.TimerTask;

public final class QuitTask extends TimerTask
{
	// Afslutter MIDlet'en
	public final void run()
	{
		// Any Throwable is swallowed; a failing destroyApp skips notifyDestroyed.
		try
		{
			GameMidlet.instance.destroyApp( false );
			GameMidlet.instance.notifyDestroyed( );
		}
		catch( Throwable t )
		{
		}
	}
}
