import java.util.TimerTask;

public final class LevelStartTask extends TimerTask 
{
	private final int level;
	private final int progress;
	private final int score;

	public LevelStartTask( int level , int progress , int score )
	{
		this.level = level;
		this.progress = progress;
		this.score = score;
	}

	// Melder niveauets start og starter derefter niveauet
	public final void run()
	{
		// Throwable is caught so the level still starts when runTimed fails.
		try
		{
			ScreenHolder.runTimed( progress , score , level );
		}
		catch( Throwable t )
		{
		}

		GameMidlet.beginLevel( );
	}
}
