/*
 * Builds direct, native-order NIO buffers from Java arrays and uploads them into GL buffer
 * objects. Each array overload allocates exactly length times element size bytes, copies the data
 * and rewinds to position 0. The gen methods create one buffer name, bind it, upload the whole
 * capacity with GL_STATIC_DRAW and return the name. The buffer is left bound to its target, and
 * the calls need a current GLES 3 context on the calling thread.
 */
package com.taltato.camera.ui.glui;

import android.opengl.GLES30;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public class GLMalloc {

  public static final int BYTES_PER_SHORT = 2;
  public static final int BYTES_PER_INT = 4;
  public static final int BYTES_PER_FLOAT = 4;

  /**
   * Returns a zero-filled buffer with position 0. Nothing is copied in.
   */
  public static ByteBuffer malloc(int capacity) {
    ByteBuffer bb = ByteBuffer.allocateDirect(capacity);
    // GL reads the raw bytes, so multi-byte values must be in the platform's native order.
    bb.order(ByteOrder.nativeOrder());
    return bb;
  }

  /**
   * For example, 6 shorts allocate 12 bytes.
   */
  public static ShortBuffer malloc(short[] data) {
    ByteBuffer bb = ByteBuffer.allocateDirect(data.length * BYTES_PER_SHORT);
    bb.order(ByteOrder.nativeOrder());
    ShortBuffer sb = bb.asShortBuffer();
    sb.put(data);
    ((Buffer) sb).rewind();
    return sb;
  }

  public static IntBuffer malloc(int[] data) {
    ByteBuffer bb = ByteBuffer.allocateDirect(data.length * BYTES_PER_INT);
    bb.order(ByteOrder.nativeOrder());
    IntBuffer ib = bb.asIntBuffer();
    ib.put(data);
    ((Buffer) ib).rewind();
    return ib;
  }

  /**
   * Each Integer is unboxed on put, so a null element throws NullPointerException.
   */
  public static IntBuffer malloc(Integer[] data) {
    ByteBuffer bb = ByteBuffer.allocateDirect(data.length * BYTES_PER_INT);
    bb.order(ByteOrder.nativeOrder());
    IntBuffer ib = bb.asIntBuffer();

    for (int i = 0; i < data.length; i++) {
      ib.put(data[i]);
    }

    ((Buffer) ib).rewind();
    return ib;
  }

  public static FloatBuffer malloc(float[] data) {
    ByteBuffer bb = ByteBuffer.allocateDirect(data.length * BYTES_PER_FLOAT);
    bb.order(ByteOrder.nativeOrder());
    FloatBuffer fb = bb.asFloatBuffer();
    fb.put(data);
    ((Buffer) fb).rewind();
    return fb;
  }

  public static ByteBuffer malloc(byte[] data) {
    ByteBuffer bb = ByteBuffer.allocateDirect(data.length);
    bb.order(ByteOrder.nativeOrder());
    bb.put(data);
    ((Buffer) bb).rewind();
    return bb;
  }
  /**
   * Copies byteCount bytes starting at off. For example, off 4 and byteCount 8 copy data[4] to
   * data[11]. A range past the array end makes put throw IndexOutOfBoundsException.
   */
  public static ByteBuffer malloc(byte[] data, int off, int byteCount) {
    ByteBuffer bb = ByteBuffer.allocateDirect(byteCount);
    bb.order(ByteOrder.nativeOrder());
    bb.put(data, off, byteCount);
    ((Buffer) bb).rewind();
    return bb;
  }

  public static int genArrayBuffer(float[] vertices) {
    return genArrayBuffer(malloc(vertices));
  }

  public static int genArrayBuffer(FloatBuffer data) {
    // Create a new VBO for the vertex data and select it (bind)
    int[] buffers = new int[1];
    GLES30.glGenBuffers(buffers.length, buffers, 0);
    GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, buffers[0]);
    // The size comes from capacity, not remaining, so the whole buffer is uploaded whatever its
    // position. For example, 12 floats upload 48 bytes.
    GLES30.glBufferData(
            GLES30.GL_ARRAY_BUFFER, data.capacity() * BYTES_PER_FLOAT, data, GLES30.GL_STATIC_DRAW);
    ((Buffer) data).clear();
    return buffers[0];
  }

  public static int genElementBuffer(short[] vertices) {
    return genElementBuffer(malloc(vertices));
  }

  public static int genElementBuffer(ShortBuffer data) {
    // Create a new VBO for the indices and select it (bind) - INDICES
    int[] buffers = new int[1];
    GLES30.glGenBuffers(buffers.length, buffers, 0);
    GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, buffers[0]);
    // Indices are 16-bit here, so 6 indices upload 12 bytes.
    GLES30.glBufferData(
            GLES30.GL_ELEMENT_ARRAY_BUFFER,
            data.capacity() * BYTES_PER_SHORT,
            data,
            GLES30.GL_STATIC_DRAW);
    ((Buffer) data).clear();
    return buffers[0];
  }

  public static int genElementBuffer(int[] vertices) {
    return genElementBuffer(malloc(vertices));
  }

  public static int genElementBuffer(IntBuffer data) {
    // Create a new VBO for the indices and select it (bind) - INDICES
    int[] buffers = new int[1];
    GLES30.glGenBuffers(buffers.length, buffers, 0);
    GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, buffers[0]);
    // Indices are 32-bit here, so 6 indices upload 24 bytes.
    GLES30.glBufferData(
            GLES30.GL_ELEMENT_ARRAY_BUFFER, data.capacity() * BYTES_PER_INT, data, GLES30.GL_STATIC_DRAW);
    ((Buffer) data).clear();
    return buffers[0];
  }
}
