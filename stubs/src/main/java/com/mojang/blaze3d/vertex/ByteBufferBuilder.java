/** Stand-in for Minecraft's ByteBufferBuilder: only what this mod uses; not the real library. */
package com.mojang.blaze3d.vertex;

/** The memory a buffer builder writes into; here only its requested capacity is kept. */
public class ByteBufferBuilder implements AutoCloseable {
    private final int capacity;
    private boolean closed;

    public ByteBufferBuilder(int capacity) {
        this.capacity = capacity;
    }

    public int capacity() { return capacity; }
    public boolean isClosed() { return closed; }

    @Override
    public void close() { closed = true; }
}
