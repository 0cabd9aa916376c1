// Stand-in for Minecraft's player Inventory: 36 slots (0..8 the hotbar) and the selected hotbar slot.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final Player player;
    public int selected;
    private final ItemStack[] items = new ItemStack[36];

    public Inventory(Player player) {
        this.player = player;
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public ItemStack getSelectedItem() { return items[selected]; }

    /**
     * Only the 36 main slots; the real inventory also counts armor and offhand, so its size is 41.
     */
    @Override
    public int getContainerSize() { return items.length; }

    @Override
    public ItemStack getItem(int slot) { return slot >= 0 && slot < items.length ? items[slot] : ItemStack.EMPTY; }

    @Override
    public void setItem(int slot, ItemStack stack) { items[slot] = stack == null ? ItemStack.EMPTY : stack; }

    // Tops up stacks of the same item (selected slot first), then fills empty slots. The given
    // stack shrinks by what went in; true when all of it fitted.
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        for (int n = -1; n < items.length && !stack.isEmpty(); n++) {
            int i = n < 0 ? selected : n;
            if (n == selected) continue;
            ItemStack s = items[i];
            if (s.isEmpty() || !ItemStack.isSameItemSameComponents(s, stack)) continue;
            int move = Math.min(stack.getCount(), s.getMaxStackSize() - s.getCount());
            if (move <= 0) continue;
            s.grow(move);
            stack.shrink(move);
        }
        for (int i = 0; i < items.length && !stack.isEmpty(); i++) {
            if (!items[i].isEmpty()) continue;
            int move = Math.min(stack.getCount(), stack.getMaxStackSize());
            ItemStack put = stack.copy();
            put.setCount(move);
            items[i] = put;
            stack.shrink(move);
        }
        return stack.isEmpty();
    }

    // Whatever does not fit is dropped at the player.
    public void placeItemBackInInventory(ItemStack stack) {
        add(stack);
        if (!stack.isEmpty()) player.drop(stack, false);
    }

    /**
     * Does nothing here; the real one bumps a change counter.
     */
    @Override
    public void setChanged() {}

    @Override
    public void clearContent() { Arrays.fill(items, ItemStack.EMPTY); }
}
