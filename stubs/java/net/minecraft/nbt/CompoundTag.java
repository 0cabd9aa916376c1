// Stand-in for Minecraft's CompoundTag: an NBT map from names to tags with typed, Optional-returning getters.
package net.minecraft.nbt;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Tag get(String key) {
        return tags.get(key);
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public Set<String> keySet() {
        return Collections.unmodifiableSet(tags.keySet());
    }

    public int size() {
        return tags.size();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    // Returns the tag previously stored under the key, or null.
    public Tag put(String key, Tag tag) {
        Objects.requireNonNull(key, "key");
        if (tag == null || tag.getId() == TAG_END) throw new IllegalArgumentException("Invalid tag for key " + key + ": " + tag);
        return tags.put(key, tag);
    }

    public void putByte(String key, byte value) {
        put(key, ByteTag.valueOf(value));
    }

    public void putShort(String key, short value) {
        put(key, ShortTag.valueOf(value));
    }

    public void putInt(String key, int value) {
        put(key, IntTag.valueOf(value));
    }

    public void putLong(String key, long value) {
        put(key, LongTag.valueOf(value));
    }

    public void putString(String key, String value) {
        put(key, StringTag.valueOf(value));
    }

    public void putBoolean(String key, boolean value) {
        putByte(key, (byte) (value ? 1 : 0));
    }

    public void putByteArray(String key, byte[] value) {
        put(key, new ByteArrayTag(value));
    }

    public void putIntArray(String key, int[] value) {
        put(key, new IntArrayTag(value));
    }

    public void putLongArray(String key, long[] value) {
        put(key, new LongArrayTag(value));
    }

    /**
     * Only a byte tag gives a value here; Minecraft's getBoolean accepts any numeric tag, true
     * when its byte value is nonzero.
     */
    public Optional<Boolean> getBoolean(String key) {
        return get(key) instanceof ByteTag b ? Optional.of(b.value() != 0) : Optional.empty();
    }

    // getShort, getInt and getLong also accept a narrower integer tag.
    public Optional<Short> getShort(String key) {
        return switch (get(key)) {
            case ByteTag t -> Optional.of((short) t.value());
            case ShortTag t -> Optional.of(t.value());
            case null, default -> Optional.empty();
        };
    }

    /**
     * Only byte, short and int tags give a value here; Minecraft's getInt also converts long,
     * float and double tags.
     */
    public Optional<Integer> getInt(String key) {
        return switch (get(key)) {
            case ByteTag t -> Optional.of((int) t.value());
            case ShortTag t -> Optional.of((int) t.value());
            case IntTag t -> Optional.of(t.value());
            case null, default -> Optional.empty();
        };
    }

    public Optional<Long> getLong(String key) {
        return switch (get(key)) {
            case ByteTag t -> Optional.of((long) t.value());
            case ShortTag t -> Optional.of((long) t.value());
            case IntTag t -> Optional.of((long) t.value());
            case LongTag t -> Optional.of(t.value());
            case null, default -> Optional.empty();
        };
    }

    public Optional<String> getString(String key) {
        return get(key) instanceof StringTag t ? Optional.of(t.value()) : Optional.empty();
    }

    public Optional<byte[]> getByteArray(String key) {
        return get(key) instanceof ByteArrayTag t ? Optional.of(t.getAsArray()) : Optional.empty();
    }

    public Optional<int[]> getIntArray(String key) {
        return get(key) instanceof IntArrayTag t ? Optional.of(t.getAsArray()) : Optional.empty();
    }

    public Optional<long[]> getLongArray(String key) {
        return get(key) instanceof LongArrayTag t ? Optional.of(t.getAsArray()) : Optional.empty();
    }

    public Optional<CompoundTag> getCompound(String key) {
        return get(key) instanceof CompoundTag t ? Optional.of(t) : Optional.empty();
    }

    public Optional<ListTag> getList(String key) {
        return get(key) instanceof ListTag t ? Optional.of(t) : Optional.empty();
    }

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    @Override
    public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        tags.forEach((k, v) -> c.tags.put(k, v.copy()));
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag c && tags.equals(c.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        // Prints Java map text such as {a=ByteTag[value=1]}, not SNBT like {a:1b} as Minecraft's
        // tags do.
        return tags.toString();
    }
}
