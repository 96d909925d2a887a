import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Stand-in for the screen part of the game portal SDK the game shipped with (an ad and promotion
 * service, not rebuilt): it reports the game's progress by printing it.
 */
public final class ScreenHolder {
    public static void runTimed(int progress, int score, int level) {
        System.out.println("Portal: progress " + progress + "%, score " + score + ", level " + level);
        TaskScheduler.timer.schedule(new RepaintTask(), 0L);
    }

    public static Displayable getCanvas() {
        return Display.getDisplay(Core.midlet).getCurrent();
    }
}
