// Stand-in for Fabric's UseItemCallback: fired when a player uses the item in a hand; the first listener that
// does not PASS decides the result (FAIL cancels the use).
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

@FunctionalInterface
public interface UseItemCallback {
    Event<UseItemCallback> EVENT = EventFactory.createArrayBacked(UseItemCallback.class,
            callbacks -> (player, world, hand) -> {
                for (UseItemCallback callback : callbacks) {
                    InteractionResult result = callback.interact(player, world, hand);
                    if (!InteractionResult.PASS.equals(result)) return result;
                }
                return InteractionResult.PASS;
            });

    InteractionResult interact(Player player, Level world, InteractionHand hand);
}
