// Stand-in for Minecraft's Holder: a reference to a registered value (only passed through by the mod).
package net.minecraft.core;

public interface Holder<T> {
    T value();

    record Direct<T>(T value) implements Holder<T> {}
}
