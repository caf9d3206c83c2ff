package app.gif;

/**
 * A piece of work on a GIF drawable, run by its scheduler.
 */
public abstract class GifFrameTask implements Runnable {
    public final GifDrawable gifDrawable;

    public GifFrameTask(GifDrawable gifDrawable) {
        this.gifDrawable = gifDrawable;
    }

    @Override
    public final void run() {
        runTask();
    }

    public abstract void runTask();
}
