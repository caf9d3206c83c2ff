package app.gif;

/**
 * Marks GifSavedState's parcel constructor; CREATOR passes null.
 */
public final class ParcelHelper {
}
