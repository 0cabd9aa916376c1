// Stand-in for Fabric's AttackBlockCallback: fired when a player starts breaking a block; the first listener that
// does not PASS decides the result (FAIL cancels the attack).
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

@FunctionalInterface
public interface AttackBlockCallback {
    Event<AttackBlockCallback> EVENT = EventFactory.createArrayBacked(AttackBlockCallback.class,
            callbacks -> (player, world, hand, pos, direction) -> {
                for (AttackBlockCallback callback : callbacks) {
                    InteractionResult result = callback.interact(player, world, hand, pos, direction);
                    if (!InteractionResult.PASS.equals(result)) return result;
                }
                return InteractionResult.PASS;
            });

    InteractionResult interact(Player player, Level world, InteractionHand hand, BlockPos pos, Direction direction);
}
