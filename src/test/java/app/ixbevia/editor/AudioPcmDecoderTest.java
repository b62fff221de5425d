/*
 * Tests AudioPcmDecoder.decode, which takes a media file and a cap in seconds and returns a Result
 * holding WAV bytes, a title and an artist. Test tones are built as 16-bit PCM and registered
 * through Example.addAudio as a raw audio track, with tags added through
 * ShadowMediaMetadataRetriever, so decoding runs entirely against Robolectric shadows. The
 * assertions fix the output as a 44-byte WAV header followed by 16 kHz mono 16-bit samples,
 * whatever the input rate or channel count.
 */
package app.ixbevia.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioPcmDecoderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A 440 Hz tone of these seconds, as 16-bit PCM at this rate on each channel. */
    private File tone(double seconds, int rate, int channels) throws IOException {
        // The size is frames × channels × 2 bytes: one second at 44,100 Hz in stereo is 176,400
        // bytes. The loop writes the same sample to every channel until the buffer is full.
        ByteBuffer pcm = ByteBuffer.allocate((int) (seconds * rate) * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; pcm.hasRemaining(); i++) {
            for (int c = 0; c < channels; c++) {
                // An amplitude of 12000 stays well inside the 16-bit range.
                pcm.putShort((short) (12000 * Math.sin(2 * Math.PI * 440 * (i + 0.5) / rate)));
            }
        }
        File file = folder.newFile();
        Example.addAudio(file, pcm.array(), rate, channels);
        return file;
    }

    private static void metadata(File file, int key, String value) {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getAbsolutePath()), key, value);
    }

    /**
     * The cap of 30 seconds is well past every test tone, so only the error message is checked.
     */
    private static void assertFails(File file, String message) {
        try {
            AudioPcmDecoder.decode(file, 30);
            fail();
        } catch (IOException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void decodesToASixteenKilohertzMonoWavOfTheSameTone() throws Exception {
        File file = tone(1, 44100, 2);
        metadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tono");
        metadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ixbevia");

        AudioPcmDecoder.Result result = AudioPcmDecoder.decode(file, 30);

        // The header is read little-endian at fixed offsets, as RIFF/WAVE requires.
        ByteBuffer wav = ByteBuffer.wrap(result.wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(result.wav, 0, 4, "US-ASCII"));
        // The RIFF size is the file length minus the 8 bytes of "RIFF" and the size field itself.
        assertEquals(result.wav.length - 8, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(result.wav, 8, 8, "US-ASCII"));
        assertEquals(16, wav.getInt(16));
        // Format 1 is PCM, then 1 channel.
        assertEquals(1, wav.getShort(20));
        assertEquals(1, wav.getShort(22));
        assertEquals(16000, wav.getInt(24));
        // The byte rate is 16000 samples × 1 channel × 2 bytes = 32000, and the block align is 2.
        assertEquals(32000, wav.getInt(28));
        assertEquals(2, wav.getShort(32));
        assertEquals(16, wav.getShort(34));
        assertEquals("data", new String(result.wav, 36, 4, "US-ASCII"));
        // One second at 16 kHz gives 16000 samples, or 32000 data bytes after the 44-byte header.
        assertEquals(16000 * 2, wav.getInt(40));
        assertEquals(44 + 16000 * 2, result.wav.length);
        // Counting sign changes between neighbouring samples checks the pitch: a 440 Hz tone
        // crosses zero twice per cycle, about 880 times in one second, and ±4 allows for edge
        // effects of the rate conversion.
        int crossings = 0;
        for (int at = 46; at < result.wav.length; at += 2) {
            if ((wav.getShort(at) < 0) != (wav.getShort(at - 2) < 0)) {
                crossings++;
            }
        }
        assertEquals(880, crossings, 4);
        assertEquals("Tono", result.title);
        assertEquals("Ixbevia", result.artist);
    }

    @Test
    public void maxSecCapsTheDecodedLength() throws Exception {
        // A 3 s tone capped at 1 s must give at least 16000 samples and at most 2048 more.
        int samples = (AudioPcmDecoder.decode(tone(3, 16000, 1), 1).wav.length - 44) / 2;

        assertTrue(String.valueOf(samples), samples >= 16000 && samples <= 16000 + 2048);
    }

    @Test
    public void artistFallsBackToTheAlbumArtist() throws Exception {
        File file = tone(0.5, 16000, 1);
        // Only the album-artist tag is set, so the artist must come from it.
        metadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Banda");

        assertEquals("Banda", AudioPcmDecoder.decode(file, 30).artist);
    }

    @Test
    public void failsWithoutAnAudioTrackOrWhenTooShort() throws Exception {
        File video = folder.newFile();
        // A file with only a video track must fail as "no-audio".
        Example.addVideo(video, Collections.singletonList(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)), 8f, 0, 0);
        assertFails(video, "no-audio");
        // 0.04 s at 16 kHz is 640 samples, which must be refused as "short".
        assertFails(tone(0.04, 16000, 1), "short");
    }
}
