/*
 * Decodes a PNG or APNG held in memory into full-size frame bitmaps and plays them as a Drawable.
 * decode walks the chunks once, collecting IHDR, the acTL play count, each fcTL with its image
 * data, and the other chunks seen before the first fcTL. It then rebuilds every frame as a
 * standalone PNG, decodes it, composes it onto one running canvas and keeps a copy of the result
 * per frame. At play time start resets to frame 0 and schedules mNextFrame, which advances the
 * index and reschedules itself until the play count is reached; draw paints whichever frame is
 * current, scaled to the bounds.
 */
package com.polidea.apngimagecontainer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

/**
 * An animated PNG: each frame is composed onto the full image as its fcTL says, and the frames are
 * shown in turn by their delays while running.
 */
public class ApngDrawable extends Drawable implements Animatable {

    /**
     * Compared with the first eight bytes of the input; Arrays.copyOf pads a shorter input with
     * zeros, so short input fails the match instead of throwing.
     */
    private static final byte[] SIGNATURE = {(byte) 137, 80, 78, 71, 13, 10, 26, 10};
    /**
     * Dispose and blend values as fcTL stores them; dispose 0 and blend 1 have no constant and
     * take the default paths in decode, which are leave-as-is and draw-over.
     */
    private static final int DISPOSE_OP_BACKGROUND = 1;
    private static final int DISPOSE_OP_PREVIOUS = 2;
    private static final int BLEND_OP_SOURCE = 0;

    /**
     * Parallel to mDelays: mDelays[i] is how many milliseconds mFrames[i] stays up.
     */
    private final Bitmap[] mFrames;
    private final int[] mDelays;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Zero means loop forever, because mNextFrame stops only when this is positive.
     */
    private int mNumPlays;
    /**
     * Completed passes since the last start.
     */
    private int mPlays;
    private int mCurrentFrame;
    private boolean mRunning;
    private ApngPlayListener mPlayListener;

    private final Runnable mNextFrame = new Runnable() {
        @Override
        public void run() {
            // Only leaving the last frame ends a pass; for example, with three frames and
            // mNumPlays 1, leaving frame 2 makes mPlays 1 and stops, so the image rests on its
            // last frame.
            if (mCurrentFrame == mFrames.length - 1) {
                mPlays++;
                // The last loop ends on its last frame.
                if (mNumPlays > 0 && mPlays >= mNumPlays) {
                    stop();
                    return;
                }
                // Reported only when another pass follows.
                if (mPlayListener != null) {
                    mPlayListener.onAnimationRepeat(ApngDrawable.this);
                }
            }
            mCurrentFrame = (mCurrentFrame + 1) % mFrames.length;
            invalidateSelf();
            // The delay is that of the frame now shown, so each frame stays up for its own delay.
            scheduleSelf(this, SystemClock.uptimeMillis() + mDelays[mCurrentFrame]);
        }
    };

    /**
     * Private: decode is the only way to build one.
     */
    private ApngDrawable(Bitmap[] frames, int[] delays, int numPlays) {
        mFrames = frames;
        mDelays = delays;
        mNumPlays = numPlays;
    }

    /**
     * Decodes an APNG; a PNG with no acTL is one still frame that plays once.
     */
    static ApngDrawable decode(byte[] png) throws IOException {
        if (!Arrays.equals(Arrays.copyOf(png, SIGNATURE.length), SIGNATURE)) {
            throw new IOException("Not a PNG");
        }
        // wrap without slice keeps absolute indices, so in.position() is an index into png and can
        // be mixed with png offsets below.
        ByteBuffer in = ByteBuffer.wrap(png, SIGNATURE.length, png.length - SIGNATURE.length);
        byte[] header = null;
        int numPlays = 1;
        boolean animated = false;
        // Chunks such as PLTE and tRNS, which come before the image data, apply to every frame.
        ByteArrayOutputStream shared = new ByteArrayOutputStream();
        List<FrameControl> frames = new ArrayList<>();
        FrameControl frame = null;
        // Twelve bytes are the length, type and CRC of an empty chunk; a shorter tail is ignored.
        while (in.remaining() >= 12) {
            int length = in.getInt();
            // The type is read straight from the array, so the buffer's position still points at
            // it; start skips past it.
            String type = new String(png, in.position(), 4, "US-ASCII");
            int start = in.position() + 4;
            // slice makes data read from offset 0 of the chunk body.
            ByteBuffer data = ByteBuffer.wrap(png, start, length).slice();
            switch (type) {
                case "IHDR":
                    header = Arrays.copyOfRange(png, start, start + length);
                    break;
                case "acTL":
                    animated = true;
                    // Skips the frame count; the frames are whatever fcTL chunks appear.
                    data.getInt();
                    numPlays = data.getInt();
                    break;
                case "fcTL":
                    // Each fcTL opens a new frame; the IDAT or fdAT chunks that follow append to
                    // it until the next fcTL.
                    frame = new FrameControl(data);
                    frames.add(frame);
                    break;
                case "IDAT":
                    // Image data before the first fcTL is the default image, no frame of the animation.
                    if (frame != null) {
                        frame.data.write(png, start, length);
                    }
                    break;
                case "fdAT":
                    // The first four bytes of an fdAT are its sequence number; the rest is image
                    // data like an IDAT's, so both are concatenated into one stream.
                    frame.data.write(png, start + 4, length - 4);
                    break;
                case "IEND":
                    break;
                default:
                    if (frames.isEmpty()) {
                        // Copies the whole chunk, from its length field (start - 8) through its
                        // CRC (length + 12 bytes), so it can be pasted unchanged into every
                        // frame's PNG.
                        shared.write(png, start - 8, length + 12);
                    }
            }
            // Skips the CRC; chunk CRCs are not checked.
            in.position(start + length + 4);
        }
        if (header == null) {
            throw new IOException("No IHDR");
        }
        // Width and height are the first two big-endian ints of IHDR, and ByteBuffer reads
        // big-endian by default.
        int width = ByteBuffer.wrap(header).getInt(0);
        int height = ByteBuffer.wrap(header).getInt(4);
        if (!animated) {
            // Without acTL the platform decoder reads the whole file as one frame with delay 0 and
            // one play; start then schedules a tick at once, and that tick stops it on that frame.
            Bitmap still = BitmapFactory.decodeByteArray(png, 0, png.length);
            if (still == null) {
                throw new IOException("Undecodable PNG");
            }
            return new ApngDrawable(new Bitmap[]{still}, new int[]{0}, 1);
        }

        // Holds the composed image between frames and starts fully transparent.
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint source = new Paint();
        // SRC replaces the pixels, alpha included; the null paint used for the other blend op
        // draws over them.
        source.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        Paint clear = new Paint();
        clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        Bitmap[] bitmaps = new Bitmap[frames.size()];
        int[] delays = new int[frames.size()];
        for (int i = 0; i < bitmaps.length; i++) {
            FrameControl control = frames.get(i);
            // The IHDR copy is rewritten in place, so each frame's PNG declares that frame's size
            // while every other IHDR field stays shared.
            ByteBuffer.wrap(header).putInt(0, control.width).putInt(4, control.height);
            ByteArrayOutputStream framePng = new ByteArrayOutputStream();
            framePng.write(SIGNATURE);
            writeChunk(framePng, "IHDR", header);
            // Shared chunks go between IHDR and IDAT, the order a PNG needs.
            shared.writeTo(framePng);
            writeChunk(framePng, "IDAT", control.data.toByteArray());
            writeChunk(framePng, "IEND", new byte[0]);
            Bitmap image = BitmapFactory.decodeByteArray(framePng.toByteArray(), 0, framePng.size());
            if (image == null) {
                throw new IOException("Undecodable frame " + i);
            }
            // Taken before drawing, so dispose-previous can restore the canvas as it was before
            // this frame.
            Bitmap previous = control.disposeOp == DISPOSE_OP_PREVIOUS ? output.copy(Bitmap.Config.ARGB_8888, false) : null;
            canvas.drawBitmap(image, control.x, control.y, control.blendOp == BLEND_OP_SOURCE ? source : null);
            // The snapshot is taken after drawing and before disposal, so disposal only affects
            // what later frames are drawn on.
            bitmaps[i] = output.copy(Bitmap.Config.ARGB_8888, false);
            delays[i] = control.delay;
            if (control.disposeOp == DISPOSE_OP_BACKGROUND) {
                // Clears only this frame's rectangle to transparent.
                canvas.drawRect(control.x, control.y, control.x + control.width, control.y + control.height, clear);
            } else if (previous != null) {
                // Drawn with SRC so transparent pixels in the saved copy are restored too, not
                // drawn over.
                canvas.drawBitmap(previous, 0, 0, source);
            }
        }
        return new ApngDrawable(bitmaps, delays, numPlays);
    }

    /**
     * Writes length, type, data and a CRC32 over type plus data; casting the CRC to int keeps its
     * low 32 bits, which is all putInt writes.
     */
    private static void writeChunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes("US-ASCII");
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(typeBytes);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** One fcTL: where a frame goes, how long it shows and how it is composed. */
    private static class FrameControl {
        final int width, height, x, y, delay, disposeOp, blendOp;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        FrameControl(ByteBuffer fcTL) {
            // Skips the sequence number.
            fcTL.getInt();
            width = fcTL.getInt();
            height = fcTL.getInt();
            x = fcTL.getInt();
            y = fcTL.getInt();
            // Both delay parts are unsigned 16-bit values.
            int delayNum = fcTL.getShort() & 0xFFFF;
            int delayDen = fcTL.getShort() & 0xFFFF;
            // Milliseconds are num * 1000 / den, with den 0 read as 100: 1/10 gives 100 ms and 3/0
            // gives 30 ms; at most 65535 * 1000, which fits an int.
            delay = delayNum * 1000 / (delayDen == 0 ? 100 : delayDen);
            disposeOp = fcTL.get();
            blendOp = fcTL.get();
        }
    }

    /**
     * Takes effect at the next end-of-pass check, even mid-play.
     */
    public void setNumPlays(int numPlays) {
        mNumPlays = numPlays;
    }

    public void setPlayListener(ApngPlayListener listener) {
        mPlayListener = listener;
    }

    @Override
    public void start() {
        // Makes a second call a no-op, so the tick is never scheduled twice.
        if (mRunning) {
            return;
        }
        mRunning = true;
        mPlays = 0;
        mCurrentFrame = 0;
        invalidateSelf();
        if (mPlayListener != null) {
            mPlayListener.onAnimationStart(this);
        }
        // Frame 0 stays up for its own delay before the first tick.
        scheduleSelf(mNextFrame, SystemClock.uptimeMillis() + mDelays[0]);
    }

    @Override
    public void stop() {
        if (!mRunning) {
            return;
        }
        mRunning = false;
        // Drops the pending tick; the current frame stays on screen.
        unscheduleSelf(mNextFrame);
        if (mPlayListener != null) {
            mPlayListener.onAnimationEnd(this);
        }
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    @Override
    public void draw(Canvas canvas) {
        // A null source rect scales the whole frame into the bounds.
        canvas.drawBitmap(mFrames[mCurrentFrame], null, getBounds(), mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        // Every frame has the first frame's size: the IHDR size when animated.
        return mFrames[0].getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mFrames[0].getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
