/*
 * Keeps only the path and title of a media item, taken from the constructor's mediaPath and
 * mediaTitle arguments.
 */
package app.helpers;

public class MediaInfo {
    public String name;
    public String path;

    public MediaInfo(int id, String mediaPath, String mediaTitle,String mediaDate,String mediaSize,String mediaFormat, boolean isThumb) {
        this.path = mediaPath;
        this.name = mediaTitle;
    }
}
