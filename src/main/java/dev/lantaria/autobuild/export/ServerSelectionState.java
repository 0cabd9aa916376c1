/*
 * Keeps two independent maps from player UUID to corner, so one corner can be set while the other
 * stays null. Both maps are private and nothing here removes an entry, so a player's corners stay
 * until they are overwritten.
 */
package dev.lantaria.autobuild.export;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

/**
 * Server-side selection corners, per player UUID. A corner that was never set is null.
 */
public final class ServerSelectionState {
    private ServerSelectionState() {}

    private static final Map<UUID, BlockPos> POS1 = new ConcurrentHashMap<>();
    private static final Map<UUID, BlockPos> POS2 = new ConcurrentHashMap<>();

    public static void setPos1(UUID player, BlockPos pos) {
        // ConcurrentHashMap rejects null keys and values, so a null pos throws here instead of
        // clearing the corner.
        POS1.put(player, pos);
    }

    public static void setPos2(UUID player, BlockPos pos) {
        POS2.put(player, pos);
    }

    public static BlockPos getPos1(UUID player) {
        return POS1.get(player);
    }

    public static BlockPos getPos2(UUID player) {
        return POS2.get(player);
    }
}
