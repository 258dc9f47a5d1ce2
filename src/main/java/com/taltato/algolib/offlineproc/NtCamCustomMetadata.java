/*
 * Builds a compact binary blob of tagged values. Typed values are encoded big-endian into one
 * shared, growable data buffer, and each tag gets a fixed 16-byte entry holding its type ordinal,
 * byte count and offset into that buffer. Serialization writes a 28-byte header, then the entries,
 * then the data bytes. The public addCustomMetadataEntry turns a MetadataKey plus an array or
 * String into bytes through getTypeFromClass, getSizeForType and putDataIntoBuffer before
 * appending them, and deserializeCustomMetadata reads the same layout back. Between calls the data
 * buffer is kept flipped (position 0, limit equal to the bytes in use), and both appending and
 * serializing rely on that.
 */
package com.taltato.algolib.offlineproc;

import com.taltato.common.utils.LogUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NtCamCustomMetadata {

    /**
     * Serialized entries store these constants by ordinal, so reordering them changes the meaning
     * of existing blobs.
     */
    public enum Type {
        UINT8,
        INT32,
        FLOAT,
        DOUBLE,
        RATIONAL,
        STRING,
        UNKNOWN
    }

    /**
     * Pairs a string tag name with the element class that picks the wire type; the value passed
     * with it must be the matching array (for example int[] for Integer) or a String.
     */
    public static class MetadataKey<T> {
        private final String tagName;
        private final Class<T> type;

        public MetadataKey(String tagName, Class<T> type) {
            this.tagName = tagName;
            this.type = type;
        }

        public String getTagName() {
            return tagName;
        }

        public Class<T> getType() {
            return type;
        }

        /**
         * Resolved through MetadataTags on each call, so a name missing from the table yields -1.
         */
        public int getTagId() {
            return MetadataTags.getTagId(tagName);
        }
    }

    public static class MetadataTags {
        public static final int TAG_BEAUTY_ENABLE = -65535;
        public static final int TAG_BEAUTY_PARAMS = -65534;

        private static final Map<String, Integer> tagNameToIdMap = new HashMap<>();

        static {
            // Initialize the map with custom tags and IDs
            tagNameToIdMap.put("com.taltato.camera.beauty.enable", TAG_BEAUTY_ENABLE);
            tagNameToIdMap.put("com.taltato.camera.beauty.params",TAG_BEAUTY_PARAMS);
        }

        public static int getTagId(String tagName) {
            return tagNameToIdMap.getOrDefault(tagName, -1); // Return -1 if the tag is not found
        }

        /**
         * Reverse lookup by a linear scan of the two-entry table; returns null when no name maps
         * to the ID.
         */
        public static String getTagName(int tagId) {
            for (Map.Entry<String, Integer> entry : tagNameToIdMap.entrySet()) {
                if (entry.getValue() == tagId) {
                    return entry.getKey();
                }
            }
            return null;
        }
    }

    /**
     * One fixed-size record per tag: dataCount is a length in bytes, not elements, and dataOffset
     * is relative to the start of the data region rather than the whole blob.
     */
    public static class NtCamMetadataEntry {
        public int tagId;
        public Type type;
        public int dataCount;
        public int dataOffset;

        public NtCamMetadataEntry(int tagId, Type type, int dataCount, int dataOffset) {
            this.tagId = tagId;
            this.type = type;
            this.dataCount = dataCount;
            this.dataOffset = dataOffset;
        }
    }

    public static class Rational {
        public int numerator;
        public int denominator;

        public Rational(int numerator, int denominator) {
            this.numerator = numerator;
            this.denominator = denominator;
        }
    }

    /**
     * Mirrors the seven ints written at the head of a serialized blob, in field order; only
     * entrySize is set at construction, and serialize or deserialize fills in the rest.
     */
    private static class NtCamMetadataHeader {
        public int size;
        public int entryCount;
        public int entrySize;
        public int entriesStart;
        public int dataCount;
        public int dataCapacity;
        public int dataStart;
    }

    private List<NtCamMetadataEntry> entries;
    /**
     * Holds all value bytes back to back; because it is kept flipped, limit() is both the used
     * length and the next append offset.
     */
    private ByteBuffer dataBuffer;
    private NtCamMetadataHeader header;

    public static final String TAG = NtCamCustomMetadata.class.getCanonicalName();

    public NtCamCustomMetadata() {
        this.entries = new ArrayList<>();
        // Starts with 1024 bytes of capacity but limit 0, meaning empty; ensureCapacity grows it
        // on demand.
        this.dataBuffer = ByteBuffer.allocate(1024);
        this.dataBuffer.limit(0);
        this.header = new NtCamMetadataHeader();
        // Each serialized entry is four ints: tag ID, type ordinal, byte count and data offset.
        this.header.entrySize = 16;
    }

    /**
     * Encodes the value into a right-sized byte array first, then appends it. For an Integer key
     * with new int[]{1, 2, 3, 4, 5} the size is 5 * 4 = 20 bytes. A value whose runtime type does
     * not match the key class fails with a ClassCastException inside getSizeForType.
     */
    public void addCustomMetadataEntry(MetadataKey<?> key, Object data) {
        Type type = getTypeFromClass(key.getType());
        ByteBuffer buffer = ByteBuffer.allocate(getSizeForType(type, data));
        putDataIntoBuffer(buffer, type, data);
        addCustomMetadataEntry(key.getTagId(), buffer.array(), type);
    }

    /**
     * Uses exact class equality, so subclasses and primitive class literals such as int.class
     * throw IllegalArgumentException.
     */
    private Type getTypeFromClass(Class<?> clazz) {
        if (clazz == Byte.class) {
            return Type.UINT8;
        } else if (clazz == Integer.class) {
            return Type.INT32;
        } else if (clazz == Float.class) {
            return Type.FLOAT;
        } else if (clazz == Double.class) {
            return Type.DOUBLE;
        } else if (clazz == NtCamCustomMetadata.Rational.class) {
            return Type.RATIONAL;
        } else if (clazz == String.class) {
            return Type.STRING;
        } else {
            throw new IllegalArgumentException("Unsupported type: " + clazz);
        }
    }

    /**
     * Returns the encoded length in bytes. A Rational takes 8 bytes (two ints), and a String
     * counts its UTF-8 bytes, so multi-byte characters make it longer than length().
     */
    private int getSizeForType(Type type, Object data) {
        if (type == Type.UINT8) {
            return ((byte[]) data).length;
        } else if (type == Type.INT32) {
            return ((int[]) data).length * Integer.BYTES;
        } else if (type == Type.FLOAT) {
            return ((float[]) data).length * Float.BYTES;
        } else if (type == Type.DOUBLE) {
            return ((double[]) data).length * Double.BYTES;
        } else if (type == Type.RATIONAL) {
            return ((Rational[]) data).length * (Integer.BYTES * 2);
        } else if (type == Type.STRING) {
            return ((String) data).getBytes(StandardCharsets.UTF_8).length;
        } else {
            throw new IllegalArgumentException("Unsupported type: " + type);
        }
    }

    /**
     * Writes in ByteBuffer's default big-endian order; the buffer was allocated at exactly
     * getSizeForType bytes, so it ends up full.
     */
    private void putDataIntoBuffer(ByteBuffer buffer, Type type, Object data) {
        if (type == Type.UINT8) {
            buffer.put((byte[]) data);
        } else if (type == Type.INT32) {
            for (int value : (int[]) data) {
                buffer.putInt(value);
            }
        } else if (type == Type.FLOAT) {
            for (float value : (float[]) data) {
                buffer.putFloat(value);
            }
        } else if (type == Type.DOUBLE) {
            for (double value : (double[]) data) {
                buffer.putDouble(value);
            }
        } else if (type == Type.RATIONAL) {
            for (Rational rational : (Rational[]) data) {
                buffer.putInt(rational.numerator);
                buffer.putInt(rational.denominator);
            }
        } else if (type == Type.STRING) {
            buffer.put(((String) data).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Appends at the current end of used data. For example, with 20 bytes already stored, a
     * 14-byte value gets offset 20 and the limit becomes 34.
     */
    private void addCustomMetadataEntry(int tagId, byte[] data, Type type) {
        int dataCount = data.length;
        int dataOffset = dataBuffer.limit();
        // Opens the whole capacity for writing and moves to the append point, leaving the flipped
        // state just long enough to put the bytes.
        dataBuffer.limit(dataBuffer.capacity());
        dataBuffer.position(dataOffset);

        // Must run after positioning, because it measures remaining() from the append point and
        // may swap in a larger buffer.
        ensureCapacity(dataCount);
        dataBuffer.put(data);
        // Restores the flipped state: limit becomes the new used length and position returns to 0.
        dataBuffer.flip();

        NtCamMetadataEntry existingEntry = null;
        for (NtCamMetadataEntry entry : entries) {
            if (entry.tagId == tagId) {
                existingEntry = entry;
                break;
            }
        }

        // A repeated tag ID is re-pointed at the newly appended bytes; the earlier bytes stay in
        // the buffer and are still counted and serialized.
        if (existingEntry != null) {
            existingEntry.dataCount = dataCount;
            existingEntry.dataOffset = dataOffset;
        } else {
            NtCamMetadataEntry entry = new NtCamMetadataEntry(tagId, type, dataCount, dataOffset);
            entries.add(entry);
        }
    }

    /**
     * Grows to the larger of double the capacity or exactly enough. For example, with capacity
     * 1024, append point 1000 and 100 bytes needed, only 24 bytes remain, so the new capacity is
     * max(2048, 1124) = 2048.
     */
    private void ensureCapacity(int requiredCapacity) {
        if (dataBuffer.remaining() < requiredCapacity) {
            int newCapacity = Math.max(dataBuffer.capacity() * 2, dataBuffer.capacity() + requiredCapacity);
            ByteBuffer newBuffer = ByteBuffer.allocate(newCapacity);
            // Flipping here sets limit to the append point, so only bytes already in use are
            // copied, and the new buffer's position lands on the same append point.
            dataBuffer.flip();
            newBuffer.put(dataBuffer);
            dataBuffer = newBuffer;
        }
    }

    public byte[] serializeCustomMetadata() {
        // Output is at least 1024 bytes: smaller content is zero-padded. header.size holds the
        // real length.
        ByteBuffer buffer = ByteBuffer.allocate(Math.max(1024, calculateSize()));

        header.size = calculateSize();
        header.entryCount = entries.size();
        header.entriesStart = buffer.position() + calculateHeaderSize();
        // Because the data buffer is flipped, remaining() is the used byte count, while
        // dataCapacity records the in-memory capacity including unused space.
        header.dataCount = dataBuffer.remaining();
        header.dataCapacity = dataBuffer.capacity();
        // Entries start right after the 28-byte header and data starts after all entries, so
        // dataStart = 28 + entryCount * 16; each entry's dataOffset counts from here.
        header.dataStart = header.entriesStart + header.entryCount * header.entrySize;

        buffer.putInt(header.size);
        buffer.putInt(header.entryCount);
        buffer.putInt(header.entrySize);
        buffer.putInt(header.entriesStart);
        buffer.putInt(header.dataCount);
        buffer.putInt(header.dataCapacity);
        buffer.putInt(header.dataStart);

        for (NtCamMetadataEntry entry : entries) {
            buffer.putInt(entry.tagId);
            buffer.putInt(entry.type.ordinal());
            buffer.putInt(entry.dataCount);
            buffer.putInt(entry.dataOffset);
        }

        // Copies straight from the backing array, leaving the data buffer's position untouched so
        // later appends still work.
        buffer.put(dataBuffer.array(), 0, dataBuffer.remaining());

        return buffer.array();
    }

    /**
     * Uses the offsets stored in the header to find the entries and data. The stored entrySize is
     * kept, but each entry is still read as four ints. A type value outside the enum range throws
     * ArrayIndexOutOfBoundsException.
     */
    public static NtCamCustomMetadata deserializeCustomMetadata(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);

        NtCamCustomMetadata customMetadata = new NtCamCustomMetadata();

        customMetadata.header.size = buffer.getInt();
        customMetadata.header.entryCount = buffer.getInt();
        customMetadata.header.entrySize = buffer.getInt();
        customMetadata.header.entriesStart = buffer.getInt();
        customMetadata.header.dataCount = buffer.getInt();
        customMetadata.header.dataCapacity = buffer.getInt();
        customMetadata.header.dataStart = buffer.getInt();

        buffer.position(customMetadata.header.entriesStart);
        for (int i = 0; i < customMetadata.header.entryCount; i++) {
            int tagId = buffer.getInt();
            Type type = Type.values()[buffer.getInt()];
            int dataCount = buffer.getInt();
            int dataOffset = buffer.getInt();
            customMetadata.entries.add(new NtCamMetadataEntry(tagId, type, dataCount, dataOffset));
        }

        buffer.position(customMetadata.header.dataStart);
        // The rebuilt buffer is exactly dataCount bytes, with position 0 and limit dataCount,
        // which matches the flipped state so further appends grow it as needed.
        ByteBuffer dataBuffer = ByteBuffer.allocate(customMetadata.header.dataCount);
        dataBuffer.put(buffer.array(), buffer.position(), customMetadata.header.dataCount);
        dataBuffer.flip();
        customMetadata.dataBuffer = dataBuffer;

        return customMetadata;
    }

    private int calculateHeaderSize() {
        return Integer.BYTES * 7; // 7 int header fields
    }

    private int calculateSize() {

        // E.g. 2 entries and 19 data bytes: 28 + 2 * 16 + 19 = 79.
        return calculateHeaderSize() + entries.size() * header.entrySize + dataBuffer.remaining();
    }

    /**
     * Round-trips two entries, 20 bytes of ints and 14 bytes of text, giving size 28 + 2 * 16 + 34
     * = 94, dataStart 60 and a zero-padded 1024-byte blob.
     */
    public static void main(String[] args) {
        NtCamCustomMetadata metadata = new NtCamCustomMetadata();

        MetadataKey<Integer> intKey = new MetadataKey<>("com.taltato.camera.beauty.enable", Integer.class);
        // A Byte key carries a byte[] value, here the UTF-8 bytes of a string, stored as UINT8.
        MetadataKey<Byte> byteArrayKey = new MetadataKey<>("com.taltato.camera.beauty.params", Byte.class);

        metadata.addCustomMetadataEntry(intKey, new int[]{1, 2, 3, 4, 5});
        metadata.addCustomMetadataEntry(byteArrayKey, "example string".getBytes(StandardCharsets.UTF_8));


        byte[] serializedData = metadata.serializeCustomMetadata();

        NtCamCustomMetadata deserializedMetadata = NtCamCustomMetadata.deserializeCustomMetadata(serializedData);

        LogUtil.d(TAG, "Deserialized metadata buffer: " + deserializedMetadata.dataBuffer);
    }
}
