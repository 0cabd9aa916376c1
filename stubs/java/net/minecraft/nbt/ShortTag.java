// Stand-in for Minecraft's ShortTag: an NBT tag holding one short.
package net.minecraft.nbt;

public record ShortTag(short value) implements Tag {
    public static ShortTag valueOf(short value) {
        return new ShortTag(value);
    }

    @Override
    public byte getId() {
        return TAG_SHORT;
    }

    @Override
    public ShortTag copy() {
        return this;
    }
}
