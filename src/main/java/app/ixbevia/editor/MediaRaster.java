/*
 * Turns an image file into one scaled JPEG, or a stretch of video into timed JPEG frames packed
 * into the NCV1 blob. For video, decodeVideo first settles the duration, the fps (clamped to 8–60)
 * and a frame cap. It then tries decodeWithCodec, which feeds MediaExtractor samples into a
 * surfaceless MediaCodec, turns chosen output buffers into bitmaps through bitmapFromCodec and
 * imageToBitmap, and JPEG-encodes them on a two-thread pool. If that yields fewer than two frames,
 * decodeWithRetriever samples the file instead, and pack writes the result. Both paths share fit,
 * jpeg and jpegQ, and each call creates and releases its own extractor, codec, retriever and pool.
 */
package app.ixbevia.editor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Media extraction for the editor. Decodes an image to a single JPEG, and a
 * video to JPEG frames packed into one binary blob.
 *
 * <p>Videos are decoded continuously with {@link MediaCodec}, taking frames at
 * the target fps rate directly from the decoder output while JPEG encoding
 * runs concurrently on a thread pool. {@link MediaMetadataRetriever}
 * is used as a fallback.
 *
 * <p>Blob format:
 * <pre>
 *   magic "NCV1" (4 B)
 *   u16 frameCount (LE)
 *   u16 reserved (always 0)
 *   per frame:
 *     f32 t (seconds, LE)
 *     u32 jpegLen (LE)
 *     jpeg bytes
 * </pre>
 */
public final class MediaRaster {
    /**
     * Tag used for every Log.w call in this class.
     */
    private static final String TAG = "IxbeviaRaster";
    /**
     * Written as the first four bytes of every blob that pack produces.
     */
    private static final byte[] MAGIC = new byte[] { 'N', 'C', 'V', '1' };

    /**
     * Only static helpers live here, so no instance is ever made.
     */
    private MediaRaster() {}

    /** Decode an image into a single JPEG, scaled to fit the target side. */
    public static byte[] decodeImage(File src, int targetSide) throws IOException {
        // The first pass sets inJustDecodeBounds, so it reads only outWidth and outHeight and
        // allocates no pixels. If the file cannot be read, the dimensions stay non-positive and
        // sampleFor returns 1. The second decode then gives null, which becomes the image-decode
        // IOException.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src.getAbsolutePath(), opts);
        BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
        // Power-of-two subsampling keeps the decoded long side at or above the target. For
        // example, 4000x3000 with target 1080 gives sample 2, so the decode is 2000x1500, and fit
        // then brings it down to exactly 1080x810.
        decodeOpts.inSampleSize = sampleFor(opts.outWidth, opts.outHeight, Math.max(64, targetSide));
        decodeOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeFile(src.getAbsolutePath(), decodeOpts);
        if (bitmap == null) throw new IOException("image-decode");
        Bitmap scaled = null;
        try {
            // fit returns the same bitmap when no scaling is needed, so the finally block compares
            // identity before recycling. This keeps it from recycling one bitmap twice.
            scaled = fit(bitmap, targetSide);
            return jpeg(scaled, jpegQ(targetSide));
        } finally {
            if (scaled != null && scaled != bitmap && !scaled.isRecycled()) scaled.recycle();
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
        }
    }

    /** Decode a video into a frame payload, sampled at the requested fps. */
    public static byte[] decodeVideo(File src, float fps, int targetSide, float durationSec) throws IOException {
        // Same as the full overload, with sampling starting at 0 s.
        return decodeVideo(src, fps, targetSide, durationSec, 0f);
    }

    /**
     * Duration, fps and start are normalised here, so both decoders get a positive duration, an
     * fps in 8–60, a non-negative start and a cap of 2–96 frames. This makes the u16 frame count
     * in pack always fit.
     */
    public static byte[] decodeVideo(
        File src,
        float fps,
        int targetSide,
        float durationSec,
        float startTimeSec
    ) throws IOException {
        // A caller value of 0.05 s or less counts as unknown, and the container metadata is probed
        // instead. probeDuration returns 0 on any failure, and the next line turns that into 1 s.
        float duration = durationSec > 0.05f ? durationSec : probeDuration(src);
        if (duration < 0.05f) duration = 1f;
        float startSec = Math.max(0f, startTimeSec);
        // For example, a requested 4 fps becomes 8 and 120 becomes 60.
        float targetFps = fps < 8f ? 8f : (fps > 60f ? 60f : fps);
        // Expected frame count plus a small headroom, capped at 96 frames.
        int cap = Math.max(2, Math.min(96, Math.round(duration * targetFps) + 2));
        // Worked cap: 3 s at 24 fps gives 72 + 2 = 74 frames, while 10 s at 30 fps gives 302,
        // which is capped at 96.
        List<Frame> frames = decodeWithCodec(src, targetFps, targetSide, duration, cap, startSec);
        // A single codec frame still triggers the retriever path, and the partial list is cleared
        // before it is replaced.
        if (frames.size() < 2) {
            release(frames);
            frames = decodeWithRetriever(src, targetFps, targetSide, duration, cap, startSec);
        }
        // Only an empty result fails, so one retriever frame is still packed.
        if (frames.isEmpty()) throw new IOException("video-decode");
        try {
            return pack(frames);
        } finally {
            release(frames);
        }
    }

    /**
     * Every frame is written as an 8-byte header followed by its JPEG bytes, after an 8-byte file
     * header. The buffer's initial size is only a growth hint.
     */
    private static byte[] pack(List<Frame> frames) {
        int total = 0;
        for (Frame f : frames) total += f.jpeg.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream(16 + total + 8 * frames.size());
        try {
            out.write(MAGIC);
            ByteBuffer head = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
            // The count is written as a 16-bit value, which is safe because decodeVideo caps
            // frames at 96.
            head.putShort((short) frames.size());
            head.putShort((short) 0);
            out.write(head.array());
            for (Frame frame : frames) {
                ByteBuffer lh = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
                // For codec frames, t is the decoder presentation time in seconds. For retriever
                // frames, it is the requested sample time.
                lh.putFloat(frame.time);
                lh.putInt(frame.jpeg.length);
                out.write(lh.array());
                out.write(frame.jpeg);
            }
        } catch (IOException e) {
            // OutputStream.write(byte[]) declares IOException even on an in-memory stream, so it
            // is rethrown unchecked.
            throw new RuntimeException(e);
        }
        return out.toByteArray();
    }

    /**
     * Continuously decode the video stream and pull one frame per target-fps
     * interval. JPEG encoding is offloaded to the worker pool so the main
     * decode loop stays free to feed the codec.
     */
    private static List<Frame> decodeWithCodec(
        File src, float fps, int targetSide, float durationSec, int maxFrames, float startTimeSec
    ) {
        // Holds frames encoded on this thread and, after the loop, the collected pool results. It
        // is returned in every outcome, possibly empty, and the caller treats fewer than two
        // frames as a failure.
        ArrayList<Frame> frames = new ArrayList<>();
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try {
            extractor.setDataSource(src.getAbsolutePath());
            int videoIndex = -1;
            MediaFormat videoFormat = null;
            // Only the first track whose MIME type starts with video/ is decoded.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat fmt = extractor.getTrackFormat(i);
                String mime = fmt.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    videoIndex = i;
                    videoFormat = fmt;
                    break;
                }
            }
            // With no video track, the empty list sends the caller to the retriever.
            if (videoIndex < 0 || videoFormat == null) return frames;
            extractor.selectTrack(videoIndex);
            String mime = videoFormat.getString(MediaFormat.KEY_MIME);
            if (mime == null) return frames;
            // Rotation comes from container metadata and is applied to each bitmap in
            // bitmapFromCodec. An unreadable value falls back to 0.
            int rotation = 0;
            if (videoFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                try {
                    rotation = videoFormat.getInteger(MediaFormat.KEY_ROTATION);
                } catch (Exception ignored) {
                    rotation = 0;
                }
            }
            codec = MediaCodec.createDecoderByType(mime);
            try {
                // Max width and height hints use the target side (at least 64). A failure to set
                // them is ignored and does not stop decoding.
                videoFormat.setInteger(MediaFormat.KEY_MAX_WIDTH, Math.max(64, targetSide));
                videoFormat.setInteger(MediaFormat.KEY_MAX_HEIGHT, Math.max(64, targetSide));
            } catch (Exception ignored) {}
            try {
                // Configuring with a null surface leaves decoded frames in output buffers, where
                // getOutputImage can read them. If configure fails, the codec is released here and
                // an empty list is returned so the retriever path runs.
                codec.configure(videoFormat, null, null, 0);
            } catch (Exception e) {
                Log.w(TAG, "codec-surface", e);
                try { codec.release(); } catch (Exception ignored) {}
                codec = null;
                return frames;
            }
            codec.start();

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Seconds per output frame; at 24 fps this is about 0.0417 s.
            double spf = 1.0 / Math.max(4.0, fps);
            float startSec = Math.max(0f, startTimeSec);
            double nextFrameTime = startSec;
            // Seeking happens only for starts beyond 40 ms. SEEK_TO_PREVIOUS_SYNC lands on a
            // keyframe at or before the start, so the first decoded frame can come earlier than
            // startSec, and the first-frame rule below keeps it anyway.
            if (startSec > 0.04f) {
                try {
                    extractor.seekTo((long) (startSec * 1_000_000f), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                } catch (Exception ignored) {}
            }
            // Input stops after this sample time. It is start plus duration (at least 0.2 s) plus
            // 80 ms of slack; for example, start 1 s and duration 2 s give 3,080,000 µs.
            long endUs = (long) ((startSec + Math.max(0.2f, durationSec)) * 1_000_000f) + 80_000L;
            // Wall-clock limit of 32 s for the whole decode loop.
            long deadline = System.currentTimeMillis() + 32_000L;

            boolean sawInputEOF = false;
            boolean sawOutputEOF = false;
            // Counts consecutive INFO_TRY_AGAIN_LATER results. With 8 ms output timeouts, 400 of
            // them is roughly 3.2 s or more with no output before the loop gives up.
            int idleEmptyReads = 0;
            int jpegQ = jpegQ(targetSide);
            // Two worker threads encode JPEGs. The semaphore's four permits limit how many
            // submitted jobs, and so how many decoded bitmaps, are outstanding at once.
            int poolSize = 2;
            ExecutorService pool = Executors.newFixedThreadPool(poolSize);
            final Semaphore jpegSlots = new Semaphore(poolSize * 2);
            // JPEG jobs submitted to the worker pool; their futures are
            // collected in submit order.
            ArrayList<Future<Frame>> pending = new ArrayList<>();

            try {
                while (!sawOutputEOF) {
                    // Pending jobs count toward the cap. Each iteration adds at most one frame, so
                    // frames plus pending never exceeds maxFrames.
                    if (frames.size() + pending.size() >= maxFrames) break;
                    if (idleEmptyReads >= 400) break;
                    if (System.currentTimeMillis() > deadline) break;

                    // At most one sample is fed per iteration, until end of input has been queued.
                    if (!sawInputEOF) {
                        int inIdx = codec.dequeueInputBuffer(8_000L);
                        if (inIdx >= 0) {
                            ByteBuffer inBuf = codec.getInputBuffer(inIdx);
                            // A null input buffer is queued back empty so that its index is
                            // returned to the codec.
                            if (inBuf == null) {
                                codec.queueInputBuffer(inIdx, 0, 0, 0, 0);
                            } else {
                                inBuf.clear();
                                int sz = extractor.readSampleData(inBuf, 0);
                                long pts = extractor.getSampleTime();
                                // sz < 0 means the extractor has no more samples, and pts > endUs
                                // means the range is done. Either way an END_OF_STREAM buffer is
                                // queued so the decoder flushes what it holds and later reports
                                // output EOS.
                                if (sz < 0 || pts > endUs) {
                                    codec.queueInputBuffer(inIdx, 0, 0, 0,
                                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                    sawInputEOF = true;
                                } else {
                                    // Negative sample times are clamped to 0 before queueing.
                                    codec.queueInputBuffer(inIdx, 0, sz, Math.max(0L, pts), 0);
                                    extractor.advance();
                                }
                            }
                        }
                    }

                    int outIdx = codec.dequeueOutputBuffer(info, 8_000L);
                    // Negative indexes are status codes (INFO_TRY_AGAIN_LATER = -1,
                    // INFO_OUTPUT_FORMAT_CHANGED = -2, INFO_OUTPUT_BUFFERS_CHANGED = -3),
                    // not real buffers.
                    if (outIdx == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        idleEmptyReads++;
                        continue;
                    }
                    if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
                        || outIdx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED
                        || outIdx < 0) {
                        // Status results are not buffers, but they do show the codec is active, so
                        // the idle counter resets.
                        idleEmptyReads = 0;
                        continue;
                    }
                    // The EOS buffer can still carry a frame. It is handled below, and the loop
                    // ends after this iteration.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) sawOutputEOF = true;

                    boolean keepFrame = false;
                    // Empty buffers and codec-config buffers never become frames, but they are
                    // still released below.
                    if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        // The 0.45-interval tolerance keeps frames that arrive slightly early. At
                        // 24 fps spf is about 0.0417 s, so a frame up to about 19 ms before
                        // nextFrameTime is taken. nextFrameTime is then reset from the kept
                        // frame's own time, so gaps do not accumulate, but never below startSec.
                        float pts = Math.max(0f, info.presentationTimeUs / 1_000_000f);
                        // Keep the first frame, frames reaching the next sample
                        // time, and the final frame of the stream.
                        if (frames.isEmpty() && pending.isEmpty()) keepFrame = true;
                        else if (pts + spf * 0.45 >= nextFrameTime) keepFrame = true;
                        else if (sawOutputEOF) keepFrame = true;
                        // The bitmap is read before releaseOutputBuffer because the Image is
                        // backed by the output buffer. The rendered flag makes sure the buffer is
                        // released once, through the finally block, even if the first release
                        // throws.
                        if (keepFrame) {
                            boolean rendered = false;
                            Bitmap bmp = null;
                            try {
                                bmp = bitmapFromCodec(codec, outIdx, rotation, targetSide);
                                codec.releaseOutputBuffer(outIdx, false);
                                rendered = true;
                                if (bmp != null) {
                                    enqueueJpeg(frames, pending, pool, jpegSlots, bmp, pts, jpegQ);
                                    // nextFrameTime moves on only when a bitmap was produced, so a
                                    // failed conversion lets the next frame try for the same slot.
                                    // Example at 24 fps: keeping 1.00 s sets the next target to
                                    // about 1.0417 s. A frame at 1.02 s (1.02 + 0.0188 < 1.0417)
                                    // is skipped, and one at 1.03 s is kept.
                                    nextFrameTime = Math.max(startSec, pts + spf);
                                }
                            } finally {
                                if (!rendered) {
                                    try { codec.releaseOutputBuffer(outIdx, false); } catch (Exception ignored) {}
                                }
                            }
                        } else {
                            try { codec.releaseOutputBuffer(outIdx, false); } catch (Exception ignored) {}
                        }
                    } else {
                        try { codec.releaseOutputBuffer(outIdx, false); } catch (Exception ignored) {}
                    }
                    // A real output buffer ends any idle streak.
                    idleEmptyReads = 0;
                }
                // Collect the remaining JPEG futures before the list is
                // handed back, so callers see fully-ready frames.
                for (Future<Frame> f : pending) {
                    // Each job gets up to 8 s. A timeout, an exception or a null result drops that
                    // frame. Results of 32 bytes or fewer are dropped, matching the threshold
                    // inside the job.
                    try {
                        Frame out = f.get(8, TimeUnit.SECONDS);
                        if (out != null && out.jpeg != null && out.jpeg.length > 32) frames.add(out);
                    } catch (Exception ignored) {}
                }
                // Synchronously encoded frames were added before the pooled
                // ones, so restore presentation-time order.
                if (pending.size() > 0) {
                    // Collections.sort is stable, so frames with equal times keep their insertion
                    // order.
                    Collections.sort(frames, new Comparator<Frame>() {
                        @Override public int compare(Frame a, Frame b) {
                            return Float.compare(a.time, b.time);
                        }
                    });
                }
            } finally {
                // The pool is shut down whatever happens. It gets 6 s to finish running jobs
                // before shutdownNow interrupts them.
                pool.shutdown();
                try { if (!pool.awaitTermination(6, TimeUnit.SECONDS)) pool.shutdownNow(); }
                catch (InterruptedException ignored) { pool.shutdownNow(); }
            }
        } catch (Exception e) {
            // Any failure is only logged. The list as it stands is returned, and pool results not
            // yet collected by the loop above are not added.
            Log.w(TAG, "codec", e);
        } finally {
            // Codec and extractor are stopped and released on every path, and each step's failure
            // is ignored so the rest still runs.
            if (codec != null) {
                try { codec.stop(); } catch (Exception ignored) {}
                try { codec.release(); } catch (Exception ignored) {}
            }
            try { extractor.release(); } catch (Exception ignored) {}
        }
        return frames;
    }

    /** Submit a JPEG encode to the worker pool so the decode loop stays
     *  free. If no slot is free or the submit fails, the frame is encoded
     *  synchronously instead. */
    private static void enqueueJpeg(
        final ArrayList<Frame> frames,
        final ArrayList<Future<Frame>> pending,
        final ExecutorService pool,
        final Semaphore jpegSlots,
        final Bitmap bmp,
        final float time,
        final int jpegQ
    ) {
        // tryAcquire does not block. When all four permits are taken, the frame is encoded on the
        // decode thread instead. Whichever path encodes the bitmap also recycles it, so the caller
        // must not touch bmp after this call.
        boolean submitted = false;
        if (jpegSlots.tryAcquire()) {
            try {
                // The job owns its permit. It releases it in finally after recycling the bitmap,
                // whether or not encoding succeeded.
                pending.add(pool.submit(new Callable<Frame>() {
                    @Override public Frame call() {
                        try {
                            byte[] j = jpeg(bmp, jpegQ);
                            // A null or tiny encode is turned into a null result, which the
                            // collector skips.
                            if (j == null || j.length <= 32) return null;
                            return new Frame(time, j);
                        } finally {
                            if (bmp != null && !bmp.isRecycled()) bmp.recycle();
                            jpegSlots.release();
                        }
                    }
                }));
                submitted = true;
            } catch (Exception e) {
                // When submit throws, the permit taken above is returned and the frame falls
                // through to synchronous encoding.
                jpegSlots.release();
                submitted = false;
            }
        }
        if (!submitted) {
            try {
                byte[] j = jpeg(bmp, jpegQ);
                // The same 32-byte minimum as the pooled path applies here.
                if (j != null && j.length > 32) {
                    frames.add(new Frame(time, j));
                }
            } finally {
                if (bmp != null && !bmp.isRecycled()) bmp.recycle();
            }
        }
    }

    /**
     * Convert a decoded codec output buffer into a rotated, scaled Bitmap by
     * reading its YUV_420_888 planes through {@link MediaCodec#getOutputImage(int)}.
     * Returns null when no output image is available.
     */
    private static Bitmap bitmapFromCodec(MediaCodec codec, int outIdx, int rotation, int targetSide) {
        // Returns null instead of throwing: a missing Image, a failed conversion or any error in
        // rotation or scaling all end as null.
        Image image = null;
        Bitmap bmp = null;
        try {
            try {
                image = codec.getOutputImage(outIdx);
            } catch (Exception ignored) {
                image = null;
            }
            if (image != null) {
                try {
                    bmp = imageToBitmap(image, targetSide);
                } finally {
                    // The Image is closed right after conversion, before the caller releases the
                    // output buffer behind it.
                    image.close();
                }
            }
            if (bmp == null) return null;
            if (rotation != 0) {
                // A 90 or 270 degree rotation swaps width and height. For example, 270x480 from a
                // 480x270 frame.
                Matrix m = new Matrix();
                m.postRotate(rotation);
                Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0,
                    bmp.getWidth(), bmp.getHeight(), m, false);
                // createBitmap can return the source unchanged, so the old bitmap is recycled only
                // when a new one was made.
                if (rotated != bmp) {
                    bmp.recycle();
                    bmp = rotated;
                }
            }
            // imageToBitmap reduces only by powers of two. fit finishes the job, bringing the long
            // side exactly to the target.
            Bitmap scaled = fit(bmp, targetSide);
            if (scaled != bmp) {
                bmp.recycle();
                bmp = scaled;
            }
            return bmp;
        } catch (Exception e) {
            Log.w(TAG, "bmp-codec", e);
            return null;
        }
    }

    /**
     * Builds a reduced NV21 frame straight from the three planes, then converts it to ARGB,
     * falling back to a JPEG round trip if needed. Worked sample: 1920x1080 with target 480
     * doubles sample to 4 (1920/4 = 480, not above 480), giving 480x270. The & ~1 keeps both sides
     * even for 2x2 chroma blocks.
     */
    private static Bitmap imageToBitmap(Image src, int targetSide) {
        int srcW = src.getWidth();
        int srcH = src.getHeight();
        // Downsample the three YUV_420_888 planes into an NV21 buffer.
        if (srcW < 2 || srcH < 2) return null;
        int sample = 1;
        int target = Math.max(64, targetSide);
        while (Math.max(srcW, srcH) / sample > target) sample *= 2;
        if (sample < 1) sample = 1;
        int outW = Math.max(2, (srcW / sample) & ~1);
        int outH = Math.max(2, (srcH / sample) & ~1);

        Image.Plane[] planes = src.getPlanes();
        if (planes.length < 3) return null;
        ByteBuffer yBuf = planes[0].getBuffer();
        ByteBuffer uBuf = planes[1].getBuffer();
        ByteBuffer vBuf = planes[2].getBuffer();
        int yRow = planes[0].getRowStride();
        int uvRow = planes[1].getRowStride();
        int uvPx = Math.max(1, planes[1].getPixelStride());

        int nv21Size = outW * outH * 3 / 2;
        byte[] nv21 = new byte[nv21Size];
        int p = 0;
        for (int row = 0; row < outH; row++) {
            int base = row * sample * yRow;
            for (int col = 0; col < outW; col++) {
                int idx = base + col * sample;
                // Out-of-range luma indexes leave that output byte at 0 but still advance p, so
                // rows stay aligned.
                if (idx < 0 || idx >= yBuf.capacity()) { p++; continue; }
                nv21[p++] = yBuf.get(idx);
            }
        }
        int cpos = outW * outH;
        int halfH = Math.max(1, srcH / 2);
        int halfW = Math.max(1, srcW / 2);
        int outHalfH = outH / 2;
        int outHalfW = outW / 2;
        // Chroma planes are half size, so output chroma row r matches source chroma row r *
        // sample. Indexes are clamped to the last chroma row and column. Plane 1's row and pixel
        // strides are used for both U and V.
        for (int row = 0; row < outHalfH; row++) {
            int vPos = Math.min(halfH - 1, row * sample) * uvRow;
            for (int col = 0; col < outHalfW; col++) {
                int idx = vPos + Math.min(halfW - 1, col * sample) * uvPx;
                // V is written before U, which is the NV21 order nv21ToBitmap reads.
                if (cpos + 1 < nv21.length) {
                    if (idx >= 0 && idx < vBuf.capacity()) nv21[cpos] = vBuf.get(idx);
                    if (idx >= 0 && idx < uBuf.capacity()) nv21[cpos + 1] = uBuf.get(idx);
                }
                cpos += 2;
            }
        }
        try {
            // Direct integer conversion comes first. A null result or any Throwable, including an
            // allocation failure, falls back to a quality-100 JPEG encode and decode of the same
            // NV21 data.
            Bitmap fast = nv21ToBitmap(nv21, outW, outH);
            if (fast != null) return fast;
        } catch (Throwable ignored) {}

        YuvImage yuv = new YuvImage(nv21, ImageFormat.NV21, outW, outH, null);
        ByteArrayOutputStream baos = new ByteArrayOutputStream(outW * outH / 4);
        if (!yuv.compressToJpeg(new Rect(0, 0, outW, outH), 100, baos)) return null;
        byte[] jpeg = baos.toByteArray();
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /** NV21 → ARGB_8888 conversion using integer YUV math (BT.601). */
    private static Bitmap nv21ToBitmap(byte[] nv21, int w, int h) {
        // Each chroma row of w bytes serves two luma rows, and each V,U pair serves two columns.
        // This is why row >> 1 and col & ~1 are used below.
        if (nv21 == null || w < 2 || h < 2) return null;
        int ySize = w * h;
        if (nv21.length < ySize * 3 / 2) return null;
        int[] argb = new int[w * h];
        int yPos = 0;
        for (int row = 0; row < h; row++) {
            int uvRow = ySize + (row >> 1) * w;
            for (int col = 0; col < w; col++) {
                int yy = nv21[yPos] & 0xff;
                int uvIdx = uvRow + (col & ~1);
                int v = (nv21[uvIdx] & 0xff) - 128;
                int u = (nv21[uvIdx + 1] & 0xff) - 128;
                // Worked values: Y = 235 with U = V = 128 gives c = 219, so every channel is (298
                // * 219 + 128) >> 8 = 255 (white). Y = 16 gives 0 (black). Y below 16 is clamped
                // to 0 first.
                int c = yy - 16;
                if (c < 0) c = 0;
                int r = (298 * c + 409 * v + 128) >> 8;
                int g = (298 * c - 100 * u - 208 * v + 128) >> 8;
                int b = (298 * c + 516 * u + 128) >> 8;
                if (r < 0) r = 0; else if (r > 255) r = 255;
                if (g < 0) g = 0; else if (g > 255) g = 255;
                if (b < 0) b = 0; else if (b > 255) b = 255;
                argb[yPos] = 0xff000000 | (r << 16) | (g << 8) | b;
                yPos++;
            }
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
    }

    /** Repack a YUV_420_888 Image at full size into an NV21 byte[]. */
    private static byte[] yuv420ToNv21(Image image) {
        // Copies every pixel with no sampling and no index checks, so the planes must hold at
        // least the rows and strides the loops read. Plane 1's strides are used for both chroma
        // planes.
        int w = image.getWidth();
        int h = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer yBuf = planes[0].getBuffer();
        ByteBuffer uBuf = planes[1].getBuffer();
        ByteBuffer vBuf = planes[2].getBuffer();
        int yRowStride = planes[0].getRowStride();
        int uvRowStride = planes[1].getRowStride();
        int uvPixelStride = planes[1].getPixelStride();
        int ySize = w * h;
        int nv21Size = ySize * 3 / 2;
        byte[] nv21 = new byte[nv21Size];
        int pos = 0;
        // Copy Y plane (may have row padding)
        for (int row = 0; row < h; row++) {
            int base = row * yRowStride;
            for (int col = 0; col < w; col++) {
                nv21[pos++] = yBuf.get(base + col);
            }
        }
        // Interleave V and U into NV21 order (V first).
        int cpos = ySize;
        for (int row = 0; row < h / 2; row++) {
            int vBase = row * uvRowStride;
            for (int col = 0; col < w / 2; col++) {
                int vIdx = vBase + col * uvPixelStride;
                nv21[cpos++] = vBuf.get(vIdx);
                nv21[cpos++] = uBuf.get(vIdx);
            }
        }
        return nv21;
    }

    // --- retriever fallback ---

    private static List<Frame> decodeWithRetriever(
        File src, float fps, int targetSide, float durationSec, int maxFrames, float startTimeSec
    ) {
        // Samples one frame every spf seconds from startSec, capped at maxFrames and 32 s of wall
        // time. It returns whatever was gathered, including an empty list if the source cannot be
        // opened.
        List<Frame> frames = new ArrayList<>();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(src.getAbsolutePath());
            double spf = 1.0 / Math.max(4.0, fps);
            float startSec = Math.max(0f, startTimeSec);
            // API 27 and above asks for the closest frame to each time; earlier levels ask for the
            // closest sync frame.
            int opt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1
                ? MediaMetadataRetriever.OPTION_CLOSEST
                : MediaMetadataRetriever.OPTION_CLOSEST_SYNC;
            long deadline = System.currentTimeMillis() + 32_000L;
            for (int i = 0; i < maxFrames; i++) {
                if (System.currentTimeMillis() > deadline) break;
                // Times are clamped just below the range end. For example, start 0, duration 2 s
                // and 24 fps give a cap of 50: i = 10 is about 0.4167 s, while i = 48 and 49 are
                // both clamped to 1.999 s and share that time.
                float t = (float) Math.min(startSec + durationSec - 0.001, startSec + i * spf);
                if (t < 0) t = 0;
                Bitmap bmp = null;
                try {
                    bmp = retriever.getFrameAtTime((long) (t * 1_000_000f), opt);
                } catch (Exception ignored) {}
                // If the very first lookup fails, a keyframe at time 0 is tried once.
                if (bmp == null && i == 0) {
                    try { bmp = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC); }
                    catch (Exception ignored) {}
                }
                // A missing frame before any success just skips that slot. After at least one
                // frame exists, it ends sampling.
                if (bmp == null) {
                    if (!frames.isEmpty()) break;
                    continue;
                }
                try {
                    Bitmap scaled = fit(bmp, targetSide);
                    if (scaled != bmp) { bmp.recycle(); bmp = scaled; }
                    // Unlike the codec path, retriever JPEGs are kept at any size.
                    frames.add(new Frame(t, jpeg(bmp, jpegQ(targetSide))));
                } finally {
                    if (bmp != null && !bmp.isRecycled()) bmp.recycle();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "mmr", e);
        } finally {
            try { retriever.release(); } catch (Exception ignored) {}
        }
        return frames;
    }

    /**
     * The duration metadata is a millisecond string, converted here to seconds. A missing value, a
     * parse error or an unreadable file all give 0.
     */
    private static float probeDuration(File src) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(src.getAbsolutePath());
            String raw = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (raw == null) return 0f;
            return Math.max(0f, Long.parseLong(raw) / 1000f);
        } catch (Exception e) {
            return 0f;
        } finally {
            try { retriever.release(); } catch (Exception ignored) {}
        }
    }

    /**
     * Scales so the long edge equals the target, treating targets under 64 as 64, and never scales
     * up. Example: 4000x3000 at 1080 uses scale 0.27, giving 1080x810. The source itself is
     * returned when no scaling is needed, so callers check identity before recycling.
     */
    private static Bitmap fit(Bitmap src, int target) {
        int w = src.getWidth();
        int h = src.getHeight();
        int longEdge = Math.max(w, h);
        int side = Math.max(64, target);
        if (longEdge <= side) return src;
        float scale = side / (float) longEdge;
        int nw = Math.max(2, Math.round(w * scale));
        int nh = Math.max(2, Math.round(h * scale));
        return Bitmap.createScaledBitmap(src, nw, nh, true);
    }

    private static byte[] jpeg(Bitmap bitmap, int quality) {
        // 64 KiB is only the starting capacity, and the stream grows as needed.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(64 * 1024);
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        return baos.toByteArray();
    }

    /**
     * Finds the largest power of two that still keeps the long side at or above the target. For
     * example, 1000 px with target 1080 gives 1, and 4320 px gives 4.
     */
    private static int sampleFor(int w, int h, int target) {
        int longest = Math.max(1, Math.max(w, h));
        int s = 1;
        while (longest / (s * 2) >= target) s *= 2;
        return Math.max(1, s);
    }

    /**
     * Frames hold only byte arrays, so clearing the list is all that is needed; no bitmaps are
     * recycled here.
     */
    private static void release(List<Frame> frames) {
        frames.clear();
    }

    /** JPEG quality for the target side: 100 from 1080, 98 from 720, else 92. */
    private static int jpegQ(int target) {
        if (target >= 1080) return 100;
        if (target >= 720) return 98;
        return 92;
    }

    /**
     * One sampled frame: its time in seconds and its encoded JPEG bytes, both fixed at
     * construction.
     */
    private static final class Frame {
        final float time;
        final byte[] jpeg;

        Frame(float time, byte[] jpeg) {
            this.time = time;
            this.jpeg = jpeg;
        }
    }
}
