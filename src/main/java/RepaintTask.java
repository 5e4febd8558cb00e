/*
 * Timer task that asks the GameCanvas to repaint on each run.
 */
import java.util.TimerTask;

public final class RepaintTask extends TimerTask {

    private GameCanvas canvas;

    public RepaintTask(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        this.canvas.repaint();
    }
}
