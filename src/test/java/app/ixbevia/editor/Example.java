/*
 * Besides the manual run, provides addVideo and addAudio, which MediaRasterTest and
 * AudioPcmDecoderTest use to register media. Each helper adds a track to ShadowMediaExtractor
 * under the file's path and installs a ShadowMediaCodec decoder for its raw MIME type that copies
 * input to output unchanged. This way the decoders under test receive exactly the raw samples
 * written here. Registration is keyed only by path: no media bytes are ever written to the file.
 */
package app.ixbevia.editor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The media example (not part of the plain test run):
 * mvn -q test -Dtest=Example -Dimage=FILE -Dframes=DIR -Daudio=WAV
 *     [-Dside=480] [-Drate=4] [-Dfps=8] [-DmaxSec=30] [-Dtitle=…] [-Dartist=…]
 * It plays the device's part: the frame images of DIR (in name order, at -Drate per second) become
 * the raw I420 samples of a video track, the 16-bit PCM WAV the samples of an audio track. Then it
 * calls MediaRaster and AudioPcmDecoder as the editor does and writes their results under
 * target/example/.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        int side = Integer.getInteger("side", 480);
        File out = new File("target/example");
        out.mkdirs();

        // decodeImage returns JPEG bytes, which are decoded again only to report their size.
        byte[] jpeg = MediaRaster.decodeImage(new File(System.getProperty("image")), side);
        Files.write(new File(out, "image.jpg").toPath(), jpeg);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        System.out.println("image.jpg: " + jpeg.length + " bytes, " + image.getWidth() + "x" + image.getHeight());

        File[] names = new File(System.getProperty("frames")).listFiles();
        // Sorting the File objects orders the frames by path, which is by name within one folder.
        Arrays.sort(names);
        List<Bitmap> frames = new ArrayList<>();
        for (File name : names) {
            frames.add(BitmapFactory.decodeFile(name.getPath()));
        }
        float rate = Float.parseFloat(System.getProperty("rate", "4"));
        File video = new File(out, "video.raw");
        addVideo(video, frames, rate, 0, 0);
        // The last argument is the clip length in seconds: for example, 32 frames at 4 per second
        // gives 8 s.
        byte[] blob = MediaRaster.decodeVideo(video, Float.parseFloat(System.getProperty("fps", "8")), side,
            frames.size() / rate);
        Files.write(new File(out, "frames.ncv1").toPath(), blob);
        // The NCV1 layout is 4 magic bytes, an unsigned 16-bit frame count and a 16-bit field that
        // is skipped. Each frame then has a float time, an int length and that many JPEG bytes.
        ByteBuffer in = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN);
        in.position(4);
        int count = in.getShort() & 0xffff;
        in.getShort();
        System.out.println("frames.ncv1: " + blob.length + " bytes, " + count + " frames");
        for (int i = 0; i < count; i++) {
            float time = in.getFloat();
            int length = in.getInt();
            Bitmap frame = BitmapFactory.decodeByteArray(blob, in.position(), length);
            in.position(in.position() + length);
            // The centre pixel is printed as RGB hex, with alpha masked off.
            System.out.printf("  %.3f s: %d bytes, %dx%d, centre #%06X%n", time, length,
                frame.getWidth(), frame.getHeight(), frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2) & 0xffffff);
        }

        File audio = new File(System.getProperty("audio"));
        // addAudio parses the WAV and registers its samples. Title and artist default to the file
        // name and "unknown".
        addAudio(audio, Files.readAllBytes(audio.toPath()));
        DataSource source = DataSource.toDataSource(audio.getAbsolutePath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE,
            System.getProperty("title", audio.getName()));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST,
            System.getProperty("artist", "unknown"));
        AudioPcmDecoder.Result result = AudioPcmDecoder.decode(audio, Integer.getInteger("maxSec", 30));
        Files.write(new File(out, "audio.wav").toPath(), result.wav);
        // The seconds are (length − 44) / 2 / 16000: a 960,044-byte result is 30 s of 16 kHz mono
        // 16-bit audio.
        System.out.println("audio.wav: " + result.wav.length + " bytes, "
            + (result.wav.length - 44) / 2 / 16000f + " s; title " + result.title + ", artist " + result.artist);
    }

    /**
     * A raw I420 video track of these frames (all of one size) at rate per second, for file, with a
     * sync frame every syncSeconds (0: every frame).
     */
    static void addVideo(File file, List<Bitmap> frames, float rate, int rotation, int syncSeconds) throws IOException {
        // Width and height are rounded down to even numbers because I420 halves chroma in both
        // directions: 65×49 becomes 64×48.
        int w = frames.get(0).getWidth() & ~1;
        int h = frames.get(0).getHeight() & ~1;
        // One frame is a full luma plane plus two quarter-size chroma planes: 64×48 gives 3072 +
        // 768 + 768 = 4608 bytes.
        int size = w * h * 3 / 2;
        byte[] samples = new byte[size * frames.size()];
        for (int f = 0; f < frames.size(); f++) {
            int[] argb = new int[w * h];
            // Only the even-cropped region is read, using the cropped width as the stride.
            frames.get(f).getPixels(argb, 0, w, 0, 0, w, h);
            int base = f * size;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int c = argb[y * w + x];
                    int r = (c >> 16) & 0xff;
                    int g = (c >> 8) & 0xff;
                    int b = c & 0xff;
                    // The integer BT.601 conversion to studio-range luma, 16 to 235.
                    samples[base + y * w + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                    // Chroma is taken from the top-left pixel of each 2×2 block, not averaged over
                    // the block.
                    if ((x & 1) == 0 && (y & 1) == 0) {
                        // The U plane starts right after luma, and V starts w*h/4 bytes after U.
                        int chroma = base + w * h + (y / 2) * (w / 2) + x / 2;
                        samples[chroma] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                        samples[chroma + w * h / 4] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    }
                }
            }
        }
        MediaFormat format = MediaFormat.createVideoFormat("video/raw", w, h);
        // The format carries the frame rate only as an integer, so 7.6 becomes 8.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, Math.round(rate));
        if (rotation != 0) {
            format.setInteger(MediaFormat.KEY_ROTATION, rotation);
        }
        if (syncSeconds > 0) {
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, syncSeconds);
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getAbsolutePath()), format, samples);
        // Input and output buffers are one frame in size, and the lambda copies input to output,
        // so each decoded buffer is one I420 frame.
        ShadowMediaCodec.addDecoder("video/raw", new ShadowMediaCodec.CodecConfig(size, size, (i, o) -> o.put(i)));
    }

    /** A raw 16-bit PCM audio track for file, from a WAV file's bytes. */
    static void addAudio(File file, byte[] wav) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int channels = 0;
        int rate = 0;
        int bits = 0;
        // The walk starts after the 12-byte RIFF header. Each step skips an 8-byte chunk header
        // plus the chunk size rounded up to even: a 17-byte chunk advances by 26.
        for (int at = 12; at + 8 <= wav.length; at += 8 + ((in.getInt(at + 4) + 1) & ~1)) {
            String id = new String(wav, at, 4, "US-ASCII");
            if (id.equals("fmt ")) {
                // These offsets count from the chunk start: its data begins at +8, so the channels
                // are at +10, the rate at +12 and the bits per sample at +22.
                channels = in.getShort(at + 10);
                rate = in.getInt(at + 12);
                bits = in.getShort(at + 22);
            } else if (id.equals("data") && bits == 16) {
                // The length is clamped to the bytes actually present after the header, for files
                // whose data size overstates them.
                int length = Math.min(in.getInt(at + 4), wav.length - at - 8);
                addAudio(file, Arrays.copyOfRange(wav, at + 8, at + 8 + length), rate, channels);
                return;
            }
        }
        throw new IOException("not a 16-bit PCM WAV file");
    }

    /** A raw 16-bit PCM audio track for file. */
    static void addAudio(File file, byte[] pcm, int rate, int channels) {
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getAbsolutePath()),
            MediaFormat.createAudioFormat("audio/raw", rate, channels), pcm);
        // Audio passes through in buffers of up to 4096 bytes.
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(4096, 4096, (i, o) -> o.put(i)));
    }
}
