/*
 * Runs the game on a full-screen canvas: a thread started by startGameThread loops updating
 * GameMidlet, repainting and then waiting out the rest of an 83 ms tick. Updates, paint and key
 * presses all synchronize on the canvas, so they never overlap. Held keys are kept as bits in
 * keyMask. Hiding the screen sets paused, which parks the loop in wait until resumeGame or
 * stopGameThread notifies it.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable
{
	public static int keyMask;
	private static volatile boolean paused;
	private static volatile Thread gameThread;

	// Laver skærmen lysere
	public GameCanvas()
	{
		setFullScreenMode( true );
		DeviceControl.setLights( 0 , 100 );
	}

	public final synchronized void paint(Graphics g)
	{
		GameMidlet.paintMode( g );
	}

	public final synchronized void keyPressed( int code )
	{
		code = keyOf( code );

		// Soft keys go to handleSoftKey and never set bits in keyMask.
		if( code == -6 )
		{
			GameMidlet.handleSoftKey( 0 );
			return;
		}

		if( code == -7 )
		{
			GameMidlet.handleSoftKey( 1 );
			return;
		}

		keyMask |= keyToMask( code );
		GameMidlet.handleKeyPress( code );
	}

	private static final int keyOf( int code )
	{
		return code;
	}

	public final void keyReleased( int code )
	{
		keyMask &= ~keyToMask( code );
	}

	// Checker for tastens handling
	public static final int keyToMask( int code )
	{
		int action = GameMidlet.screen.getGameAction( code );

		if( action == Canvas.UP )
			return 1;
		if( action == Canvas.DOWN )
			return 2;
		if( action == Canvas.RIGHT )
			return 8;
		if( action == Canvas.LEFT )
			return 4;
		if( action == Canvas.FIRE )
			return 32;

		// Number keys not mapped to a game action give diagonals as two direction bits, e.g. key 1
		// gives 1|4 = 5 for up and left.
		if( code == Canvas.KEY_NUM1 )
			return 5;
		if( code == Canvas.KEY_NUM3 )
			return 9;
		if( code == Canvas.KEY_NUM7 )
			return 6;
		if( code == Canvas.KEY_NUM9 )
			return 10;

		return 0;
	}

	// Pause når skærmen skjules
	public final void hideNotify()
	{
		pauseGame( );
		GameMidlet.stopAllSounds( );
		// Cleared so no key stays held when the screen comes back.
		keyMask = 0;
		GameMidlet.pauseLevelPrompt( );
	}

	public final void showNotify()
	{
		resumeGame( );
		GameMidlet.resumeMusic( );
	}
	
	// Spillets løkke, omkring 12 billeder i sekundet
	public final void run()
	{
		long lastTime;
		Thread current = Thread.currentThread( );

		while( current == gameThread )
		{
			while( paused && current == gameThread )
			{
				try
				{
					synchronized( this )
					{
						// Checked again under the lock, so a resume or stop in between is not missed.
						if( paused && current == gameThread )
							wait( );
					}
				}
				catch( Exception e )
				{
				}
			}

			// Still paused here only when the thread was replaced, so the outer test ends the
			// loop.
			if( paused )
				continue;

			lastTime = System.currentTimeMillis( );

			// Opdaterer vigtig data
			synchronized( this )
			{
				GameMidlet.updateMode( );
			}

			// Stopped during the update, so the repaint is skipped.
			if( current != gameThread )
				break;

			repaint( );
			serviceRepaints( );

			long elapsed = System.currentTimeMillis( ) - lastTime;

			if( elapsed < 83L )  // Sæt hastighed af animationen
			{
				try
				{
					synchronized( this )
					{
						// E.g. a tick that took 30 ms waits 53 ms more; wait releases the lock,
						// and a notify ends it early.
						wait( 83L - elapsed );
					}
				}
				catch( Exception e )
				{
				}
			}
			else
				Thread.yield( );
		}
	}

	public final synchronized void startGameThread()
	{
		gameThread = new Thread( this );
		gameThread.start( );
	}

	public final synchronized void stopGameThread()
	{
		gameThread = null;
		notify( );
	}

	public static synchronized void pauseGame()
	{
		paused = true;
	}

	public final synchronized void resumeGame()
	{
		paused = false;
		notify( );
	}
}
