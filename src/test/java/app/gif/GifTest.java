/*
 * Robolectric tests of the GIF drawable and its helpers. playing() builds a drawable, whose
 * constructor starts the render chain on the scheduler thread, and waits until frame 0 is decoded;
 * most tests then step frames themselves by running GifRenderTask on the test thread. frame() and
 * awaitFrame() read the decoder's current index under the infoHandle lock, the same monitor
 * seekToFrame holds. One test shuts the scheduler down first, so no background render touches
 * buffer while it checks pixels.
 */
package app.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.AbsSavedState;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import pl.droidsonroids.gif.GifInfoHandle;
import www.svinfoways.com.directwhatsapp.R;

/**
 * two_frames.gif: a red frame, then a green one, 10 s each, played once. restore_previous.gif, 4x4:
 * red for 300 ms; a blue 2x2 at 0,0 for 50 ms, disposed to previous; a green 1x1 at 3,3 for 10 s.
 */
@RunWith(RobolectricTestRunner.class)
public class GifTest {
    static GifDrawable playing() throws Exception {
        GifDrawable gif = new GifDrawable(RuntimeEnvironment.getApplication().getResources(), R.raw.two_frames);
        // The first render runs on the scheduler thread after a zero delay, so buffer is only read
        // once frame 0 has been reached; the 10 s frames of two_frames keep the next scheduled
        // step far off while a test steps frames by hand.
        awaitFrame(gif, 0);
        return gif;
    }

    static void awaitFrame(GifDrawable gif, int frame) throws Exception {
        // Polls every 10 ms for at most 500 rounds, about 5 s, then asserts, so a frame that never
        // comes fails with the last index seen instead of hanging.
        for (int i = 0; i < 500 && frame(gif) != frame; i++) {
            Thread.sleep(10);
        }
        assertEquals(frame, frame(gif));
    }

    static int frame(GifDrawable gif) {
        synchronized (gif.infoHandle) {
            return GifInfoHandle.getCurrentFrameIndex(gif.infoHandle.gifInfoPtr);
        }
    }

    @Test
    public void setResourceLoadsGifsOnly() {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        assertTrue(GifUtils.setResource(view, true, R.raw.two_frames));
        assertTrue(view.getDrawable() instanceof GifDrawable);
        assertTrue(GifUtils.setResource(view, false, R.raw.two_frames));
        assertTrue(view.getBackground() instanceof GifDrawable);

        ImageView other = new ImageView(RuntimeEnvironment.getApplication());
        // R.drawable.file is no GIF, so setResource reports false and the view gets no drawable.
        assertFalse(GifUtils.setResource(other, true, R.drawable.file));
        assertNull(other.getDrawable());
    }

    @Test
    public void gifSetBeforeItsViewIsShownPlaysOnceShown() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView view = new ImageView(activity);
        // The view is in no window yet, so the drawable it gets is expected to be hidden.
        assertTrue(GifUtils.setResource(view, true, R.raw.restore_previous));
        GifDrawable gif = (GifDrawable) view.getDrawable();
        // Hidden, the render chain stops.
        for (int i = 0; i < 500 && (gif.scheduler.getActiveCount() > 0 || !gif.scheduler.getQueue().isEmpty()); i++) {
            Thread.sleep(10);
        }
        assertFalse(gif.isVisible());
        activity.setContentView(view);
        // Reflection makes the view root report the app as visible, and idling the main looper
        // runs the work that shows the drawable; setVisible then restarts the chain because
        // isRunning is still true.
        ReflectionHelpers.callInstanceMethod(view.getViewRootImpl(), "dispatchAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gif.isVisible());
        // restore_previous has three frames, so index 2 comes only once playback has resumed,
        // about 350 ms after it starts.
        awaitFrame(gif, 2);
    }

    @Test
    public void frameDisposedToPreviousIsTakenBack() throws Exception {
        GifDrawable gif = new GifDrawable(RuntimeEnvironment.getApplication().getResources(), R.raw.restore_previous);
        // Stopping the scheduler and waiting for it leaves the test thread as buffer's only
        // writer.
        gif.scheduler.shutdownNow();
        gif.scheduler.awaitTermination(5, TimeUnit.SECONDS);
        // Frame 1 is the blue square disposed to previous; the render step moves to frame 2, so
        // 0,0 must be red again while 3,3 turns green.
        gif.seekToFrame(1);
        new GifRenderTask(gif).run();
        assertEquals(Color.RED, gif.buffer.getPixel(0, 0));
        assertEquals(Color.GREEN, gif.buffer.getPixel(3, 3));
    }

    @Test
    public void attributesAreReadFromXml() {
        AttributeSet attributes = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.freezesAnimation, "true")
                .addAttribute(R.attr.loopCount, "3")
                .addAttribute(android.R.attr.src, "@raw/two_frames")
                .build();
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        GifUtils.ResourceAttributes read = new GifUtils.ResourceAttributes(view, attributes, 0, 0);
        assertTrue(read.freezesAnimation);
        assertEquals(3, read.loopCountAttr);
        assertEquals(0, read.srcResId);
        assertTrue(view.getDrawable() instanceof GifDrawable);
    }

    @Test
    public void loopCountMustFitSixteenBits() throws Exception {
        GifDrawable gif = playing();
        // -1 and 65536 lie just outside the 16-bit range 0..65535; the AssertionError carries the
        // value that was wrongly accepted.
        for (int bad : new int[]{-1, 65536}) {
            try {
                GifUtils.setLoopCount(bad, gif);
                throw new AssertionError(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
        GifUtils.setLoopCount(65535, gif);
        assertEquals(65535, GifInfoHandle.getLoopCount(gif.infoHandle.gifInfoPtr));
    }

    @Test
    public void renderTaskPlaysFramesAndStopsAfterLastLoop() throws Exception {
        GifDrawable gif = playing();
        assertEquals(Color.RED, gif.buffer.getPixel(1, 1));
        new GifRenderTask(gif).run();
        assertEquals(Color.GREEN, gif.buffer.getPixel(1, 1));
        assertTrue(gif.isRunning);
        // Two_frames plays once, so this step, past its last frame, stops the chain, resets
        // nextFrameTime to Long.MIN_VALUE and leaves the green frame in buffer.
        new GifRenderTask(gif).run();
        assertFalse(gif.isRunning);
        assertEquals(Long.MIN_VALUE, gif.nextFrameTime);
        assertEquals(Color.GREEN, gif.buffer.getPixel(1, 1));
    }

    @Test
    public void resetTaskPlaysAgainFromFirstFrame() throws Exception {
        GifDrawable gif = playing();
        new GifRenderTask(gif).run();
        new GifRenderTask(gif).run();
        // After the chain has stopped at the end, the reset task must set the drawable running
        // again from frame 0, the red one.
        new GifResetTask(gif, gif).run();
        assertTrue(gif.isRunning);
        awaitFrame(gif, 0);
        // One render chain is left, whatever scheduledTask held.
        assertTrue(gif.scheduler.getQueue().size() <= 1);
        assertEquals(Color.RED, gif.buffer.getPixel(1, 1));
    }

    @Test
    public void savedStateRestoresFrameThroughParcel() throws Exception {
        GifDrawable gif = playing();
        new GifRenderTask(gif).run();
        Parcel parcel = Parcel.obtain();
        // State is saved for two drawables: the GIF at frame 1 and a ColorDrawable, which has no
        // frame to keep, hence the null second slot.
        new GifSavedState(AbsSavedState.EMPTY_STATE, gif, new ColorDrawable()).writeToParcel(parcel, 0);
        // The parcel must be rewound before reading, or createFromParcel would start after the
        // written data.
        parcel.setDataPosition(0);
        GifSavedState restored = GifSavedState.CREATOR.createFromParcel(parcel);
        assertNull(restored.frameStates[1]);

        GifDrawable other = playing();
        // Slot 0 applied to a fresh drawable at frame 0 moves it to frame 1 and redraws buffer
        // green.
        restored.restoreState(other, 0);
        assertEquals(1, frame(other));
        assertEquals(Color.GREEN, other.buffer.getPixel(1, 1));
    }
}
