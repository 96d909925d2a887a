/*
 * Checks Core.checkExit on a timer; a nonzero result stops sounds and destroys and notifies the
 * midlet. Otherwise it loads the header image and starts the game, swallowing any failure.
 */
import java.util.TimerTask;

public final class ExitCheckTask extends TimerTask {
    public final void run() {
        try {
            if (Core.checkExit(GameMidlet.instance) != 0) {
                GameMidlet.stopAllSounds();
                GameMidlet.instance.destroyApp(false);
                GameMidlet.instance.notifyDestroyed();
                return;
            }
            try {
                TaskScheduler.headerImage = Core.loadImage("bg.png", 327680);
            } catch (Exception ignored) {
            }
            GameMidlet.instance.initGame();
        } catch (Throwable ignored) {
        }
    }
}
