/*
 * Renders the next frame of a GifDrawable into the drawable's buffer bitmap and, while the
 * drawable is visible, running and not paused, schedules itself again after that frame's delay,
 * which keeps the animation going. Each native call is made while holding the drawable's info
 * handle as a lock. A negative delay ends playback: nextFrameTime and isRunning are cleared. When
 * listeners are registered and the frame just drawn is the last one, a message whose what value is
 * a loop number is sent to the drawable's handler for the next frame time.
 */
package app.gif;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

import pl.droidsonroids.gif.GifInfoHandle;

public class GifRenderTask extends GifFrameTask {
    @Override
    public void runTask() {
        GifInfoHandle gifInfoHandle = this.gifDrawable.infoHandle;
        Bitmap bitmap = this.gifDrawable.buffer;
        long delay;
        synchronized (gifInfoHandle) {
            // renderFrame draws into the bitmap and returns the wait in milliseconds before the
            // next frame; a negative result is handled as the end of the animation in the else
            // branch below.
            delay = GifInfoHandle.renderFrame(gifInfoHandle.gifInfoPtr, bitmap);
        }
        if (delay >= 0) {
            this.gifDrawable.nextFrameTime = SystemClock.uptimeMillis() + delay;
            if (this.gifDrawable.isVisible() && this.gifDrawable.isRunning) {
                if (!gifDrawable.paused) {
                    // Removing this task before scheduling it again stops the scheduler from
                    // holding two queued copies; scheduledTask keeps the new handle.
                    gifDrawable.scheduler.remove(this);
                    gifDrawable.scheduledTask = gifDrawable.scheduler.schedule(this, delay, TimeUnit.MILLISECONDS);
                }
            }
            if (!this.gifDrawable.listeners.isEmpty()) {
                GifInfoHandle frameHandle = this.gifDrawable.infoHandle;
                int frameIndex;
                synchronized (frameHandle) {
                    frameIndex = GifInfoHandle.getCurrentFrameIndex(frameHandle.gifInfoPtr);
                }
                // Only drawing the final frame triggers the listener message below.
                if (frameIndex == this.gifDrawable.infoHandle.getNumberOfFrames() - 1) {
                    Handler handler = gifDrawable.handler;
                    GifInfoHandle loopHandle = gifDrawable.infoHandle;
                    int currentLoop;
                    synchronized (loopHandle) {
                        currentLoop = GifInfoHandle.getCurrentLoop(loopHandle.gifInfoPtr);
                    }
                    if (currentLoop != 0) {
                        GifInfoHandle countHandle = gifDrawable.infoHandle;
                        int loopCount;
                        synchronized (countHandle) {
                            loopCount = GifInfoHandle.getLoopCount(countHandle.gifInfoPtr);
                        }
                        // Example: with a loop count of 3, a current loop of 3 is sent as 2, while
                        // a current loop of 1 is sent as 1; a current loop of 0 skips this check
                        // and is sent as 0.
                        if (currentLoop >= loopCount) {
                            currentLoop--;
                        }
                    }
                    handler.sendEmptyMessageAtTime(currentLoop, this.gifDrawable.nextFrameTime);
                }
            }
        } else {
            this.gifDrawable.nextFrameTime = Long.MIN_VALUE;
            this.gifDrawable.isRunning = false;
        }
        // Time 0 is already past, so the -1 message is handled at the handler's next chance; the
        // hasMessages check keeps only one of them queued.
        if (this.gifDrawable.isVisible() && !this.gifDrawable.handler.hasMessages(-1)) {
            this.gifDrawable.handler.sendEmptyMessageAtTime(-1, 0);
        }
    }

    public GifRenderTask(GifDrawable gifDrawable) {
        super(gifDrawable);
    }
}
