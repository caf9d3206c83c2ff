/*
 * Resets a GifDrawable's native decoding state while holding its info handle as a lock, and calls
 * start() on it only when reset returns true.
 */
package app.gif;

import pl.droidsonroids.gif.GifInfoHandle;

public class GifResetTask extends GifFrameTask {
    // Drawable that is restarted once its animation has been reset
    public final GifDrawable drawable;

    /**
     * The first drawable is the one that gets reset and restarted; the second is only handed to
     * the base task.
     */
    public GifResetTask(GifDrawable gifDrawable, GifDrawable gifDrawable2) {
        super(gifDrawable2);
        this.drawable = gifDrawable;
    }

    @Override
    public void runTask() {
        GifInfoHandle gifInfoHandle = this.drawable.infoHandle;
        boolean wasReset;
        synchronized (gifInfoHandle) {
            wasReset = GifInfoHandle.reset(gifInfoHandle.gifInfoPtr);
        }
        if (wasReset) {
            this.drawable.start();
        }
    }
}
