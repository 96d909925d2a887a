/*
 * Queues one-shot tasks on one shared Timer with zero delay, so exit checks, quitting, level
 * starts and end-of-level actions run on the timer's thread.
 */
import java.util.Timer;

import javax.microedition.lcdui.Image;

public abstract class TaskScheduler 
{
	public static Timer timer = new  Timer();
	public static Image headerImage;
	
	public static void scheduleExitCheck() 
	{
		timer.schedule( new ExitCheckTask( ) , 0L );
	}
	
	public static void scheduleQuit( ) 
	{
		timer.schedule( new QuitTask( ) , 0L );
	}
	
	public static void scheduleLevelStart( int progress , int score , int level ) 
	{
		// The constructor takes the level first. The task itself starts at once.
		timer.schedule( new LevelStartTask( level , progress , score ) , 0L );
	}
	
	public static void scheduleDelayedAction( int action , int progress , int score , int level ) 
	{
		// DelayedAction's action picks win 0, lose 1 or new game 2.
		timer.schedule( new DelayedAction( progress , score , level , action ) , 0L );
	}
}
