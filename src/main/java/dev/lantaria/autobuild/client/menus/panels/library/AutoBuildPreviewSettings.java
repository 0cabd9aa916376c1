/*
 * Holds the view options for a schematic preview: the layer filter mode and selected layer, a set
 * of hidden items, an optional single item to show exclusively, the ghost transparency and an xray
 * flag. The setters normalise their input: a null mode becomes ALL, negative layers become 0,
 * alpha is clamped to 0.15–1.0, and null items are ignored by the hide methods. reset restores
 * every field to its initial value.
 */
package dev.lantaria.autobuild.client.menus.panels.library;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.item.Item;

public final class AutoBuildPreviewSettings {

    public enum LayerFilterMode {
        ALL,
        SINGLE,
        ALL_BELOW,
        ALL_ABOVE
    }

    private LayerFilterMode layerFilterMode = LayerFilterMode.ALL;
    private int selectedLayer = 0;

    private final Set<Item> hiddenItems = new HashSet<>();
    private Item onlyShowItem = null;

    private float ghostAlpha = 1.0f;
    private boolean xrayMode = false;

    public LayerFilterMode getLayerFilterMode() {
        return layerFilterMode;
    }

    public void setLayerFilterMode(LayerFilterMode layerFilterMode) {
        this.layerFilterMode = layerFilterMode == null ? LayerFilterMode.ALL : layerFilterMode;
    }

    /**
     * Any mode other than ALL counts as layer mode. setLayerMode(true) always picks SINGLE, so
     * ALL_BELOW and ALL_ABOVE can only be set through setLayerFilterMode.
     */
    public boolean isLayerMode() {
        return layerFilterMode != LayerFilterMode.ALL;
    }

    public void setLayerMode(boolean layerMode) {
        this.layerFilterMode = layerMode ? LayerFilterMode.SINGLE : LayerFilterMode.ALL;
    }

    public int getSelectedLayer() {
        return selectedLayer;
    }

    public void setSelectedLayer(int selectedLayer) {
        this.selectedLayer = Math.max(0, selectedLayer);
    }

    /**
     * Clamps the result to 0..maxLayer; for example, layer 3 with delta 5 and maxLayer 6 ends at
     * 6. A negative maxLayer resets the layer to 0.
     */
    public void moveLayer(int delta, int maxLayer) {
        if (maxLayer < 0) {
            selectedLayer = 0;
            return;
        }
        selectedLayer = Math.max(0, Math.min(maxLayer, selectedLayer + delta));
    }

    public Set<Item> getHiddenItems() {
        // Returns a fresh copy, so callers cannot change the hidden set through it.
        return new HashSet<>(hiddenItems);
    }

    public boolean isHidden(Item item) {
        return item != null && hiddenItems.contains(item);
    }

    public void hide(Item item) {
        if (item != null) {
            hiddenItems.add(item);
        }
    }

    public void unhide(Item item) {
        if (item != null) {
            hiddenItems.remove(item);
        }
    }

    public void toggleHidden(Item item) {
        if (item == null) {
            return;
        }
        if (hiddenItems.contains(item)) {
            hiddenItems.remove(item);
        } else {
            hiddenItems.add(item);
        }
    }

    public void clearHidden() {
        hiddenItems.clear();
    }

    public Item getOnlyShowItem() {
        return onlyShowItem;
    }

    /**
     * Passing null has the same effect as clearOnlyShowItem.
     */
    public void setOnlyShowItem(Item onlyShowItem) {
        this.onlyShowItem = onlyShowItem;
    }

    public void clearOnlyShowItem() {
        this.onlyShowItem = null;
    }

    public float getGhostAlpha() {
        return ghostAlpha;
    }

    public void setGhostAlpha(float ghostAlpha) {
        // Values outside the range snap to its edge; for example, 0.1 becomes 0.15.
        this.ghostAlpha = clamp(ghostAlpha, 0.15f, 1.0f);
    }

    /**
     * Goes through setGhostAlpha, so repeated steps stop at the limits; for example, 0.2 with
     * delta -0.1 stops at 0.15.
     */
    public void changeGhostAlpha(float delta) {
        setGhostAlpha(ghostAlpha + delta);
    }

    public boolean isXrayMode() {
        return xrayMode;
    }

    public void setXrayMode(boolean xrayMode) {
        this.xrayMode = xrayMode;
    }

    public void toggleXrayMode() {
        this.xrayMode = !xrayMode;
    }

    public void reset() {
        this.layerFilterMode = LayerFilterMode.ALL;
        this.selectedLayer = 0;
        this.hiddenItems.clear();
        this.onlyShowItem = null;
        this.ghostAlpha = 1.0f;
        this.xrayMode = false;
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }
}
