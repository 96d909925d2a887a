import java.util.TimerTask;

import javax.microedition.midlet.MIDlet;

public final class AlertTask extends TimerTask
{
	// Afslutter MIDlet'en
	public final void run()
	{
		// Everything is caught so that no throwable escapes into the Timer thread.
		try
		{
			GameMidlet.instance.destroyApp( false );
			((MIDlet) GameMidlet.instance).notifyDestroyed( );
		}
		catch( Throwable t )
		{
		}
	}
}
