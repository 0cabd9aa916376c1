// Stand-in for Minecraft's NbtAccounter: caps the bytes and nesting depth NbtIo may read.
package net.minecraft.nbt;

import java.io.IOException;

public final class NbtAccounter {
    private final long quota;
    private final int maxDepth;
    private long used;
    private int depth;

    private NbtAccounter(long quota, int maxDepth) {
        this.quota = quota;
        this.maxDepth = maxDepth;
    }

    // No byte limit; nesting is still limited to 512 levels.
    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE, 512);
    }

    void accountBytes(long bytes) throws IOException {
        if (bytes < 0) throw new IOException("Negative NBT size: " + bytes);
        if (bytes > quota - used) throw new IOException("NBT tag too big: more than " + quota + " bytes");
        used += bytes;
    }

    void pushDepth() throws IOException {
        if (++depth > maxDepth) throw new IOException("NBT tag nested deeper than " + maxDepth);
    }

    void popDepth() {
        depth--;
    }
}
