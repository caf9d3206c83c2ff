package app.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import pl.droidsonroids.gif.GifInfoHandle;

/**
 * Animated GIF drawable: GifRenderTask renders each frame into buffer on the scheduler's thread,
 * and message -1 on the main thread redraws it.
 */
public class GifDrawable extends Drawable {
    public final GifInfoHandle infoHandle;
    public final Bitmap buffer;
    // Work scheduled after a shutdown is dropped rather than thrown.
    public final ScheduledThreadPoolExecutor scheduler =
            new ScheduledThreadPoolExecutor(1, new ThreadPoolExecutor.DiscardPolicy());
    public ScheduledFuture<?> scheduledTask;
    public volatile long nextFrameTime = Long.MIN_VALUE;
    public volatile boolean isRunning;
    public volatile boolean paused;
    public final ConcurrentLinkedQueue<Object> listeners = new ConcurrentLinkedQueue<>();
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (message.what == -1) {
                invalidateSelf();
            }
        }
    };
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    /**
     * Throws IOException when the resource is no GIF.
     */
    public GifDrawable(Resources resources, int resId) throws IOException {
        try (InputStream stream = resources.openRawResource(resId)) {
            infoHandle = new GifInfoHandle(stream);
        }
        buffer = Bitmap.createBitmap(infoHandle.getWidth(), infoHandle.getHeight(), Bitmap.Config.ARGB_8888);
        start();
    }

    public void start() {
        isRunning = true;
        // Every run still pending on this scheduler is dropped, so only one render chain runs,
        // whatever scheduledTask holds.
        scheduler.getQueue().clear();
        scheduledTask = scheduler.schedule(new GifRenderTask(this), 0, TimeUnit.MILLISECONDS);
    }

    /**
     * GifRenderTask stops the chain while the drawable is hidden, so a running GIF that comes into
     * view plays on.
     */
    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        if (visible && changed && isRunning) {
            start();
        }
        return changed;
    }

    public void seekToFrame(int frameIndex) {
        synchronized (infoHandle) {
            GifInfoHandle.seekToFrame(infoHandle.gifInfoPtr, frameIndex, buffer);
        }
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(buffer, null, getBounds(), paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return infoHandle.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return infoHandle.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
