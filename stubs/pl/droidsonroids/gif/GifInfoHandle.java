/*
 * Stand-in for the GIF decoder handle of pl.droidsonroids.gif (android-gif-drawable), whose
 * served library keeps these members private and native. It decodes with the JDK's javax.imageio
 * GIF reader: every frame composed at its offset on the logical screen after the disposal of the
 * frame before (restore to background or to previous), its delay, and the loop
 * count (0 is forever, 1 without a NETSCAPE block). gifInfoPtr holds the playback state that the
 * static calls take, as the native handle's pointer would.
 */
package pl.droidsonroids.gif;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

public class GifInfoHandle {
    public static class Decoder {
        final int width, height;
        final int[][] frames;
        final int[] delays;
        int loopCount = 1;
        // The frame last drawn, -1 before the first, and the loops played to their last frame.
        int index = -1, loop;

        Decoder(int width, int height, int frameCount) {
            this.width = width;
            this.height = height;
            frames = new int[frameCount][];
            delays = new int[frameCount];
        }
    }

    public final Decoder gifInfoPtr;

    /**
     * Throws IOException when the stream is no GIF.
     */
    public GifInfoHandle(InputStream stream) throws IOException {
        ImageInputStream input = ImageIO.createImageInputStream(stream);
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try {
            reader.setInput(input, false);
            int count = reader.getNumImages(true);
            if (count < 1) {
                throw new IIOException("No frames");
            }
            IIOMetadataNode screen = child((IIOMetadataNode) reader.getStreamMetadata()
                    .getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
            gifInfoPtr = new Decoder(number(screen, "logicalScreenWidth"), number(screen, "logicalScreenHeight"), count);
            int[] canvas = new int[gifInfoPtr.width * gifInfoPtr.height];
            for (int i = 0; i < count; i++) {
                BufferedImage image = reader.read(i);
                IIOMetadataNode meta = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode descriptor = child(meta, "ImageDescriptor");
                int left = number(descriptor, "imageLeftPosition"), top = number(descriptor, "imageTopPosition");
                int w = image.getWidth(), h = image.getHeight();
                int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
                int[] previous = canvas.clone();
                for (int y = 0; y < h && top + y < gifInfoPtr.height; y++) {
                    for (int x = 0; x < w && left + x < gifInfoPtr.width; x++) {
                        // Transparent pixels leave what the earlier frames drew.
                        if (pixels[y * w + x] >>> 24 != 0) {
                            canvas[(top + y) * gifInfoPtr.width + left + x] = pixels[y * w + x];
                        }
                    }
                }
                gifInfoPtr.frames[i] = canvas.clone();
                IIOMetadataNode control = child(meta, "GraphicControlExtension");
                if (control != null) {
                    gifInfoPtr.delays[i] = number(control, "delayTime") * 10;
                    if ("restoreToBackgroundColor".equals(control.getAttribute("disposalMethod"))) {
                        for (int y = top; y < Math.min(top + h, gifInfoPtr.height); y++) {
                            for (int x = left; x < Math.min(left + w, gifInfoPtr.width); x++) {
                                canvas[y * gifInfoPtr.width + x] = 0;
                            }
                        }
                    } else if ("restoreToPrevious".equals(control.getAttribute("disposalMethod"))) {
                        canvas = previous;
                    }
                }
                IIOMetadataNode extensions = child(meta, "ApplicationExtensions");
                for (int e = 0; extensions != null && e < extensions.getLength(); e++) {
                    IIOMetadataNode extension = (IIOMetadataNode) extensions.item(e);
                    byte[] data = (byte[]) extension.getUserObject();
                    if ("NETSCAPE".equals(extension.getAttribute("applicationID")) && data != null && data.length >= 3) {
                        gifInfoPtr.loopCount = (data[1] & 0xff) | (data[2] & 0xff) << 8;
                    }
                }
            }
        } catch (RuntimeException e) {
            throw new IIOException("Not a GIF", e);
        } finally {
            reader.dispose();
            input.close();
        }
    }

    private static IIOMetadataNode child(IIOMetadataNode parent, String name) {
        for (int i = 0; i < parent.getLength(); i++) {
            if (name.equals(parent.item(i).getNodeName())) {
                return (IIOMetadataNode) parent.item(i);
            }
        }
        return null;
    }

    private static int number(IIOMetadataNode node, String attribute) {
        return Integer.parseInt(node.getAttribute(attribute));
    }

    public int getWidth() {
        return gifInfoPtr.width;
    }

    public int getHeight() {
        return gifInfoPtr.height;
    }

    /**
     * The number of frames.
     */
    public int getNumberOfFrames() {
        return gifInfoPtr.frames.length;
    }

    /**
     * Draws the next frame into bitmap and returns its delay in ms, or -1 once the last loop has
     * ended.
     */
    public static long renderFrame(Decoder decoder, Bitmap bitmap) {
        if (decoder.loopCount != 0 && decoder.loop >= decoder.loopCount) {
            return -1;
        }
        seekToFrame(decoder, (decoder.index + 1) % decoder.frames.length, bitmap);
        if (decoder.index == decoder.frames.length - 1) {
            decoder.loop++;
        }
        return decoder.delays[decoder.index];
    }

    public static void seekToFrame(Decoder decoder, int frameIndex, Bitmap bitmap) {
        decoder.index = frameIndex;
        bitmap.setPixels(decoder.frames[frameIndex], 0, decoder.width, 0, 0, decoder.width, decoder.height);
    }

    public static int getCurrentFrameIndex(Decoder decoder) {
        return decoder.index;
    }

    public static int getCurrentLoop(Decoder decoder) {
        return decoder.loop;
    }

    public static int getLoopCount(Decoder decoder) {
        return decoder.loopCount;
    }

    public static void setLoopCount(Decoder decoder, char loopCount) {
        decoder.loopCount = loopCount;
    }

    /**
     * Rewinds to before the first frame and the first loop.
     */
    public static boolean reset(Decoder decoder) {
        decoder.index = -1;
        decoder.loop = 0;
        return true;
    }

    public static long[] getSavedState(Decoder decoder) {
        return new long[]{decoder.index, decoder.loop};
    }

    /**
     * Takes back the loop of a saved state and returns its frame, to be sought to (0 for a state
     * saved before the first frame).
     */
    public static int restoreSavedState(Decoder decoder, long[] savedState, Bitmap bitmap) {
        decoder.loop = (int) savedState[1];
        return Math.max(0, (int) savedState[0]);
    }
}
