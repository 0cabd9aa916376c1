// Stand-in for Minecraft's Player: a living entity with a game profile and a 36-slot inventory.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory;

    protected Player(Level level, GameProfile profile) {
        super(level);
        this.profile = profile;
        this.uuid = profile.id();
        this.inventory = new Inventory(this);
    }

    public GameProfile getGameProfile() { return profile; }

    public Inventory getInventory() { return inventory; }

    @Override
    public Component getName() { return Component.literal(profile.name()); }

    @Override
    public ItemStack getMainHandItem() { return inventory.getSelectedItem(); }

    public abstract boolean isCreative();

    public abstract void sendSystemMessage(Component message);

    // Throws the stack out in front of the player; an empty stack drops nothing.
    public ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        if (stack.isEmpty()) return null;
        // throwRandomly is ignored and the entity gets no motion; the real one throws the stack
        // forward or randomly.
        return new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
    }
}
