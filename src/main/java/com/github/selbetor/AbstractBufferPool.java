package com.github.selbetor;

import java.nio.Buffer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/**
 * The Abstract {@link Buffer} Pool class supporting to take, give pool to share buffer.
 *
 * @param <T> the buffer type
 */
public abstract class AbstractBufferPool<T extends Buffer> implements AutoCloseable {
    /**
     * Initial capacity of each per-capacity deque; a deque still grows past this when more buffers
     * of one size are given back.
     */
    private static final int HEURISTIC = 3;

    /**
     * Instantiates a new buffer pool.
     */
    public AbstractBufferPool() {
        super();
    }

    private final NavigableMap<Integer, Deque<T>> buffers = new TreeMap<>();

    /**
     * Takes a buffer instance.
     *
     * @param bytes the bytes to set size to buffer
     * @return the buffer instance
     */
    public T take(final int bytes) {
        final Optional<T> optional;
        synchronized (buffers) {
            // Any pooled buffer with capacity of at least bytes may be reused. The stream is lazy,
            // so deques are polled only until one yields a buffer, and emptied deques stay in the
            // map and are skipped by the null filter.
            optional = buffers.tailMap(bytes, true)
                    .values().stream()
                    .map(Deque::poll)
                    .filter(Objects::nonNull)
                    .findAny();
        }
        return optional
                .map(buffer -> {
                    // clear resets position and limit, then limit caps a larger buffer at the
                    // requested size, e.g. a 4096 capacity buffer taken for 1000 has limit 1000.
                    buffer.clear().limit(bytes);
                    return buffer;
                })
                .orElseGet(() -> allocate(bytes));
    }

    /**
     * Allocates a new buffer instance.
     *
     * @param bytes the bytes to set size to buffer
     * @return the buffer instance
     */
    protected abstract T allocate(final int bytes);

    /**
     * Give a buffer instance.
     *
     * @param buffer the buffer to give reusable
     */
    public void give(final T buffer) {
        synchronized (buffers) {
            // Keyed by capacity, not limit, so a buffer that take limited goes back under its full
            // size.
            buffers.computeIfAbsent(buffer.capacity(), integer -> new ArrayDeque<>(HEURISTIC))
                    .offer(buffer);
        }
    }

    @Override
    public void close() {
        synchronized (buffers) {
            // Only drops the pooled references; buffers that are out on loan can still be given
            // back afterwards.
            buffers.clear();
        }
    }
}
