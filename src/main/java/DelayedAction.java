import java.util.TimerTask;

public final class DelayedAction extends TimerTask 
{
	private final int action;
	private final int bankIndex;
	private final int pageIndex;
	private final int count;
	
	public DelayedAction( int bank , int page , int count , int action )
	{
		bankIndex = bank;
		pageIndex = page;
		this.count = count;
		this.action = action;
	}

	// Udfører opgaven og skifter derefter skærm ud fra action
	public final void run()
	{
		// Throwable is caught so the screen switch below still runs when runTimed fails, and the
		// Timer thread keeps going.
		try
		{
			ScreenHolder.runTimed( bankIndex , pageIndex , count );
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
				GameMidlet.showMenu( );
				break;
			}
		}
	}
}
