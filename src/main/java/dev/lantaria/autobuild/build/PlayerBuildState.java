/*
 * A mutable, per-player record of the loaded schematic, its placement transform, paste progress,
 * speeds, options, block filters and undo history. Its public fields are written directly by
 * BuildStateManager and UndoManager, with no accessors in between.
 */
package dev.lantaria.autobuild.build;

import dev.lantaria.autobuild.build.undo.UndoBatch;
import dev.lantaria.autobuild.schematic.Schematic;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;

public final class PlayerBuildState {

    public Schematic schem;
    public BlockPos anchor;
    public int particleCursor;
    public boolean pasting;
    public int pasteCursor;
    public boolean perLayer;
    public boolean instant;
    public int currentLayerY;
    public int rot;
    public boolean flipX;
    public boolean flipZ;
    public int previewPerTick;
    public int pastePerTick;
    public double layerBudget;
    public boolean previewAfterPause = true;
    public boolean previewAfterStop = true;
    public boolean playPlacementSounds = true;
    public boolean requireClearArea = false;
    public boolean pullFromNearbyChests = false;
    public int chestPullRadius = 8;
    public boolean paused = false;
    /**
     * This field has no initializer, so it is false for a bare instance; getOrCreate sets it to
     * true.
     */
    public boolean showPreview;

    public final Set<String> disabledBlockIds = new LinkedHashSet<>();
    public final Map<String, String> blockReplacements = new LinkedHashMap<>();

    /**
     * Committed batches are ordered oldest at the head and newest at the tail. undoEntryCount is
     * kept as the sum of their sizes and capped by undoMaxEntries in UndoManager.finishBatch.
     */
    public final Deque<UndoBatch> undoBatches = new ArrayDeque<>();

    public int undoEntryCount = 0;
    /**
     * This is the batch still being filled. It is not in undoBatches until finishBatch moves it
     * there.
     */
    public UndoBatch currentBatch = null;

    public int undoMaxEntries = 50000;

    /**
     * Only the progress cursors and run flags are rewound; the schematic, anchor, transform and
     * undo history are kept.
     */
    public void resetAfterUndo() {
        pasting = false;
        paused = false;
        pasteCursor = 0;
        currentLayerY = 0;
        particleCursor = 0;
    }
}
