// Stand-in for Fabric's AttackEntityCallback: fired when a player attacks an entity; the first listener that
// does not PASS decides the result (FAIL cancels the attack).
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

@FunctionalInterface
public interface AttackEntityCallback {
    Event<AttackEntityCallback> EVENT = EventFactory.createArrayBacked(AttackEntityCallback.class,
            callbacks -> (player, world, hand, entity, hit) -> {
                for (AttackEntityCallback callback : callbacks) {
                    InteractionResult result = callback.interact(player, world, hand, entity, hit);
                    if (!InteractionResult.PASS.equals(result)) return result;
                }
                return InteractionResult.PASS;
            });

    InteractionResult interact(Player player, Level world, InteractionHand hand, Entity entity, EntityHitResult hit);
}
