/*
 * Helpers that let an ImageView load GifDrawables from resources named in layout XML and apply GIF
 * attributes set on the view. ImageAttributes reads the freeze flag and the loop count from the
 * styled attributes. ResourceAttributes also tries the src and background resource ids as
 * GifDrawables through setResource, which puts a new GifDrawable on the view. setLoopCount writes
 * a loop count to a GifDrawable's native handle.
 */
package app.gif;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import pl.droidsonroids.gif.GifInfoHandle;

public final class GifUtils {
    /**
     * Only resources of these types are tried as GifDrawables.
     */
    public static final List<String> resourceTypes = Arrays.asList(new String[]{"raw", "drawable", "mipmap"});

    public static class ImageAttributes {
        public boolean freezesAnimation;
        public final int loopCountAttr;

        public ImageAttributes() {
            this.freezesAnimation = false;
            this.loopCountAttr = -1;
        }

        public ImageAttributes(View view, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
            // Indices 0 and 1 follow the order of StyleableIds.ids; defaults are false and -1 when
            // an attribute is absent, and the TypedArray is recycled only after both values are
            // read.
            TypedArray obtainStyledAttributes = view.getContext().obtainStyledAttributes(attributeSet, StyleableIds.ids, defStyleAttr, defStyleRes);
            this.freezesAnimation = obtainStyledAttributes.getBoolean(0, false);
            this.loopCountAttr = obtainStyledAttributes.getInt(1, -1);
            obtainStyledAttributes.recycle();
        }
    }

    public static class ResourceAttributes extends ImageAttributes {
        public final int backgroundResId;
        public final int srcResId;

        /**
         * An id of 0 means no resource id was kept.
         */
        public ResourceAttributes() {
            this.srcResId = 0;
            this.backgroundResId = 0;
        }

        public ResourceAttributes(ImageView imageView, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
            super(imageView, attributeSet, defStyleAttr, defStyleRes);
            this.srcResId = getResourceId(imageView, attributeSet, true);
            this.backgroundResId = getResourceId(imageView, attributeSet, false);
        }

        /**
         * Returns the resource id only when it has one of the GIF types and setResource fails, for
         * example a raw resource that is not a valid GIF, so the constructor throws IOException.
         * It returns 0 when the attribute is missing, the type is not listed, or the GifDrawable
         * was set.
         */
        public static int getResourceId(ImageView imageView, AttributeSet attributeSet, boolean isSrc) {
            // getAttributeResourceValue returns the default 0 when the attribute is absent, and
            // the check below then skips it.
            int attributeResourceValue = attributeSet.getAttributeResourceValue("http://schemas.android.com/apk/res/android", isSrc ? "src" : "background", 0);
            if (attributeResourceValue > 0) {
                String resourceTypeName = imageView.getResources().getResourceTypeName(attributeResourceValue);
                if (GifUtils.resourceTypes.contains(resourceTypeName) && !GifUtils.setResource(imageView, isSrc, attributeResourceValue)) {
                    return attributeResourceValue;
                }
            }
            return 0;
        }
    }

    public static void setLoopCount(int loopCount, Drawable drawable) {
        if (drawable instanceof GifDrawable) {
            GifInfoHandle gifInfoHandle = ((GifDrawable) drawable).infoHandle;
            Objects.requireNonNull(gifInfoHandle);
            // The count is passed as a char, an unsigned 16-bit value, hence 0 to 65535; the range
            // is checked only for GifDrawables, others are ignored.
            if (loopCount < 0 || loopCount > 65535) {
                throw new IllegalArgumentException("Loop count of range <0, 65535>");
            }
            synchronized (gifInfoHandle) {
                // The cast fits because the range check above allows only values from 0 to 65535.
                GifInfoHandle.setLoopCount(gifInfoHandle.gifInfoPtr, (char) loopCount);
            }
        }
    }

    /**
     * Returns true only when a GifDrawable was built and set as the image or background. It
     * returns false and leaves the view as it was for null Resources, a type not in resourceTypes,
     * a missing id, or an IOException from the GifDrawable constructor.
     */
    public static boolean setResource(ImageView imageView, boolean isSrc, int resId) {
        Resources resources = imageView.getResources();
        if (resources == null) {
            return false;
        }
        try {
            if (!resourceTypes.contains(resources.getResourceTypeName(resId))) {
                return false;
            }
            GifDrawable gifDrawable = new GifDrawable(resources, resId);
            if (isSrc) {
                imageView.setImageDrawable(gifDrawable);
            } else {
                imageView.setBackground(gifDrawable);
            }
            return true;
        } catch (IOException e) {
            return false;
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

}
