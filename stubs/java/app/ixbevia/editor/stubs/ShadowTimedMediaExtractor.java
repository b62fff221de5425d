package app.ixbevia.editor.stubs;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's media extractor, over Robolectric's ShadowMediaExtractor (which holds
 * the tracks and reads their bytes): it gives each sample's time and seeks. A track is raw audio
 * (16-bit PCM: KEY_SAMPLE_RATE, KEY_CHANNEL_COUNT) or raw I420 video (KEY_WIDTH, KEY_HEIGHT,
 * KEY_FRAME_RATE), so a time is the bytes read before the sample over the track's bytes per second.
 */
@Implements(MediaExtractor.class)
public class ShadowTimedMediaExtractor extends ShadowMediaExtractor {

    @Implementation
    protected long getSampleTime() {
        int track = getSampleTrackIndex();
        if (track < 0) {
            return -1;
        }
        MediaFormat format = getTrackFormat(track);
        return positions()[track] * 1_000_000L / (unitBytes(format) * unitsPerSecond(format));
    }

    /**
     * Lands on the raw unit (audio frame, video picture) at timeUs. Every unit is a sync sample
     * unless the track has KEY_I_FRAME_INTERVAL (seconds): then SEEK_TO_PREVIOUS_SYNC lands on the
     * sync unit at or before it.
     */
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        // Only the current sample track moves here, whereas Android's MediaExtractor.seekTo seeks
        // every selected track.
        int track = getSampleTrackIndex();
        if (track < 0) {
            return;
        }
        MediaFormat format = getTrackFormat(track);
        long unit = Math.max(0L, timeUs) * unitsPerSecond(format) / 1_000_000L;
        // SEEK_TO_NEXT_SYNC and SEEK_TO_CLOSEST_SYNC land on the exact unit in this stub, unlike
        // Android's extractor, which goes to a sync sample that may lie after timeUs.
        if (mode == MediaExtractor.SEEK_TO_PREVIOUS_SYNC && format.containsKey(MediaFormat.KEY_I_FRAME_INTERVAL)) {
            unit -= unit % ((long) format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL) * unitsPerSecond(format));
        }
        positions()[track] = (int) (unit * unitBytes(format));
    }

    private int[] positions() {
        return ReflectionHelpers.getField(this, "trackSampleReadPositions");
    }

    private static int unitsPerSecond(MediaFormat format) {
        return format.containsKey(MediaFormat.KEY_SAMPLE_RATE)
            ? format.getInteger(MediaFormat.KEY_SAMPLE_RATE) : format.getInteger(MediaFormat.KEY_FRAME_RATE);
    }

    private static long unitBytes(MediaFormat format) {
        return format.containsKey(MediaFormat.KEY_SAMPLE_RATE)
            ? 2L * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            : format.getInteger(MediaFormat.KEY_WIDTH) * format.getInteger(MediaFormat.KEY_HEIGHT) * 3L / 2;
    }
}
