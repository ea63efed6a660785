package com.alnevio.sdk.internal.protocol;

import com.alnevio.sdk.FrameTooLargeException;
import com.alnevio.sdk.MalformedUtf8Exception;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/** Synchronous byte framer for bounded strict UTF-8 JSON Lines. Every byte is
 *  validated as it is appended to the current frame. */
public final class BoundedUtf8JsonlFramer {

    /**
     * 32 MiB, i.e. 32 × 1024 × 1024 bytes.
     */
    public static final int DEFAULT_MAX_FRAME_BYTES = 33_554_432;

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final int READ_CHUNK = 8192;

    private final InputStream in;
    private final int maxFrameBytes;
    private final byte[] readBuffer = new byte[READ_CHUNK];
    private int readPos;
    private int readLimit;
    private boolean eof;

    /**
     * Starts small and doubles on demand; frame state survives across fill() calls, so one line
     * may span many reads.
     */
    private byte[] frame = new byte[256];
    private int frameLength;
    private int pendingContinuations;
    private int firstContinuationLo;
    private int firstContinuationHi;
    private boolean firstContinuationPending;
    private boolean skippingRejectedLine;

    public BoundedUtf8JsonlFramer(InputStream in) {
        this(in, DEFAULT_MAX_FRAME_BYTES);
    }

    public BoundedUtf8JsonlFramer(InputStream in, int maxFrameBytes) {
        if (in == null) {
            throw new NullPointerException("in");
        }
        if (maxFrameBytes <= 0) {
            throw new IllegalArgumentException("maxFrameBytes must be positive: " + maxFrameBytes);
        }
        this.in = in;
        this.maxFrameBytes = maxFrameBytes;
    }

    public int maxFrameBytes() {
        return maxFrameBytes;
    }

    public boolean isAtEof() {
        return eof;
    }

    /**
     * Blocks until the next complete non-empty frame is available. Returns
     * {@code null} only at EOF. Throws on I/O error, malformed UTF-8 or an
     * oversized frame.
     */
    public String nextFrame() throws IOException {
        for (;;) {
            // Once EOF is seen the stream is never read again; a trailing line without '\n' is
            // still delivered, and every later call returns null.
            if (readPos >= readLimit && eof) {
                return finishAtEof();
            }
            if (readPos >= readLimit && !fill()) {
                return finishAtEof();
            }
            while (readPos < readLimit) {
                byte b = readBuffer[readPos++];
                // The rest of a rejected line, up to and including its '\n', is dropped.
                if (skippingRejectedLine) {
                    skippingRejectedLine = b != '\n';
                    continue;
                }
                if (b == '\n') {
                    String completed = completeFrame();
                    // Blank lines, including a lone "\r", complete to null and are skipped, never
                    // returned.
                    if (completed != null) {
                        return completed;
                    }
                    continue;
                }
                appendByte(b);
            }
        }
    }

    /** Refills the read buffer; returns false at end-of-stream. */
    private boolean fill() throws IOException {
        int n = in.read(readBuffer, 0, readBuffer.length);
        if (n < 0) {
            eof = true;
            return false;
        }
        readPos = 0;
        readLimit = n;
        return true;
    }

    private String finishAtEof() {
        if (frameLength == 0) {
            return null;
        }
        return completeFrame();
    }

    private void appendByte(byte b) {
        // Checked before storing, so a frame of exactly maxFrameBytes is accepted and the next
        // non-newline byte throws. The partial frame is discarded with the remaining bytes of that
        // line, and the next line starts a fresh frame.
        if (frameLength >= maxFrameBytes) {
            resetFrame();
            skippingRejectedLine = true;
            throw new FrameTooLargeException(
                    "JSONL frame exceeds maxFrameBytes=" + maxFrameBytes);
        }
        validateByte(b & 0xFF);
        if (frameLength == frame.length) {
            // Grow the frame buffer, bounded by the configured limit.
            int newCapacity = frame.length << 1;
            // A negative result means the shift overflowed. Capping keeps the buffer within the
            // limit, e.g. limit 1000 grows 256 → 512 → 1000.
            if (newCapacity < 0 || newCapacity > maxFrameBytes) {
                newCapacity = maxFrameBytes;
            }
            byte[] grown = new byte[newCapacity];
            System.arraycopy(frame, 0, grown, 0, frameLength);
            frame = grown;
        }
        frame[frameLength++] = b;
    }

    private String completeFrame() {
        // A '\n' never reaches validateByte, so a sequence cut by a newline or by EOF is caught
        // only here.
        if (pendingContinuations != 0) {
            resetFrame();
            throw new MalformedUtf8Exception(
                    "frame boundary truncates a multi-byte UTF-8 sequence");
        }
        int length = frameLength;
        // Only one trailing '\r' is stripped, so CRLF and LF lines decode alike; the '\r' still
        // counts toward maxFrameBytes.
        if (length > 0 && frame[length - 1] == '\r') {
            length--;
        }
        if (length == 0) {
            resetFrame();
            return null;
        }
        // Every byte was already checked as strict UTF-8, so decoding cannot substitute
        // replacement characters.
        String result = new String(frame, 0, length, UTF_8);
        resetFrame();
        return result;
    }

    private void resetFrame() {
        frameLength = 0;
        pendingContinuations = 0;
        firstContinuationPending = false;
    }

    /** Validates one unsigned byte against shortest-form UTF-8, rejecting NUL,
     *  overlong encodings, surrogate scalars and every value above U+10FFFF. */
    private void validateByte(int b) {
        // Only the first continuation byte uses the narrowed range set by expect(); later ones
        // accept 0x80–0xBF.
        if (pendingContinuations > 0) {
            int lo = firstContinuationPending ? firstContinuationLo : 0x80;
            int hi = firstContinuationPending ? firstContinuationHi : 0xBF;
            if (b < lo || b > hi) {
                failUtf8("illegal UTF-8 continuation byte 0x" + Integer.toHexString(b));
            }
            firstContinuationPending = false;
            pendingContinuations--;
            return;
        }
        if (b < 0x80) {
            if (b == 0) {
                failUtf8("NUL byte is forbidden in JSONL frames");
            }
            return;
        }
        if (b <= 0xBF) {
            failUtf8("unexpected UTF-8 continuation byte 0x" + Integer.toHexString(b));
            return;
        }
        if (b <= 0xC1) {
            failUtf8("overlong UTF-8 encoding (lead byte 0x" + Integer.toHexString(b) + ")");
            return;
        }
        // 0xC2–0xDF leads a two-byte sequence.
        if (b <= 0xDF) {
            expect(1, 0x80, 0xBF);
        } else if (b == 0xE0) {
            expect(2, 0xA0, 0xBF); // rejects overlong
        } else if (b == 0xED) {
            expect(2, 0x80, 0x9F); // rejects UTF-16 surrogate scalars
        } else if (b <= 0xEF) {
            expect(2, 0x80, 0xBF);
        } else if (b == 0xF0) {
            // 0xF0 with a first continuation of at least 0x90, and 0xF4 with one of at most 0x8F,
            // keep four-byte scalars within U+10000–U+10FFFF; 0xF5–0xFF fall to the error branch.
            expect(3, 0x90, 0xBF); // rejects overlong
        } else if (b <= 0xF3) {
            expect(3, 0x80, 0xBF);
        } else if (b == 0xF4) {
            expect(3, 0x80, 0x8F); // rejects above U+10FFFF
        } else {
            failUtf8("illegal UTF-8 lead byte 0x" + Integer.toHexString(b));
        }
    }

    private void expect(int continuations, int firstLo, int firstHi) {
        pendingContinuations = continuations;
        firstContinuationLo = firstLo;
        firstContinuationHi = firstHi;
        firstContinuationPending = true;
    }

    /**
     * Resetting before throwing leaves the framer usable; the rest of the line after the bad byte
     * is dropped, and the next line begins a new frame.
     */
    private void failUtf8(String reason) {
        resetFrame();
        skippingRejectedLine = true;
        throw new MalformedUtf8Exception(reason);
    }
}
