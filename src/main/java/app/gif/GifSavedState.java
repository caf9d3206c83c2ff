/*
 * Captures the native playback state of each GifDrawable in a set of drawables as long arrays, so
 * that state can travel in a view's saved instance state and be put back later. One constructor
 * reads the state from each drawable's info handle. writeToParcel writes the slot count and then
 * each array, and the Parcel constructor reads them back in that same order. restoreState gives
 * one slot to the native handle and then seeks the drawable to the int that call returns.
 */
package app.gif;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import pl.droidsonroids.gif.GifInfoHandle;

/**
 * Slot i holds the saved native state of the i-th drawable passed in, or null for a drawable that
 * is not a GifDrawable.
 */
public class GifSavedState extends View.BaseSavedState {
    /**
     * Passes a null helper to the Parcel constructor, which does not read it.
     */
    public static final Parcelable.Creator<GifSavedState> CREATOR = new Parcelable.Creator<GifSavedState>() {
        @Override
        public GifSavedState createFromParcel(Parcel parcel) {
            return new GifSavedState(parcel, null);
        }

        @Override
        public GifSavedState[] newArray(int size) {
            return new GifSavedState[size];
        }
    };
    public final long[][] frameStates;

    public GifSavedState(Parcel parcel, ParcelHelper parcelHelper) {
        super(parcel);
        // The count that writeToParcel writes first sizes the array; createLongArray gives back
        // null for a slot that was written as a null array.
        this.frameStates = new long[parcel.readInt()][];
        int i = 0;
        while (true)
        {
            long[][] frameStates = this.frameStates;
            if (i >= frameStates.length) {
                return;
            }
            frameStates[i] = parcel.createLongArray();
            i++;
        }
    }

    public GifSavedState(Parcelable parcelable, Drawable... drawableArr) {
        super(parcelable);
        this.frameStates = new long[drawableArr.length][];
        for (int i = 0; i < drawableArr.length; i++) {
            if (drawableArr[i] instanceof GifDrawable) {
                long[][] frameStates = this.frameStates;
                GifInfoHandle gifInfoHandle = ((GifDrawable) drawableArr[i]).infoHandle;
                // The native state is read while holding the info handle as a lock, like every
                // other call on gifInfoPtr.
                synchronized (gifInfoHandle) {
                    frameStates[i] = GifInfoHandle.getSavedState(gifInfoHandle.gifInfoPtr);
                }
            } else {
                this.frameStates[i] = null;
            }
        }
    }

    public void restoreState(Drawable drawable, int i) {
        long[][] frameStates = this.frameStates;
        // Does nothing when no state was saved for this index or the drawable is not a GifDrawable;
        // i must be below the saved slot count.
        if (frameStates[i] != null && (drawable instanceof GifDrawable)) {
            GifDrawable gifDrawable = (GifDrawable) drawable;
            GifInfoHandle gifInfoHandle = gifDrawable.infoHandle;
            long[] savedState = frameStates[i];
            Bitmap bitmap = gifDrawable.buffer;
            int restoreSavedState;
            synchronized (gifInfoHandle) {
                // The saved array is written into the drawable's buffer bitmap, and the returned
                // int is then given to seekToFrame.
                restoreSavedState = GifInfoHandle.restoreSavedState(gifInfoHandle.gifInfoPtr, savedState, bitmap);
            }
            gifDrawable.seekToFrame(restoreSavedState);
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        // The count must come before the arrays, because the Parcel constructor reads it first to
        // size frameStates.
        parcel.writeInt(this.frameStates.length);
        for (long[] state : this.frameStates) {
            parcel.writeLongArray(state);
        }
    }
}
