/*
 * Timer task asking the screen holder's canvas to repaint, dropping any exception.
 */
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

public final class RepaintTask extends TimerTask
{
	public final void run()
	{
		try
		{
			((Canvas) ScreenHolder.getCanvas( )).repaint( );
		}
		catch( Exception exception )
		{
		}
	}

}
