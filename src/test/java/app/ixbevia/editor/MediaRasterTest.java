/*
 * Tests MediaRaster.decodeImage and decodeVideo on images written as PNG and on raw video tracks
 * registered with Example.addVideo. Every video frame is a solid 64×48 bitmap in COLOURS[k % 4] at
 * 8 frames per second, so a frame's centre colour reveals its index and its time is index / 8 s.
 * assertFrames walks the NCV1 blob and checks its header, each frame's time, JPEG size and colour,
 * and that nothing trails the last frame. The retriever test gives frames only through
 * ShadowMediaMetadataRetriever, so decodeVideo must produce them without the codec path.
 */
package app.ixbevia.editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaRasterTest {

    private static final int[] COLOURS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static Bitmap solid(int w, int h, int colour) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return bitmap;
    }

    private static Bitmap jpeg(byte[] bytes, int offset, int length) {
        // Each frame must start with the JPEG start-of-image marker FF D8.
        assertEquals((byte) 0xFF, bytes[offset]);
        assertEquals((byte) 0xD8, bytes[offset + 1]);
        return BitmapFactory.decodeByteArray(bytes, offset, length);
    }

    private static void assertColour(int expected, int actual) {
        // Compares blue, green and red separately (shifts 0, 8 and 16), allowing each to differ by
        // under 40 for JPEG and YUV rounding. Alpha is ignored.
        for (int shift = 0; shift <= 16; shift += 8) {
            int diff = Math.abs(((expected >> shift) & 0xff) - ((actual >> shift) & 0xff));
            assertTrue(String.format("#%06X is not #%06X", actual & 0xffffff, expected & 0xffffff), diff < 40);
        }
    }

    private File png(Bitmap bitmap) throws IOException {
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Frames of 64x48 at 8 per second, frame k in COLOURS[k % 4], a sync frame every syncSeconds. */
    private File video(int count, int rotation, int syncSeconds) throws IOException {
        List<Bitmap> frames = new ArrayList<>();
        for (int k = 0; k < count; k++) {
            frames.add(solid(64, 48, COLOURS[k % 4]));
        }
        File file = folder.newFile();
        Example.addVideo(file, frames, 8f, rotation, syncSeconds);
        return file;
    }

    /**
     * With exactly four ints, Java picks this fixed-arity overload over the varargs one. It
     * expands to consecutive eighths: firstEighth 8 and count 5 give 8 to 12, that is 1.0 to 1.5
     * s.
     */
    private static void assertFrames(byte[] blob, int firstEighth, int count, int w, int h) {
        int[] eighths = new int[count];
        for (int i = 0; i < count; i++) {
            eighths[i] = firstEighth + i;
        }
        assertFrames(blob, w, h, eighths);
    }

    /** Checks the NCV1 blob: header, then each frame's time (in eighths of a second) and colour. */
    private static void assertFrames(byte[] blob, int w, int h, int... eighths) {
        int count = eighths.length;
        ByteBuffer in = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN);
        byte[] magic = new byte[4];
        in.get(magic);
        assertArrayEquals(new byte[] {'N', 'C', 'V', '1'}, magic);
        // The count is read as a signed short, which is enough for the few frames used here.
        assertEquals(count, in.getShort());
        assertEquals(0, in.getShort());
        for (int i = 0; i < count; i++) {
            int eighth = eighths[i];
            assertEquals(eighth / 8f, in.getFloat(), 0.001f);
            int length = in.getInt();
            Bitmap frame = jpeg(blob, in.position(), length);
            in.position(in.position() + length);
            assertEquals(w, frame.getWidth());
            assertEquals(h, frame.getHeight());
            // eighth % 4 picks the colour because at 8 fps the eighth is also the frame index.
            assertColour(COLOURS[eighth % 4], frame.getPixel(w / 2, h / 2));
        }
        assertEquals(blob.length, in.position());
    }

    @Test
    public void imageIsFitToTheSideWithItsPixelsAndNeverUpscaled() throws Exception {
        // The left half is red and the right half blue, so both colours must survive fitting to
        // the right places.
        Bitmap halves = solid(1000, 500, Color.RED);
        int[] blue = new int[500 * 500];
        Arrays.fill(blue, Color.BLUE);
        halves.setPixels(blue, 0, 500, 500, 0, 500, 500);

        byte[] fitted = MediaRaster.decodeImage(png(halves), 200);
        Bitmap out = jpeg(fitted, 0, fitted.length);
        // The longer side becomes 200 and the aspect ratio is kept: 1000×500 becomes 200×100.
        assertEquals(200, out.getWidth());
        assertEquals(100, out.getHeight());
        assertColour(Color.RED, out.getPixel(20, 50));
        assertColour(Color.BLUE, out.getPixel(180, 50));

        // A 100×50 image with a side of 480 must keep its own size.
        byte[] small = MediaRaster.decodeImage(png(solid(100, 50, Color.GREEN)), 480);
        out = jpeg(small, 0, small.length);
        assertEquals(100, out.getWidth());
        assertEquals(50, out.getHeight());
        assertColour(Color.GREEN, out.getPixel(50, 25));
    }

    @Test
    public void unreadableImageFails() throws Exception {
        File text = folder.newFile();
        Files.write(text.toPath(), "not an image".getBytes("UTF-8"));
        try {
            MediaRaster.decodeImage(text, 480);
            fail();
        } catch (IOException e) {
            assertEquals("image-decode", e.getMessage());
        }
    }

    @Test
    public void videoFramesComeFromTheCodecAtTheSamplingRate() throws Exception {
        // 16 frames (2 s) sampled at 8 fps over a length of 1 s give nine frames, at 0 to 1.0 s
        // with both ends included.
        assertFrames(MediaRaster.decodeVideo(video(16, 0, 0), 8f, 480, 1f), 0, 9, 64, 48);
    }

    @Test
    public void codecPathStartsAtTheOffsetAndAppliesTheRotation() throws Exception {
        // A length of 0.5 s from an offset of 1 s gives frames at 1.0 to 1.5 s, eighths 8 to 12.
        assertFrames(MediaRaster.decodeVideo(video(16, 0, 0), 8f, 480, 0.5f, 1f), 8, 5, 64, 48);
        // A rotation of 90 must swap the output size to 48×64.
        assertFrames(MediaRaster.decodeVideo(video(16, 90, 0), 8f, 480, 0.5f), 0, 5, 48, 64);
        // The seek to 1.5 s lands on the sync frame at 1.0 s: that one is kept, then frames resume at 1.5 s.
        assertFrames(MediaRaster.decodeVideo(video(24, 0, 1), 8f, 480, 0.5f, 1.5f), 64, 48, 8, 12, 13, 14, 15, 16);
    }

    @Test
    public void retrieverGivesTheFramesWhenTheCodecHasNone() throws Exception {
        // The file gets no codec track, only retriever frames at i / 8 s.
        File file = folder.newFile();
        for (int i = 0; i < 6; i++) {
            long us = (long) (i / 8f * 1_000_000f);
            ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(file.getAbsolutePath()), us,
                solid(64, 48, COLOURS[i % 4]));
        }
        // A length of 0.7 s keeps eighths 0 to 5, since 0.625 ≤ 0.7 < 0.75: six frames.
        assertFrames(MediaRaster.decodeVideo(file, 8f, 480, 0.7f), 0, 6, 64, 48);
    }

    @Test
    public void videoWithNothingToDecodeFails() throws Exception {
        try {
            // An empty file with neither a track nor retriever frames must fail as "video-decode".
            MediaRaster.decodeVideo(folder.newFile(), 8f, 480, 1f);
            fail();
        } catch (IOException e) {
            assertEquals("video-decode", e.getMessage());
        }
    }
}
