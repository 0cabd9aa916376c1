/*
 * Holds the two selection corners in static fields shared by every caller on the client. Each
 * corner is set on its own and both are cleared together, and isComplete is true only once both
 * are set. targetOrPlayer supplies a position from the crosshair or the player.
 */
package dev.lantaria.autobuild.client.export;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public final class SelectionManager {
    private static BlockPos pos1;
    private static BlockPos pos2;

    private SelectionManager() {
    }

    public static BlockPos getPos1() {
        return pos1;
    }

    public static BlockPos getPos2() {
        return pos2;
    }

    public static void setPos1(BlockPos p) {
        pos1 = p;
    }

    public static void setPos2(BlockPos p) {
        pos2 = p;
    }

    public static void clear() {
        pos1 = null;
        pos2 = null;
    }

    public static boolean isComplete() {
        return pos1 != null && pos2 != null;
    }

    public static Component statusText() {
        return Component.literal("Pos1: " + (pos1 == null ? "-" : pos1.toShortString()) + " | Pos2: " + (pos2 == null ? "-" : pos2.toShortString()));
    }

    public static BlockPos targetOrPlayer() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.hitResult != null && mc.hitResult.getLocation() != null) {
            // Any hit type, a miss included, has a location, so this branch runs whenever
            // hitResult is set; containing floors each coordinate, so (10.5, 64.0, -3.2) gives
            // (10, 64, -4).
            return BlockPos.containing(mc.hitResult.getLocation());
        }
        // BlockPos.ZERO is returned when there is neither a hit result nor a player.
        return mc.player != null ? mc.player.blockPosition() : BlockPos.ZERO;
    }
}
