// Stand-in for Minecraft's Item: an item type with an English name and a default max stack size; toString is its id.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    private final String name;
    private final int maxStackSize;

    Item(String name, int maxStackSize) {
        this.name = name;
        this.maxStackSize = maxStackSize;
    }

    public int getDefaultMaxStackSize() { return maxStackSize; }

    public Component getName() { return Component.literal(name); }

    @Override
    public Item asItem() { return this; }

    @Override
    public String toString() {
        Identifier id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? "unregistered_item" : id.toString();
    }
}
