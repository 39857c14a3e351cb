// Stand-in for Mojang's com.mojang.blaze3d.vertex.ByteBufferBuilder (plain replacement: only what redstonecircuit calls).
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

/**
 * A growing off-heap byte area. Bytes are reserved at the end; {@link #build()} hands out what was written since the
 * last build as a {@link Result}. Once every result is closed the area is reused from the start.
 */
public class ByteBufferBuilder implements AutoCloseable {
    private ByteBuffer buffer;
    private int writeOffset;
    private int resultStart;
    private int openResults;
    private boolean closed;

    public ByteBufferBuilder(int capacity) {
        this.buffer = ByteBuffer.allocateDirect(Math.max(capacity, 16)).order(ByteOrder.nativeOrder());
    }

    /** Reserves bytes at the end and returns their native address (needs LWJGL's natives). */
    public long reserve(int bytes) {
        int at = reserveOffset(bytes);
        return MemoryUtil.memAddress(buffer) + at;
    }

    /** Reserves bytes at the end and returns their offset in {@link #buffer()}. */
    int reserveOffset(int bytes) {
        if (closed) {
            throw new IllegalStateException("Buffer has been freed");
        }
        int needed = writeOffset + bytes;
        if (needed > buffer.capacity()) {
            int capacity = buffer.capacity();
            while (capacity < needed) {
                capacity += Math.max(capacity / 2, bytes);
            }
            ByteBuffer grown = ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder());
            grown.put(0, buffer, 0, writeOffset);
            buffer = grown;
        }
        int at = writeOffset;
        writeOffset = needed;
        return at;
    }

    /** The current backing area (replaced when it grows). */
    ByteBuffer buffer() {
        return buffer;
    }

    /** What was written since the last build, or null when nothing was. */
    @Nullable
    public Result build() {
        if (writeOffset == resultStart) {
            return null;
        }
        Result result = new Result(resultStart, writeOffset - resultStart);
        resultStart = writeOffset;
        openResults++;
        return result;
    }

    @Override
    public void close() {
        closed = true;
    }

    private void resultClosed() {
        if (--openResults == 0 && resultStart == writeOffset) {
            writeOffset = 0;
            resultStart = 0;
        }
    }

    public class Result implements AutoCloseable {
        private final int offset;
        private final int capacity;
        private boolean closed;

        Result(int offset, int capacity) {
            this.offset = offset;
            this.capacity = capacity;
        }

        public ByteBuffer byteBuffer() {
            if (closed) {
                throw new IllegalStateException("Result has been closed");
            }
            return buffer.slice(offset, capacity).order(ByteOrder.nativeOrder());
        }

        @Override
        public void close() {
            if (!closed) {
                closed = true;
                resultClosed();
            }
        }
    }
}
