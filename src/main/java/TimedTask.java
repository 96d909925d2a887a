import java.util.TimerTask;

public final class TimedTask extends TimerTask 
{
	private final int delay;
	private final int idx;
	private final int action;

	public TimedTask( int delay , int idx , int action )
	{
		this.delay = delay;
		this.idx = idx;
		this.action = action;
	}

	// Melder niveauets start og starter derefter niveauet
	public final void run()
	{
		// Throwable is caught so the level still starts when runTimed fails.
		try
		{
			ScreenHolder.runTimed( idx , action , delay );
		}
		catch( Throwable t )
		{
		}

		GameMidlet.beginLevel( );
	}
}
