package app.ixbevia.editor.stubs;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's video decoder output, over Robolectric's ShadowMediaCodec (whose
 * registered decoder passes each sample through): getOutputImage wraps the output buffer, a raw
 * I420 picture of the configured width and height, as a YUV_420_888 Image.
 */
@Implements(MediaCodec.class)
public class ShadowImageMediaCodec extends ShadowMediaCodec {

    @Implementation
    protected Image getOutputImage(int index) {
        ByteBuffer data = getBuffer(false, index);
        if (data == null) {
            return null;
        }
        MediaFormat format = getOutputFormat();
        MediaCodec.BufferInfo[] infos = ReflectionHelpers.getField(this, "outputBufferInfos");
        return new I420Image(data, format.getInteger(MediaFormat.KEY_WIDTH),
            format.getInteger(MediaFormat.KEY_HEIGHT), infos[index].presentationTimeUs * 1000L);
    }

    private static final class I420Image extends Image {
        private final int width;
        private final int height;
        private final long timestamp;
        private final Plane[] planes;

        I420Image(ByteBuffer data, int width, int height, long timestamp) {
            this.width = width;
            this.height = height;
            this.timestamp = timestamp;
            int luma = width * height;
            int chroma = luma / 4;
            planes = new Plane[] {
                new I420Plane(data, 0, luma, width, 1),
                new I420Plane(data, luma, chroma, width / 2, 1),
                new I420Plane(data, luma + chroma, chroma, width / 2, 1),
            };
        }

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return timestamp; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        /**
         * Closing does nothing in this stub, so the planes stay readable afterwards, unlike
         * Android's Image, whose methods throw IllegalStateException once it is closed.
         */
        @Override public void close() {}
    }

    private static final class I420Plane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;
        private final int pixelStride;

        I420Plane(ByteBuffer data, int offset, int length, int rowStride, int pixelStride) {
            ByteBuffer view = data.duplicate();
            view.clear();
            view.position(offset);
            view.limit(offset + length);
            this.buffer = view.slice();
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override public int getRowStride() { return rowStride; }
        @Override public int getPixelStride() { return pixelStride; }
        @Override public ByteBuffer getBuffer() { return buffer; }
    }
}
