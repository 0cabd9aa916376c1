// Stand-in for Minecraft's ByteArrayTag: an NBT tag holding a byte array (kept as given, copied by copy()).
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.Objects;

public final class ByteArrayTag implements Tag {
    private final byte[] data;

    public ByteArrayTag(byte[] data) {
        this.data = Objects.requireNonNull(data, "data");
    }

    public byte[] getAsArray() {
        return data;
    }

    public int size() {
        return data.length;
    }

    @Override
    public byte getId() {
        return TAG_BYTE_ARRAY;
    }

    @Override
    public ByteArrayTag copy() {
        return new ByteArrayTag(data.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteArrayTag t && Arrays.equals(data, t.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        // Prints Java array text, not SNBT such as [B;1B,2B] as Minecraft does.
        return "ByteArrayTag" + Arrays.toString(data);
    }
}
