/*
 * Holds one PlayerBuildState per player UUID in a static map. getOrCreate fills in defaults, get
 * only looks up, and resetRuntime rewinds an existing entry in place. This class never removes an
 * entry, so settings kept by resetRuntime survive a reconnect.
 */
package dev.lantaria.autobuild.build;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class BuildStateManager {

    private static final Map<UUID, PlayerBuildState> STATES = new HashMap<>();

    private BuildStateManager() {

    }

    /**
     * Returns null when the player has no state yet, so callers must check for null.
     */
    public static PlayerBuildState get(ServerPlayer player) {
        return STATES.get(player.getUUID());
    }

    /**
     * The lambda runs only for a UUID that is not yet mapped, so these defaults never overwrite
     * existing settings. The anchor is offset two blocks along +X and +Z; a player at (10, 64, -5)
     * gets (12, 64, -3).
     */
    public static PlayerBuildState getOrCreate(ServerPlayer player) {
        return STATES.computeIfAbsent(player.getUUID(), uuid -> {
            PlayerBuildState st = new PlayerBuildState();
            st.previewPerTick = 700;
            st.pastePerTick = 80;
            st.layerBudget = 0;
            st.rot = 0;
            st.flipX = false;
            st.flipZ = false;
            st.anchor = player.blockPosition().offset(2, 0, 2);
            st.pasting = false;
            st.particleCursor = 0;
            st.undoBatches.clear();
            st.undoEntryCount = 0;
            st.currentBatch = null;
            st.undoMaxEntries = 50000;
            st.pasteCursor = 0;
            st.perLayer = false;
            st.currentLayerY = 0;
            st.showPreview = true;
            return st;
        });
    }

    /**
     * This clears the schematic, progress, filter, transform and undo history. It leaves the
     * speeds, perLayer, instant, blockReplacements, undo cap and the other option flags untouched.
     */
    public static void resetRuntime(ServerPlayer player) {
        if (player == null) {
            return;
        }
        PlayerBuildState st = STATES.get(player.getUUID());
        if (st == null) {
            return;
        }
        st.pasting = false;
        st.paused = false;
        st.pasteCursor = 0;
        st.currentLayerY = 0;
        st.particleCursor = 0;
        st.schem = null;
        st.disabledBlockIds.clear();
        st.anchor = player.blockPosition().offset(2, 0, 2);
        st.rot = 0;
        st.flipX = false;
        st.flipZ = false;
        st.undoBatches.clear();
        st.undoEntryCount = 0;
        st.currentBatch = null;
        st.showPreview = true;
    }

}
