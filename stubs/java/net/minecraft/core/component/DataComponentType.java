// Stand-in for Minecraft's DataComponentType: a typed key for a component stored on an ItemStack.
package net.minecraft.core.component;

public final class DataComponentType<T> {
    private final String name;

    DataComponentType(String name) { this.name = name; }

    @Override
    public String toString() { return "minecraft:" + name; }
}
