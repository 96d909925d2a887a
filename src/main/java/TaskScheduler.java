import java.util.Timer;

import javax.microedition.lcdui.Image;

public abstract class TaskScheduler 
{
	/**
	 * All tasks share one Timer thread, so they run one at a time in the order scheduled.
	 */
	public static Timer timer = new  Timer();
	public static Image image;
	
	public static void scheduleFrame() 
	{
		ExitCheckTask exitTask = new ExitCheckTask();
		timer.schedule( exitTask , (long)0 );
	}
	
	public static void scheduleAlert( ) 
	{
		AlertTask alert = new AlertTask( );
		timer.schedule( alert , 0L );
	}
	
	public static void scheduleTimedTask( int idx , int action , int delay ) 
	{
		TimedTask job = new TimedTask( delay , idx , action );
		// The constructor takes delay first. The task itself starts at once.
		timer.schedule( job , 0L );
	}
	
	public static void scheduleDelayedAction( int action , int bank , int page , int count ) 
	{
		DelayedAction job = new DelayedAction( bank , page , count , action );
		timer.schedule( job , 0L );
	}
}
