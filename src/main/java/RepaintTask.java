import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

public final class RepaintTask extends TimerTask
{
	public final void run()
	{
		// Errors are caught so a failed repaint does not end the Timer thread.
		try
		{
			Canvas object = (Canvas) ScreenHolder.getCanvas( );
			object.repaint( );
		}
		catch( Exception exception )
		{
		}
	}

}
