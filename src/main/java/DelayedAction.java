import java.util.TimerTask;

public final class DelayedAction extends TimerTask 
{
	private final int action;
	private final int progress;
	private final int score;
	private final int level;
	
	public DelayedAction( int progress , int score , int level , int action )
	{
		this.progress = progress;
		this.score = score;
		this.level = level;
		this.action = action;
	}

	// Udfører opgaven og skifter derefter skærm ud fra action
	public final void run()
	{
		// Throwable is caught so the screen switch below still runs when runTimed fails, and the
		// Timer thread keeps going.
		try
		{
			ScreenHolder.runTimed( progress , score , level );
		}
		catch( Throwable t )
		{
		}
	
		// Actions other than 0 to 2 do nothing. The switch holds the screen's lock, as
		// startLevel does, so no update or paint runs while the level's assets are released.
		synchronized( GameMidlet.screen )
		{
			switch( action )
			{
			case 0:
				GameMidlet.onWin( );
				break;
			case 1:
				GameMidlet.onLose( );
				break;
			case 2:
				GameMidlet.startNewGame( );
				break;
			}
		}
	}
}
