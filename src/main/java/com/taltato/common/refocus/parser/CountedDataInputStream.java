/*
 * Wraps a stream, keeps a running count of the bytes consumed through it, and decodes 16-, 32- and
 * 64-bit integers from an 8-byte buffer in a settable byte order. Every read and skip adds what it
 * actually got to the count, and mark and reset save and restore it. This lets skipTo seek to an
 * absolute offset measured from the start of this stream.
 */
package com.taltato.common.refocus.parser;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An input stream that counts the bytes it has passed and reads integers in a chosen byte order
 * (big-endian by default).
 */
public class CountedDataInputStream extends FilterInputStream {
    private int mCount = 0;
    private int mMarkCount = 0;
    private final byte[] mByteArray = new byte[8];
    /**
     * Wraps mByteArray, so bytes read into the array are decoded through the buffer in its current
     * order; both are shared by every integer read.
     */
    private final ByteBuffer mByteBuffer = ByteBuffer.wrap(mByteArray);

    public CountedDataInputStream(InputStream in) {
        super(in);
    }

    public int getReadByteCount() {
        return mCount;
    }

    @Override
    public int read(byte[] b) throws IOException {
        int r = in.read(b);
        // End of stream (-1) adds nothing to the count.
        mCount += (r >= 0) ? r : 0;
        return r;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int r = in.read(b, off, len);
        mCount += (r >= 0) ? r : 0;
        return r;
    }

    @Override
    public int read() throws IOException {
        int r = in.read();
        mCount += (r >= 0) ? 1 : 0;
        return r;
    }

    @Override
    public long skip(long length) throws IOException {
        long skip = in.skip(length);
        mCount += (int) skip;
        return skip;
    }

    @Override
    public synchronized void mark(int readlimit) {
        super.mark(readlimit);
        mMarkCount = mCount;
    }

    /** Returning to the mark rewinds the count with it. */
    @Override
    public synchronized void reset() throws IOException {
        in.reset();
        mCount = mMarkCount;
    }

    public void skipOrThrow(long length) throws IOException {
        // A partial skip is treated as end of stream.
        if (skip(length) != length) {
            throw new EOFException();
        }
    }

    /** Skips forward to the absolute position target, which must not lie behind the count. */
    public void skipTo(long target) throws IOException {
        long cur = mCount;
        long diff = target - cur;
        // E.g. with count 100, target 80 gives -20 and throws, while target 120 skips 20.
        if (diff < 0) {
            throw new IOException("cannot skip backwards to " + target + " from " + cur);
        }
        skipOrThrow(diff);
    }

    public void readOrThrow(byte[] b, int off, int len) throws IOException {
        int r = read(b, off, len);
        // Only one read call is made, so a read that returns fewer than len bytes throws
        // EOFException just as the stream end does.
        if (r != len) {
            throw new EOFException();
        }
    }

    public void readOrThrow(byte[] b) throws IOException {
        readOrThrow(b, 0, b.length);
    }

    public void setByteOrder(ByteOrder order) {
        mByteBuffer.order(order);
    }

    public ByteOrder getByteOrder() {
        return mByteBuffer.order();
    }

    public short readShort() throws IOException {
        readOrThrow(mByteArray, 0, 2);
        // Rewinding makes getShort decode bytes 0 and 1; 0x01 0x02 gives 258 in big-endian and 513
        // in little-endian.
        mByteBuffer.rewind();
        return mByteBuffer.getShort();
    }

    public int readUnsignedShort() throws IOException {
        // Masking drops the sign extension: bytes 0xFF 0xFF give -1 from readShort and 65535 here.
        return readShort() & 0xffff;
    }

    public int readInt() throws IOException {
        readOrThrow(mByteArray, 0, 4);
        mByteBuffer.rewind();
        return mByteBuffer.getInt();
    }

    public long readUnsignedInt() throws IOException {
        // The long mask keeps the top bit as a value, so 0xFFFFFFFF gives 4294967295 instead of
        // -1.
        return readInt() & 0xffffffffL;
    }

    public long readLong() throws IOException {
        readOrThrow(mByteArray, 0, 8);
        mByteBuffer.rewind();
        return mByteBuffer.getLong();
    }
}
