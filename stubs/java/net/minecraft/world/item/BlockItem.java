// Stand-in for Minecraft's BlockItem: the item form of a block (same id, same name).
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block) {
        super(null, 64);
        this.block = block;
    }

    public Block getBlock() { return block; }

    @Override
    public Component getName() { return block.getName(); }
}
