package app.helpers.icons;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Makes the status grid's thumbnails; context serves the icon drawables.
 */
public class IconLoader {
    public static final int SIZE = 256;
    public Context context;

    /**
     * The centred square of the bitmap, scaled to SIZE x SIZE. A null bitmap throws, and the
     * caller then shows an icon instead.
     */
    public Bitmap process(Bitmap bitmap) {
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
                (bitmap.getHeight() - side) / 2, side, side);
        return Bitmap.createScaledBitmap(square, SIZE, SIZE, true);
    }
}
