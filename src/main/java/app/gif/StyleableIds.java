package app.gif;

import www.svinfoways.com.directwhatsapp.R;

// Styleable attribute ids: index 0 is the freeze-animation flag, index 1 the loop count
public final class StyleableIds {
    /**
     * Order must match the getBoolean(0) and getInt(1) reads in ImageAttributes.
     */
    public static final int[] ids = {R.attr.freezesAnimation, R.attr.loopCount};
}
