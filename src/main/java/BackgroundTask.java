/**
 * Runs a Game's activate() on a background thread, starting a thread only when no worker is alive;
 * busy clears once activate returns.
 */
public abstract class BackgroundTask extends Game implements Runnable {

    private Thread worker;
    private Game task;
    public boolean busy;

    public void run() {
        task.activate();
        busy = false;
    }

    public final void execute(Game task) {
        busy = true;
        this.task = task;
        if (worker == null || !worker.isAlive()) {
            worker = new Thread(this);
            worker.start();
        }
    }
}
