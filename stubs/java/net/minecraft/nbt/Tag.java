// Stand-in for Minecraft's Tag: one NBT value; the 13 tag types of this package implement it.
package net.minecraft.nbt;

import java.util.Optional;

public sealed interface Tag permits EndTag, ByteTag, ShortTag, IntTag, LongTag, FloatTag, DoubleTag, ByteArrayTag,
        StringTag, ListTag, CompoundTag, IntArrayTag, LongArrayTag {
    byte TAG_END = 0, TAG_BYTE = 1, TAG_SHORT = 2, TAG_INT = 3, TAG_LONG = 4, TAG_FLOAT = 5, TAG_DOUBLE = 6,
            TAG_BYTE_ARRAY = 7, TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10, TAG_INT_ARRAY = 11, TAG_LONG_ARRAY = 12;

    byte getId();

    Tag copy();

    default Optional<CompoundTag> asCompound() {
        return this instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    default Optional<ListTag> asList() {
        return this instanceof ListTag l ? Optional.of(l) : Optional.empty();
    }

    default Optional<String> asString() {
        return this instanceof StringTag s ? Optional.of(s.value()) : Optional.empty();
    }
}
