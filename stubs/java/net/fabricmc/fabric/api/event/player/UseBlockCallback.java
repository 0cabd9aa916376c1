// Stand-in for Fabric's UseBlockCallback: fired when a player uses (right-clicks) a block; the first listener that
// does not PASS decides the result (FAIL cancels the use).
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

@FunctionalInterface
public interface UseBlockCallback {
    Event<UseBlockCallback> EVENT = EventFactory.createArrayBacked(UseBlockCallback.class,
            callbacks -> (player, world, hand, hit) -> {
                for (UseBlockCallback callback : callbacks) {
                    InteractionResult result = callback.interact(player, world, hand, hit);
                    if (!InteractionResult.PASS.equals(result)) return result;
                }
                return InteractionResult.PASS;
            });

    InteractionResult interact(Player player, Level world, InteractionHand hand, BlockHitResult hit);
}
