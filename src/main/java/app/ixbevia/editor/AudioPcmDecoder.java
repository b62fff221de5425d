/*
 * Reads the title and artist tags, then decodes the first audio track of a file. It turns at most
 * about maxSec seconds of that track into a complete 16 kHz mono 16-bit WAV byte array. decode
 * feeds the extractor's samples into a MediaCodec decoder and collects the PCM output in memory.
 * pcm16ToWav16kMono then mixes the channels with mix16, resamples by linear interpolation and
 * prefixes the 44-byte header built by writeWavHeader. The codec is released on every path, and
 * the extractor is released in the outer finally.
 */
package app.ixbevia.editor;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Decodifica hasta maxSec segundos de audio con MediaExtractor+MediaCodec
 * y produce WAV PCM 16 kHz mono 16 bits.
 * También lee los metadatos (título/artista) vía MediaMetadataRetriever.
 */
public final class AudioPcmDecoder {

    public static final class Result {
        public final byte[] wav;
        public final String title;
        public final String artist;
        public Result(byte[] wav, String title, String artist) {
            this.wav = wav;
            // Null tags become empty strings, so callers never see a null title or artist.
            this.title = title != null ? title : "";
            this.artist = artist != null ? artist : "";
        }
    }

    private AudioPcmDecoder() {}

    public static Result decode(File file, int maxSec) throws IOException {
        String title = "";
        String artist = "";
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        // Metadata is best effort: any failure leaves the tags empty and decoding still goes
        // ahead.
        try {
            mmr.setDataSource(file.getAbsolutePath());
            title = nz(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
            artist = nz(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
            if (artist.length() == 0) {
                artist = nz(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST));
            }
        } catch (Exception ignored) {
        } finally {
            try { mmr.release(); } catch (Exception ignored) {}
        }

        MediaExtractor ex = new MediaExtractor();
        try {
            ex.setDataSource(file.getAbsolutePath());
            int track = -1;
            MediaFormat format = null;
            // Only the first track whose mime starts with audio/ is decoded; later audio tracks
            // are ignored.
            for (int i = 0; i < ex.getTrackCount(); i++) {
                MediaFormat mf = ex.getTrackFormat(i);
                String mime = mf.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    track = i;
                    format = mf;
                    break;
                }
            }
            if (track < 0 || format == null) {
                throw new IOException("no-audio");
            }
            ex.selectTrack(track);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime == null) throw new IOException("no-mime");

            MediaCodec codec = MediaCodec.createDecoderByType(mime);
            try {
                codec.configure(format, null, null, 0);
                codec.start();
            } catch (Throwable e) {
                codec.release();
                throw e;
            }

            ByteArrayOutputStream pcm = new ByteArrayOutputStream(1 << 20);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Defaults of 44100 Hz and one channel apply when the track format lacks them. An
            // output format change below overrides both.
            int srcRate = format.containsKey(MediaFormat.KEY_SAMPLE_RATE)
                ? format.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 44100;
            int channels = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
                ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 1;
            // A maxSec of 0 or less still allows one second, and a maxSec of 30 gives 30000000
            // microseconds.
            long maxUs = Math.max(1, maxSec) * 1_000_000L;
            boolean inputEos = false;
            boolean outputEos = false;
            int idle = 0;

            while (!outputEos) {
                try {
                    if (!inputEos) {
                        int inIdx = codec.dequeueInputBuffer(12000);
                        if (inIdx >= 0) {
                            ByteBuffer buf = codec.getInputBuffer(inIdx);
                            if (buf == null) throw new IOException("no-in");
                            ((Buffer) buf).clear();
                            int size = ex.readSampleData(buf, 0);
                            long ts = ex.getSampleTime();
                            // Input ends at the extractor's end, or once a sample time passes the
                            // limit. The sample that crossed the limit is not queued, but packets
                            // already in the codec are still drained, so the output can run
                            // slightly past maxSec.
                            if (size < 0 || ts > maxUs) {
                                codec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                inputEos = true;
                            } else {
                                codec.queueInputBuffer(inIdx, 0, size, Math.max(0, ts), 0);
                                ex.advance();
                            }
                            // Queuing input counts as progress, so idle only grows across
                            // consecutive empty polls.
                            idle = 0;
                        }
                    }

                    int outIdx = codec.dequeueOutputBuffer(info, 12000);
                    if (outIdx == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        // Gives up after 81 consecutive empty output polls, each of which waits up
                        // to 12000 microseconds.
                        if (++idle > 80) throw new IOException("timeout");
                        continue;
                    }
                    if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat out = codec.getOutputFormat();
                        if (out.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                            // The rate and channel count reported last are applied to the whole
                            // collected buffer during resampling.
                            srcRate = out.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        }
                        if (out.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                            channels = out.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        }
                        idle = 0;
                        continue;
                    }
                    if (outIdx >= 0) {
                        ByteBuffer outBuf = codec.getOutputBuffer(outIdx);
                        // Copies exactly the valid region given by offset and size. Empty buffers,
                        // such as a bare end-of-stream marker, add nothing.
                        if (outBuf != null && info.size > 0) {
                            ((Buffer) outBuf).position(info.offset);
                            ((Buffer) outBuf).limit(info.offset + info.size);
                            byte[] chunk = new byte[info.size];
                            outBuf.get(chunk);
                            pcm.write(chunk);
                        }
                        codec.releaseOutputBuffer(outIdx, false);
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            outputEos = true;
                        }
                        idle = 0;
                    }
                } catch (Throwable e) {
                    try { codec.stop(); } catch (Exception ignored) {}
                    codec.release();
                    throw e;
                }
            }
            try { codec.stop(); } catch (Exception ignored) {}
            codec.release();

            byte[] wav = pcm16ToWav16kMono(pcm.toByteArray(), srcRate, channels);
            return new Result(wav, title, artist);
        } finally {
            ex.release();
        }
    }

    private static String nz(String s) {
        return s == null ? "" : s.trim();
    }

    /** PCM LE 16 bits desde decoder → resample lineal a 16 kHz mono. */
    private static byte[] pcm16ToWav16kMono(byte[] pcm, int inRate, int inChannels) throws IOException {
        if (inRate <= 0) inRate = 44100;
        if (inChannels <= 0) inChannels = 1;
        // One frame is one 16-bit sample per channel. One second of 44100 Hz stereo is 176400
        // bytes, which is 44100 frames and gives 16000 output frames.
        int inFrames = pcm.length / 2 / inChannels;
        int outRate = 16000;
        int outFrames = (int) ((long) inFrames * outRate / inRate);
        // Fewer than 800 output frames (a twentieth of a second) is rejected as too short.
        if (outFrames < outRate / 20) {
            throw new IOException("short");
        }
        byte[] dataPcm = new byte[outFrames * 2];
        // resample mono mezcla canales
        for (int o = 0; o < outFrames; o++) {
            // Maps each output frame back to a fractional input position. At 44100 Hz, frame 1
            // lands at 2.75625, so it blends input frames 2 and 3 with a weight of 0.75625 on
            // frame 3.
            double srcPos = (double) o * inRate / outRate;
            int s0 = (int) srcPos;
            if (s0 < 0) s0 = 0;
            int s1 = s0 + 1;
            // Clamping to the last input frame stops the final output frames from reading past the
            // buffer.
            if (s0 >= inFrames) s0 = inFrames - 1;
            if (s1 >= inFrames) s1 = inFrames - 1;
            double frac = srcPos - Math.floor(srcPos);
            int m0 = mix16(pcm, s0, inChannels);
            int s = (int) (m0 + (mix16(pcm, s1, inChannels) - m0) * frac);
            if (s > 32767) s = 32767;
            if (s < -32768) s = -32768;
            dataPcm[o * 2] = (byte) (s & 0xff);
            dataPcm[o * 2 + 1] = (byte) ((s >> 8) & 0xff);
        }

        byte[] wav = new byte[44 + dataPcm.length];
        writeWavHeader(wav, dataPcm.length, outRate, 1);
        System.arraycopy(dataPcm, 0, wav, 44, dataPcm.length);
        return wav;
    }

    private static int mix16(byte[] pcm, int frame, int channels) {
        // Averages the frame's channels, and the integer division truncates toward zero. If the
        // buffer ends mid-frame, the missing channels are skipped, but the sum is still divided by
        // the full channel count.
        int acc = 0;
        for (int c = 0; c < channels; c++) {
            int idx = (frame * channels + c) * 2;
            if (idx + 1 >= pcm.length) break;
            // The high byte is shifted with its sign, and the short cast keeps 16 bits, so each
            // little-endian sample ranges from -32768 to 32767.
            int v = (short) ((pcm[idx] & 0xff) | (pcm[idx + 1] << 8));
            acc += v;
        }
        return acc / Math.max(1, channels);
    }

    private static void writeWavHeader(byte[] out, int dataLen, int sampleRate, int channels) {
        // For the 16 kHz mono output this gives a byte rate of 32000 and a block align of 2.
        int byteRate = sampleRate * channels * 2;
        int blockAlign = channels * 2;
        putAscii(out, 0, "RIFF");
        // The RIFF size counts everything after its own field: the 36 remaining header bytes plus
        // the data.
        putLe32(out, 4, 36 + dataLen);
        putAscii(out, 8, "WAVE");
        putAscii(out, 12, "fmt ");
        // A 16-byte fmt chunk with format 1 marks uncompressed PCM, and the value written at
        // offset 34 is the number of bits per sample.
        putLe32(out, 16, 16);
        putLe16(out, 20, 1);
        putLe16(out, 22, channels);
        putLe32(out, 24, sampleRate);
        putLe32(out, 28, byteRate);
        putLe16(out, 32, blockAlign);
        putLe16(out, 34, 16);
        putAscii(out, 36, "data");
        putLe32(out, 40, dataLen);
    }

    private static void putAscii(byte[] b, int off, String s) {
        for (int i = 0; i < s.length(); i++) b[off + i] = (byte) s.charAt(i);
    }
    private static void putLe16(byte[] b, int off, int v) {
        b[off] = (byte) (v & 0xff);
        b[off + 1] = (byte) ((v >> 8) & 0xff);
    }
    private static void putLe32(byte[] b, int off, int v) {
        b[off] = (byte) (v & 0xff);
        b[off + 1] = (byte) ((v >> 8) & 0xff);
        b[off + 2] = (byte) ((v >> 16) & 0xff);
        b[off + 3] = (byte) ((v >> 24) & 0xff);
    }
}
