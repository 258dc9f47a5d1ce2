/*
 * Writes shorts, ints and Rationals to a wrapped stream in a selectable byte order, using one
 * 4-byte ByteBuffer as scratch space for every call and returning this for chaining.
 */
package com.taltato.common.refocus.parser;

import android.util.Rational;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class OrderedDataOutputStream extends FilterOutputStream {
    /**
     * The byte order defaults to big-endian until setByteOrder changes it.
     */
    private final ByteBuffer mByteBuffer;

    public OrderedDataOutputStream(OutputStream out) {
        super(out);
        mByteBuffer = ByteBuffer.allocate(4);
    }

    public OrderedDataOutputStream setByteOrder(ByteOrder order) {
        mByteBuffer.order(order);
        return this;
    }

    public OrderedDataOutputStream writeShort(short val) throws IOException {
        mByteBuffer.rewind();
        mByteBuffer.putShort(val);
        // Only the first two bytes are written, so 0x1234 goes out as 12 34 in big-endian order or
        // 34 12 in little-endian order.
        out.write(mByteBuffer.array(), 0, 2);
        return this;
    }

    public OrderedDataOutputStream writeInt(int val) throws IOException {
        mByteBuffer.rewind();
        mByteBuffer.putInt(val);
        out.write(mByteBuffer.array());
        return this;
    }

    /**
     * Produces eight bytes, numerator first and then denominator, each in the current byte order.
     */
    public OrderedDataOutputStream writeRational(Rational val) throws IOException {
        writeInt(val.getNumerator());
        writeInt(val.getDenominator());
        return this;
    }
}
