/*
 * Builds and draws a preview of the schematic file picked in the library, and counts the materials
 * it needs. ensurePreviewLoaded loads a file once per path through SchematicLoader. loadPreview
 * keeps every non-air block in sourceBlocks, then builds renderBlocks by keeping surface blocks,
 * bucketing them into a grid of at most 24 x 28 x 24 cells and capping their count. render calls
 * renderBlueprintPreview, which rasterises renderBlocks into a 512-pixel texture and rebuilds it
 * only when the view key changes. The shared state is the cached preview, the settings, yaw and
 * the preview rectangle; settings and yaw are restored from AutoBuildLibrarySessionState on each
 * new path, and mouseClicked writes rotation back there. render must run before mouseClicked,
 * because hit-testing uses the rectangle stored by the last render.
 */
package dev.lantaria.autobuild.client.menus.panels.library;

import com.mojang.blaze3d.platform.NativeImage;

import dev.lantaria.autobuild.client.menus.AutoBuildGuiTheme;
import dev.lantaria.autobuild.client.preview.PreviewClientState;
import dev.lantaria.autobuild.schematic.Schematic;
import dev.lantaria.autobuild.schematic.SchematicLoader;
import dev.lantaria.autobuild.util.AutoBuildPaths;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

public final class AutoBuildPreviewPanel {
    private static final int COL_TITLE = AutoBuildGuiTheme.TITLE;
    private static final int COL_HINT = AutoBuildGuiTheme.MUTED;
    private static final int COL_LABEL = AutoBuildGuiTheme.HIGHLIGHT;
    private static final int COL_VALUE = AutoBuildGuiTheme.TEXT;
    private static final int COL_BORDER = AutoBuildGuiTheme.BORDER_SOFT;
    private static final int COL_ERR = AutoBuildGuiTheme.ERROR;
    private static final int PREVIEW_BG = AutoBuildGuiTheme.PANEL_INNER;
    private static final int PREVIEW_BOX_BORDER = AutoBuildGuiTheme.BORDER_SOFT;
    /**
     * The pattern gives one decimal place with digit grouping. For example, 1536 bytes becomes
     * "1.5" KB. Separators follow the default locale of DecimalFormat.
     */
    private static final DecimalFormat SIZE_FMT = new DecimalFormat("#,##0.0");
    /**
     * Cap on renderBlocks after grid reduction. The grid can hold up to 24 * 28 * 24 = 16128
     * cells, so this cap can apply.
     */
    private static final int MAX_RENDER_BLOCKS = 6_000;
    /**
     * Upper bounds of the reduced grid on each axis. A larger schematic is mapped into this grid
     * with a fractional step, so several source blocks share one cell.
     */
    private static final int MAX_PREVIEW_X = 24;
    private static final int MAX_PREVIEW_Y = 28;
    private static final int MAX_PREVIEW_Z = 24;

    private final Font textRenderer;
    private final AutoBuildPreviewSettings settings = new AutoBuildPreviewSettings();
    /**
     * Path of the last load attempt. It is set even when the load fails, which is what stops
     * retries of the same path.
     */
    private Path cachedPath;
    /**
     * Null before any load and after a failed one. It is replaced as a whole on each new path and
     * is never updated in place.
     */
    private LoadedPreview cachedPreview;
    /**
     * Message of the last failed load, shown under "Failed to load preview". It is cleared on each
     * new path.
     */
    private String lastError;
    /**
     * Drag tracking is reset on each load and checked by mouseDragged and mouseReleased.
     */
    private boolean dragging = false;
    private int dragButton = -1;
    private double lastMouseX;
    private double lastMouseY;
    /**
     * Inner render rectangle from the last render call. isInsidePreview uses it for hit-testing
     * and drawInfoLine uses it for text width. render zeroes it when nothing is selected.
     */
    private int lastPreviewX;
    private int lastPreviewY;
    private int lastPreviewW;
    private int lastPreviewH;
    /**
     * Rotation in degrees. mouseClicked keeps it a multiple of 90 within [0, 360), and
     * ensurePreviewLoaded rounds the session value to the nearest 90.
     */
    private float yaw = 0.0f;
    /**
     * pitchFactor in renderBlockPreview reads this. It is set back to 0 on each load and on each
     * rotation click.
     */
    private float pitch = 0.0f;

    public AutoBuildPreviewPanel(Font textRenderer) {
        this.textRenderer = textRenderer;
    }

    public AutoBuildPreviewSettings getSettings() {
        return settings;
    }

    /**
     * Highest layer index in schematic coordinates, not in the reduced grid. A schematic with
     * sizeY 1 and the no-preview case both give 0.
     */
    public int getMaxLayer() {
        return cachedPreview != null ? Math.max(0, cachedPreview.sizeY - 1) : 0;
    }

    /**
     * Rebuilt on every call from sourceBlocks, the full unreduced block list, so the counts match
     * the real schematic and not the sampled render. The hidden and only-show item settings do not
     * change this list; only the layer filter, disabled ids and replacements do.
     */
    public List<PreviewItemEntry> getPreviewItemEntries() {
        List<PreviewItemEntry> out = new ArrayList<>();
        if (cachedPreview == null) return out;
        // Both maps are keyed by item. counts holds the tally and stacks holds the first stack
        // seen, which is used for display and sorting. Insertion order is kept, but the sort below
        // replaces it.
        Map<Item, Integer> counts = new LinkedHashMap<>();
        Map<Item, ItemStack> stacks = new LinkedHashMap<>();
        PreviewClientState clientState = PreviewClientState.INSTANCE;

        for (RawEntry e : cachedPreview.sourceBlocks) {
            if (e == null || e.state == null || e.state.isAir()) continue;
            // The head half of a bed and the upper half of a two-block tall block are skipped, so
            // each bed or door counts once, through the other half.
            if (shouldSkipMaterialCount(e.state)) continue;

            Identifier sourceId = BuiltInRegistries.BLOCK.getKey(e.state.getBlock());
            // Disabled ids are compared as the string form of the block's registry key.
            if (sourceId != null && clientState.disabledBlockIds.contains(sourceId.toString())) continue;

            // The filter uses the source y. For example, with selected layer 3, SINGLE keeps only
            // y 3, ALL_BELOW keeps y 0 to 3, and ALL_ABOVE keeps y 3 and higher. Any other mode
            // keeps everything.
            switch (settings.getLayerFilterMode()) {
                case SINGLE: if (e.pos.getY() != settings.getSelectedLayer()) continue; break;
                case ALL_BELOW: if (e.pos.getY() > settings.getSelectedLayer()) continue; break;
                case ALL_ABOVE: if (e.pos.getY() < settings.getSelectedLayer()) continue; break;
                default: break;
            }

            // A replacement counts only when its id parses and is registered. Otherwise the
            // original state is counted. The replacement's default state is used, so properties of
            // the source such as waterlogging are not carried over.
            BlockState materialState = e.state;
            if (sourceId != null) {
                String replacementId = clientState.blockReplacements.get(sourceId.toString());
                Identifier parsedReplacement = replacementId == null ? null : Identifier.tryParse(replacementId);
                if (parsedReplacement != null && BuiltInRegistries.BLOCK.containsKey(parsedReplacement)) {
                    materialState = BuiltInRegistries.BLOCK.getValue(parsedReplacement).defaultBlockState();
                }
            }

            // One block can yield two stacks, such as a pot and its plant, or a block and a water
            // bucket. Each stack adds 1 to its own item's count.
            for (ItemStack stack : previewMaterialStacksFor(materialState)) {
                if (stack.isEmpty()) continue;
                Item item = stack.getItem();
                if (item == null) continue;
                counts.merge(item, 1, Integer::sum);
                // A copy is stored so the entry does not share the stack built for counting.
                stacks.putIfAbsent(item, stack.copy());
            }
        }

        List<Map.Entry<Item, Integer>> entries = new ArrayList<>(counts.entrySet());
        // Entries are sorted by lowercase display name. toLowerCase here uses the default locale.
        // If getHoverName throws, the entry sorts as an empty string, which puts it first.
        entries.sort(Comparator.comparing(entry -> {
            ItemStack stack = stacks.get(entry.getKey());
            try {
                return stack != null ? stack.getHoverName().getString().toLowerCase() : "";
            } catch (Exception ignored) {
                return "";
            }
        }));
        for (Map.Entry<Item, Integer> entry : entries) {
            ItemStack stack = stacks.get(entry.getKey());
            if (stack != null) out.add(new PreviewItemEntry(stack, entry.getValue()));
        }
        return out;
    }

    /**
     * Draws the panel frame. If nothing is selected it draws a placeholder; otherwise it loads the
     * preview if needed, draws it and adds the info lines. As an example, with h = 400 the preview
     * box is 308 tall, the render area is 196 tall starting 38 below the box top, and the info
     * lines start 252 below the box top.
     */
    public void render(GuiGraphics ctx, int x, int y, int w, int h, Path selectedPath, String selectedFileName, String selectedType) {
        AutoBuildGuiTheme.drawPanel(ctx, x, y, w, h);
        ctx.drawString(textRenderer, Component.literal(clip("Schematic Preview", Math.max(20, w - 24))), x + 12, y + 10, COL_TITLE);

        int innerX = x + 12;
        int innerY = y + 30;
        int innerW = w - 24;
        int previewBoxY = innerY + 8;
        int previewBoxH = Math.max(140, h - 92);

        ctx.fill(innerX, previewBoxY, innerX + innerW, previewBoxY + previewBoxH, PREVIEW_BG);
        drawBorder(ctx, innerX, previewBoxY, innerW, previewBoxH, PREVIEW_BOX_BORDER);

        // Zeroing the stored rectangle makes isInsidePreview false, so clicks fall through while
        // the panel is empty.
        if (selectedPath == null || selectedFileName == null || selectedFileName.isBlank()) {
            lastPreviewX = 0;
            lastPreviewY = 0;
            lastPreviewW = 0;
            lastPreviewH = 0;
            centered(ctx, "Select a schematic in the library", innerX, previewBoxY + 18, innerW, COL_VALUE);
            centered(ctx, "to preview it here", innerX, previewBoxY + 32, innerW, COL_HINT);
            return;
        }

        // For a path that is already cached this returns at once, so calling it every frame costs
        // little. On the first frame for a new path, the load runs synchronously inside this
        // render call.
        ensurePreviewLoaded(selectedPath, selectedFileName, selectedType);
        centered(ctx, selectedFileName, innerX, previewBoxY + 10, innerW, COL_VALUE);
        centered(ctx, selectedType != null ? selectedType : "Unknown", innerX, previewBoxY + 24, innerW, COL_HINT);

        int renderX = innerX + 6;
        int renderY = previewBoxY + 38;
        int renderW = innerW - 12;
        int renderH = Math.max(130, previewBoxH - 112);
        // Stored for hit-testing in mouseClicked and for clipping in drawInfoLine. It is refreshed
        // on every rendered frame.
        lastPreviewX = renderX;
        lastPreviewY = renderY;
        lastPreviewW = renderW;
        lastPreviewH = renderH;

        if (cachedPreview == null) {
            centered(ctx, lastError != null ? "Failed to load preview" : "Loading preview...", renderX, renderY + renderH / 2 - 8, renderW, lastError != null ? COL_ERR : COL_HINT);
            if (lastError != null) {
                centered(ctx, clip(lastError, renderW - 8), renderX, renderY + renderH / 2 + 8, renderW, COL_HINT);
            }
        } else {
            renderBlueprintPreview(ctx, renderX, renderY, renderW, renderH);
        }

        // Info lines stack downward in steps of 12 pixels from 56 above the box bottom. That
        // leaves room for four lines: File, Type, Size and Dimensions.
        int infoY = previewBoxY + previewBoxH - 56;
        drawInfoLine(ctx, innerX, infoY, "File", selectedFileName);
        infoY += 12;
        drawInfoLine(ctx, innerX, infoY, "Type", selectedType != null ? selectedType : "Unknown");
        infoY += 12;
        // The file size is read from disk on every frame. Any I/O failure shows "Unknown" and
        // still advances the line.
        try {
            long bytes = Files.size(selectedPath);
            drawInfoLine(ctx, innerX, infoY, "Size", formatBytes(bytes));
            infoY += 12;
        } catch (Exception e) {
            drawInfoLine(ctx, innerX, infoY, "Size", "Unknown");
            infoY += 12;
        }
        if (cachedPreview != null) {
            // These are the original schematic dimensions, not the reduced grid.
            drawInfoLine(ctx, innerX, infoY, "Dimensions", cachedPreview.sizeX + " x " + cachedPreview.sizeY + " x " + cachedPreview.sizeZ);
        }
    }

    /**
     * Resets all view state for a newly selected path and then loads it. It sets the cache fields,
     * restores hidden items, only-show item, layer mode, layer and yaw from the session, and
     * clears drag state. A failure is recorded instead of thrown.
     */
    public void ensurePreviewLoaded(Path selectedPath, String fileName, String type) {
        // The cache is keyed only by path. cachedPath is set before the load attempt, so a failed
        // load is not retried until a different path is selected and this one is selected again.
        if (selectedPath.equals(cachedPath)) return;
        // This must be computed before cachedPath changes. It compares against the session's
        // remembered path, so selecting the schematic already in the session again keeps its
        // selection.
        boolean newSchematic = AutoBuildLibrarySessionState.previewPath == null || !AutoBuildLibrarySessionState.previewPath.equals(selectedPath);
        cachedPath = selectedPath;
        cachedPreview = null;
        lastError = null;
        if (newSchematic) AutoBuildLibrarySessionState.setSelectedSchematic(selectedPath);
        // The session values are read after setSelectedSchematic has run, so for a new schematic
        // the settings pick up whatever that call leaves in the session.
        settings.clearHidden();
        for (Item item : AutoBuildLibrarySessionState.hiddenItems) settings.toggleHidden(item);
        settings.clearOnlyShowItem();
        if (AutoBuildLibrarySessionState.onlyShowItem != null) settings.setOnlyShowItem(AutoBuildLibrarySessionState.onlyShowItem);
        settings.setLayerFilterMode(AutoBuildLibrarySessionState.layerMode);
        settings.setSelectedLayer(AutoBuildLibrarySessionState.selectedLayer);
        // Math.round on a float rounds halves up. For example, a stored 135 gives 1.5, which
        // rounds to 2 and so to 180, and -45 gives -0.5, which rounds to 0.
        yaw = Math.round(AutoBuildLibrarySessionState.previewYaw / 90.0f) * 90.0f;
        pitch = 0.0f;
        dragging = false;
        dragButton = -1;
        try {
            cachedPreview = loadPreview(selectedPath, fileName, type);
        } catch (Exception e) {
            // Some exceptions have no message, so the class simple name is used; lastError is then
            // never null after a failure.
            lastError = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        }
    }

    /**
     * Loads the schematic and builds both block lists. sourceBlocks holds all non-air blocks in
     * schematic coordinates. renderBlocks holds reduced-grid cells whose positions are cell
     * indices. previewSize fields are set only when at least one surface block has an item.
     */
    private LoadedPreview loadPreview(Path path, String fileName, String type) throws Exception {
        Path base = AutoBuildPaths.SCHEMATIC_DIR.toPath().toAbsolutePath().normalize();
        Path abs = path.toAbsolutePath().normalize();
        // normalize resolves ".." segments, so a path that climbs out of the schematics folder is
        // rejected before any file is read.
        if (!abs.startsWith(base)) throw new IllegalArgumentException("Preview path is outside schematics folder");
        // The loader takes a path relative to the schematics folder with forward slashes. For
        // example, base/houses/tower becomes "houses/tower" on every platform.
        String rel = base.relativize(abs).toString().replace('\\', '/');
        Schematic schem = SchematicLoader.loadFromRunSchematics(rel);

        LoadedPreview out = new LoadedPreview();
        out.fileName = fileName;
        out.type = type != null ? type : "Unknown";
        out.sizeX = schem.sizeX();
        out.sizeY = schem.sizeY();
        out.sizeZ = schem.sizeZ();

        List<RawEntry> raw = new ArrayList<>();
        // The set holds packed positions from key(), so neighbour lookups in isSurfaceBlock are
        // hash lookups.
        Set<Long> occupied = new HashSet<>(Math.max(16, schem.blocks().size() * 2));
        for (Schematic.BlockEntry be : schem.blocks()) {
            BlockState state = be.state();
            if (state == null || state.isAir()) continue;
            BlockPos pos = be.relPos();
            raw.add(new RawEntry(pos, state));
            out.sourceBlocks.add(new RawEntry(pos, state));
            occupied.add(key(pos.getX(), pos.getY(), pos.getZ()));
        }
        out.totalBlocks = raw.size();
        // With no blocks, renderBlocks stays empty and the previewSize fields stay 0. The
        // renderers then show "Empty schematic".
        if (raw.isEmpty()) return out;

        List<SourceEntry> visible = new ArrayList<>();
        for (RawEntry e : raw) {
            // Only blocks with at least one empty face neighbour among the six are kept. Positions
            // outside the schematic are never in occupied, so blocks on the boundary count as
            // surface.
            if (!isSurfaceBlock(e.pos, occupied)) continue;
            ItemStack stack = previewStackFor(e.state);
            // Blocks with no item form give an empty stack and are left out of the render, though
            // they stay in sourceBlocks.
            if (stack.isEmpty()) continue;
            visible.add(new SourceEntry(e.pos, stack));
        }
        out.surfaceBlocks = visible.size();
        if (visible.isEmpty()) return out;

        // Each axis gets a step of at least 1. For example, sizeX 60 gives dstX 24 and stepX 2.5,
        // so x 10 maps to cell 4 and x 59 maps to floor(23.6), which is 23.
        int srcX = Math.max(1, out.sizeX);
        int srcY = Math.max(1, out.sizeY);
        int srcZ = Math.max(1, out.sizeZ);
        int dstX = Math.min(srcX, MAX_PREVIEW_X);
        int dstY = Math.min(srcY, MAX_PREVIEW_Y);
        int dstZ = Math.min(srcZ, MAX_PREVIEW_Z);
        double stepX = srcX / (double) dstX;
        double stepY = srcY / (double) dstY;
        double stepZ = srcZ / (double) dstZ;

        RenderEntry[][][] reduced = new RenderEntry[dstX][dstY][dstZ];
        int[][][] score = new int[dstX][dstY][dstZ];
        for (SourceEntry e : visible) {
            // The Math.min clamp keeps floating-point rounding from producing the index dstX
            // itself.
            int px = Math.min(dstX - 1, (int) Math.floor(e.pos.getX() / stepX));
            int py = Math.min(dstY - 1, (int) Math.floor(e.pos.getY() / stepY));
            int pz = Math.min(dstZ - 1, (int) Math.floor(e.pos.getZ() / stepZ));
            // Distance to the nearer wall along x plus along z. For example, with sizeX 10 and x 2
            // the x part is min(2, 7), which is 2. Bigger values mean deeper inside the footprint.
            int edgeX = Math.min(e.pos.getX(), Math.max(0, srcX - 1 - e.pos.getX()));
            int edgeZ = Math.min(e.pos.getZ(), Math.max(0, srcZ - 1 - e.pos.getZ()));
            int edgeDistance = edgeX + edgeZ;
            // Height weighs 120 per layer, so a higher block almost always wins its cell. Among
            // blocks at the same height, the one nearer the outer walls wins. For example, y 5
            // with edge 3 scores 594 and beats y 4 with edge 0 at 480. Because only a strictly
            // lower score is skipped, a later block with an equal score replaces the earlier one.
            int blockScore = e.pos.getY() * 120 - edgeDistance * 2;
            if (reduced[px][py][pz] != null && blockScore < score[px][py][pz]) continue;
            // The stored position is the cell index, so everything downstream works in
            // reduced-grid coordinates.
            reduced[px][py][pz] = new RenderEntry(new BlockPos(px, py, pz), e.stack);
            score[px][py][pz] = blockScore;
        }

        List<RenderEntry> compact = new ArrayList<>();
        for (int y = 0; y < dstY; y++) {
            for (int z = 0; z < dstZ; z++) {
                for (int x = 0; x < dstX; x++) {
                    RenderEntry e = reduced[x][y][z];
                    if (e != null) compact.add(e);
                }
            }
        }
        // The sort orders by diagonal x + z and then by y. Since y stays below 28, it never pushes
        // an entry into the next diagonal band of 1000.
        compact.sort(Comparator.comparingInt(e -> ((e.pos.getX() + e.pos.getZ()) * 1000) + e.pos.getY()));
        // Evenly strided sampling. For example, 9000 entries give a step of 1.5, which picks
        // indices 0, 1, 3, 4, 6 and so on, exactly 6000 of them, in sorted order.
        if (compact.size() > MAX_RENDER_BLOCKS) {
            double step = compact.size() / (double) MAX_RENDER_BLOCKS;
            for (int i = 0; i < MAX_RENDER_BLOCKS; i++) {
                int idx = Math.min(compact.size() - 1, (int) Math.floor(i * step));
                out.renderBlocks.add(compact.get(idx));
            }
        } else {
            out.renderBlocks.addAll(compact);
        }
        // Set only on this path. The earlier returns leave them at 0, so the texture code relies
        // on renderBlocks being non-empty before it divides by previewSizeY.
        out.previewSizeX = dstX;
        out.previewSizeY = dstY;
        out.previewSizeZ = dstZ;
        return out;
    }

    /**
     * Draws renderBlocks as item icons in an isometric view. It filters by layer and items, keeps
     * the blocks visible from the current yaw, and samples down to 1200. It then sizes the tiles
     * to fit, projects, shrinks once if still too large, and paints the icons back to front inside
     * a scissor.
     */
    private void renderBlockPreview(GuiGraphics ctx, int x, int y, int w, int h) {
        if (cachedPreview == null || cachedPreview.renderBlocks.isEmpty()) {
            centered(ctx, "Empty schematic", x, y + h / 2 - 4, w, COL_HINT);
            return;
        }
        List<RenderEntry> filtered = new ArrayList<>();
        Item onlyShow = settings.getOnlyShowItem();
        for (RenderEntry entry : cachedPreview.renderBlocks) {
            if (entry == null || entry.stack == null || entry.stack.isEmpty()) continue;
            switch (settings.getLayerFilterMode()) {
                case SINGLE: if (entry.pos.getY() != settings.getSelectedLayer()) continue; break;
                case ALL_BELOW: if (entry.pos.getY() > settings.getSelectedLayer()) continue; break;
                case ALL_ABOVE: if (entry.pos.getY() < settings.getSelectedLayer()) continue; break;
                default: break;
            }
            Item item = entry.stack.getItem();
            if (item == null || settings.isHidden(item)) continue;
            if (onlyShow != null && item != onlyShow) continue;
            filtered.add(entry);
        }

        if (filtered.isEmpty()) {
            centered(ctx, "No blocks visible with current filters", x, y + h / 2 - 4, w, COL_HINT);
            return;
        }

        filtered = visibleFacingBlocks(filtered);
        // Strided sampling, as in loadPreview, keeps the icon count at 1200 or fewer.
        if (filtered.size() > 1_200) {
            List<RenderEntry> sampled = new ArrayList<>(1_200);
            double step = filtered.size() / 1_200.0;
            for (int i = 0; i < 1_200; i++) {
                sampled.add(filtered.get(Math.min(filtered.size() - 1, (int) Math.floor(i * step))));
            }
            filtered = sampled;
        }

        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (RenderEntry entry : filtered) {
            int bx = entry.pos.getX();
            int by = entry.pos.getY();
            int bz = entry.pos.getZ();
            if (bx < minX) minX = bx;
            if (by < minY) minY = by;
            if (bz < minZ) minZ = bz;
            if (bx > maxX) maxX = bx;
            if (by > maxY) maxY = by;
            if (bz > maxZ) maxZ = bz;
        }

        // Sizes come from the filtered bounding box, so a single-layer filter fits that layer
        // alone. For example, a 300 x 200 area with sx and sz of 10 and sy of 5 gives widthUnits
        // 20 and heightUnits 16.6. scaleX is 13.6 and scaleY is 10, so scale is 10, which lies
        // inside the 8 to 18 clamp.
        int sx = Math.max(1, maxX - minX + 1);
        int sy = Math.max(1, maxY - minY + 1);
        int sz = Math.max(1, maxZ - minZ + 1);
        double widthUnits = sx + sz;
        double heightUnits = ((sx + sz) * 0.58) + sy;
        double scaleX = (w - 28.0) / Math.max(1.0, widthUnits);
        double scaleY = (h - 34.0) / Math.max(1.0, heightUnits);
        double scale = Math.min(scaleX, scaleY);
        scale = Math.max(8.0, Math.min(scale, 18.0));

        double yawRad = Math.toRadians(yaw);
        double cos = Math.cos(yawRad);
        double sin = Math.sin(yawRad);

        // pitchFactor is 0.58 at pitch 0, and each degree of pitch adds 0.0035. It is clamped to
        // 0.2 to 1.1 so the view never flattens or inverts.
        double pitchFactor = 0.58 + pitch * 0.0035;
        pitchFactor = Math.max(0.2, Math.min(1.1, pitchFactor));
        double halfTileW = scale * 0.5;
        double halfTileH = scale * 0.32;
        double blockH = scale * 0.95;

        List<TempEntry> tempEntries = new ArrayList<>(filtered.size());
        double minScreenX = Double.POSITIVE_INFINITY;
        double minScreenY = Double.POSITIVE_INFINITY;
        double maxScreenX = Double.NEGATIVE_INFINITY;
        double maxScreenY = Double.NEGATIVE_INFINITY;
        for (RenderEntry entry : filtered) {
            // Coordinates are centred on the middle of the bounding box so yaw spins the model
            // around its centre, not around a corner.
            double bx0 = entry.pos.getX() - minX - ((sx - 1) / 2.0);
            double by0 = entry.pos.getY() - minY;
            double bz0 = entry.pos.getZ() - minZ - ((sz - 1) / 2.0);
            double rx = bx0 * cos - bz0 * sin;
            double rz = bx0 * sin + bz0 * cos;
            double px = (rx - rz) * halfTileW;
            double py = (rx + rz) * halfTileH * pitchFactor - by0 * blockH;
            // by0 * 1000 dominates the depth, so lower layers paint first. Within a layer, rx + rz
            // orders entries from back to front.
            tempEntries.add(new TempEntry(entry.stack, px, py, rx + rz + by0 * 1000.0));
            if (px < minScreenX) minScreenX = px;
            if (px > maxScreenX) maxScreenX = px;
            if (py < minScreenY) minScreenY = py;
            if (py > maxScreenY) maxScreenY = py;
        }

        // The 8-pixel minimum scale can still overflow the area. This second pass only ever
        // shrinks, since fit is at most 1. It rebuilds every projected entry at the smaller scale,
        // with pitchFactor unchanged.
        double projectedW = Math.max(1.0, maxScreenX - minScreenX);
        double projectedH = Math.max(1.0, maxScreenY - minScreenY);
        double fitX = (w - 20.0) / projectedW;
        double fitY = (h - 20.0) / projectedH;
        double fit = Math.min(1.0, Math.min(fitX, fitY));
        if (fit < 1.0) {
            scale *= fit;
            halfTileW = scale * 0.5;
            halfTileH = scale * 0.32;
            blockH = scale * 0.95;
            tempEntries.clear();
            minScreenX = Double.POSITIVE_INFINITY;
            minScreenY = Double.POSITIVE_INFINITY;
            maxScreenX = Double.NEGATIVE_INFINITY;
            maxScreenY = Double.NEGATIVE_INFINITY;
            for (RenderEntry entry : filtered) {
                double bx0 = entry.pos.getX() - minX - ((sx - 1) / 2.0);
                double by0 = entry.pos.getY() - minY;
                double bz0 = entry.pos.getZ() - minZ - ((sz - 1) / 2.0);
                double rx = bx0 * cos - bz0 * sin;
                double rz = bx0 * sin + bz0 * cos;
                double px = (rx - rz) * halfTileW;
                double py = (rx + rz) * halfTileH * pitchFactor - by0 * blockH;
                tempEntries.add(new TempEntry(entry.stack, px, py, rx + rz + by0 * 1000.0));
                if (px < minScreenX) minScreenX = px;
                if (px > maxScreenX) maxScreenX = px;
                if (py < minScreenY) minScreenY = py;
                if (py > maxScreenY) maxScreenY = py;
            }
        }

        // Icons are 9 to 16 pixels square and are centred on each projected point below.
        int iconSize = (int) Math.round(Math.max(9.0, Math.min(16.0, scale * 0.95)));
        // The origin centres the projected bounding box inside the area.
        int originX = (int) Math.round(x + (w - (maxScreenX - minScreenX)) / 2.0 - minScreenX);
        int originY = (int) Math.round(y + (h - (maxScreenY - minScreenY)) / 2.0 - minScreenY);

        ctx.enableScissor(x, y, x + w, y + h);

        // The soft shadow sits just under the lowest projected point, with radii taken from the
        // footprint size.
        drawShadowOval(ctx, (int) Math.round(x + w / 2.0), (int) Math.round(originY + (maxScreenY - minScreenY) + 6.0), (int) Math.round((sx + sz) * halfTileW * 0.58), (int) Math.round((sx + sz) * halfTileH * 0.3));

        List<ScreenEntry> screenEntries = new ArrayList<>(tempEntries.size());
        for (TempEntry entry : tempEntries) {
            int screenX = (int) Math.round(originX + entry.px());
            int screenY = (int) Math.round(originY + entry.py());
            screenEntries.add(new ScreenEntry(entry.stack(), screenX, screenY, entry.depth()));
        }
        // Painter's order: entries with a smaller depth are drawn first, so nearer and higher
        // icons cover them.
        screenEntries.sort(Comparator.comparingDouble(ScreenEntry::depth));
        for (ScreenEntry entry : screenEntries) {
            int itemX = entry.screenX() - iconSize / 2;
            int itemY = entry.screenY() - iconSize / 2;
            try {
                ctx.renderItem(entry.stack(), itemX, itemY);
            } catch (Exception ignored) {
                // Skip items that fail to render.
            }
        }
        ctx.disableScissor();

        String dims = cachedPreview.sizeX + " x " + cachedPreview.sizeY + " x " + cachedPreview.sizeZ;
        centered(ctx, dims, x, y + h - 14, w, COL_HINT);
    }

    /**
     * One static id serves every panel instance, so each rebuild replaces the single texture
     * registered under it.
     */
    private static final Identifier BLUEPRINT_TEXTURE = Identifier.fromNamespaceAndPath("autobuild", "dynamic/blueprint_preview");
    /**
     * Starts empty. A built key always contains "|" separators, so the first draw always generates
     * the texture.
     */
    private String blueprintCacheKey = "";

    private void renderBlueprintPreview(GuiGraphics ctx, int x, int y, int w, int h) {
        if (cachedPreview == null || cachedPreview.renderBlocks.isEmpty()) {
            centered(ctx, "Empty schematic", x, y + h / 2 - 4, w, COL_HINT);
            return;
        }

        // The key depends on the string forms of the filter mode, the only-show item and the
        // hidden-items collection. Pitch is not part of it, and the texture ignores pitch.
        String key = cachedPath + "|" + yaw + "|" + settings.getLayerFilterMode() + "|" + settings.getSelectedLayer() + "|" + settings.getOnlyShowItem() + "|" + settings.getHiddenItems();
        // The texture is rebuilt only when path, yaw, layer mode, selected layer, the only-shown
        // item or the hidden items differ from the last build. Otherwise the registered texture is
        // drawn again.
        if (!key.equals(blueprintCacheKey)) {
            generateBlueprintTexture();
            blueprintCacheKey = key;
        }

        // The 512 x 512 image is stretched to the inset rectangle, so its aspect ratio follows the
        // render area.
        ctx.drawTexture(BLUEPRINT_TEXTURE, x + 2, y + 2, Math.max(1, w - 4), Math.max(1, h - 4));
        AutoBuildGuiTheme.drawBorder(ctx, x + 2, y + 2, w - 4, h - 4, COL_BORDER);

        String dims = cachedPreview.sizeX + " x " + cachedPreview.sizeY + " x " + cachedPreview.sizeZ;
        centered(ctx, dims, x, y + h - 14, w, COL_HINT);
    }

    /**
     * Rasterises the filtered renderBlocks into a fresh 512 x 512 image on the CPU and registers
     * it under BLUEPRINT_TEXTURE. It first paints a background with grid lines every 32 pixels,
     * then draws each block as a shaded isometric cube made of six triangles, sorted back to
     * front. It runs only when renderBlueprintPreview sees a changed key.
     */
    private void generateBlueprintTexture() {
        int imageSize = 512;
        final NativeImage image = new NativeImage(imageSize, imageSize, true);
        image.fillRect(0, 0, imageSize, imageSize, -267379669);
        // The grid has 16 lines in each direction, at 0, 32 and onward up to 480.
        for (int grid = 0; grid < imageSize; grid += 32) {
            for (int p = 0; p < imageSize; p++) {
                image.setPixel(grid, p, -15259075);
                image.setPixel(p, grid, -15259075);
            }
        }

        List<RenderEntry> filtered = new ArrayList<>();
        Item onlyShow = settings.getOnlyShowItem();
        // The selected layer is in schematic coordinates, so it is mapped into the reduced grid's
        // cells the same way loadPreview maps each block's y.
        int selectedLayer = Math.min(cachedPreview.previewSizeY - 1, (int) Math.floor(settings.getSelectedLayer() / (Math.max(1, cachedPreview.sizeY) / (double) cachedPreview.previewSizeY)));
        for (RenderEntry entry : cachedPreview.renderBlocks) {
            if (entry == null || entry.stack == null || entry.stack.isEmpty()) continue;
            int layer = entry.pos.getY();
            switch (settings.getLayerFilterMode()) {
                case SINGLE: if (layer != selectedLayer) continue; break;
                case ALL_BELOW: if (layer > selectedLayer) continue; break;
                case ALL_ABOVE: if (layer < selectedLayer) continue; break;
                default: break;
            }
            Item item = entry.stack.getItem();
            if (item == null || settings.isHidden(item) || (onlyShow != null && item != onlyShow)) continue;
            filtered.add(entry);
        }
        // visibleFacingBlocks drops blocks hidden on the top and on both sides that face the
        // viewer. The view changes with yaw, which is part of the cache key.
        filtered = visibleFacingBlocks(filtered);
        // The cast truncates toward zero, which matches floor for these non-negative values, so
        // the sampling matches the other strided loops.
        if (filtered.size() > 4_000) {
            List<RenderEntry> sampled = new ArrayList<>(4_000);
            double step = filtered.size() / 4_000.0;
            for (int i = 0; i < 4_000; i++) sampled.add(filtered.get(Math.min(filtered.size() - 1, (int)(i * step))));
            filtered = sampled;
        }

        if (!filtered.isEmpty()) {
            int minX = filtered.stream().mapToInt(e -> e.pos.getX()).min().orElse(0);
            int minY = filtered.stream().mapToInt(e -> e.pos.getY()).min().orElse(0);
            int minZ = filtered.stream().mapToInt(e -> e.pos.getZ()).min().orElse(0);
            int maxX = filtered.stream().mapToInt(e -> e.pos.getX()).max().orElse(0);
            int maxY = filtered.stream().mapToInt(e -> e.pos.getY()).max().orElse(0);
            int maxZ = filtered.stream().mapToInt(e -> e.pos.getZ()).max().orElse(0);
            int sx = Math.max(1, maxX - minX + 1);
            int sy = Math.max(1, maxY - minY + 1);
            int sz = Math.max(1, maxZ - minZ + 1);

            // The base angle of 38 degrees is added to yaw, so yaw 0 still shows the model turned
            // off the grid axes.
            double angle = Math.toRadians(38.0 + yaw);
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            double projectedWidth = (sx + sz) * 0.52;
            double projectedHeight = sy * 0.92 + (sx + sz) * 0.27;
            // unit is the per-block size in pixels that fits about 460 x 420 inside the 512 image,
            // clamped to 2.6 to 18. For example, sx and sz of 24 and sy of 28 give a width of
            // 24.96 and a height of 38.72. The two fits are 18.43 and 10.85, so unit is about
            // 10.85.
            double unit = Math.min(18.0, Math.max(2.6, Math.min(460.0 / Math.max(1.0, projectedWidth), 420.0 / Math.max(1.0, projectedHeight))));
            List<ProjectedVoxel> voxels = new ArrayList<>(filtered.size());
            double minPX = Double.POSITIVE_INFINITY;
            double minPY = Double.POSITIVE_INFINITY;
            double maxPX = Double.NEGATIVE_INFINITY;
            double maxPY = Double.NEGATIVE_INFINITY;
            for (RenderEntry entry : filtered) {
                // The tile width is unit, the tile height is unit * 0.52 and the column height is
                // unit * 0.92, which matches the projected size estimates above.
                ProjectedVoxel voxel = projectVoxel(entry, minX, minY, minZ, sx, sz, cos, sin, unit, unit * 0.52, unit * 0.92);
                voxels.add(voxel);
                minPX = Math.min(minPX, voxel.x());
                minPY = Math.min(minPY, voxel.y());
                maxPX = Math.max(maxPX, voxel.x());
                // unit is added to the bottom bound so the lowest cube's drop stays inside the
                // centred box.
                maxPY = Math.max(maxPY, voxel.y() + unit);
            }
            // Back-to-front order, so nearer cubes overwrite the pixels of farther ones.
            voxels.sort(Comparator.comparingDouble(ProjectedVoxel::depth));
            // The offsets centre the projected bounding box on the image centre.
            double offsetX = (imageSize / 2.0) - ((minPX + maxPX) / 2.0);
            double offsetY = (imageSize / 2.0) - ((minPY + maxPY) / 2.0);
            int hw = Math.max(1, (int) Math.round(unit * 0.48));
            int hh = Math.max(1, (int) Math.round(unit * 0.25));
            int bh = Math.max(2, (int) Math.round(unit * 0.88));
            for (ProjectedVoxel voxel : voxels) {
                int cx = (int) Math.round(voxel.x() + offsetX);
                int cy = (int) Math.round(voxel.y() + offsetY);
                // The alpha is forced to opaque so cubes fully cover the grid behind them.
                int color = 0xff000000 | (colorForItem(voxel.stack().getItem()) & 0x00ffffff);
                // Each cube is six triangles: two for the darker left face, two for the right face
                // and two for the lighter top. The top goes last so it overwrites the shared
                // edges.
                fillTriangle(image, cx - hw, cy, cx, cy + hh, cx, cy + bh + hh, shade(color, -52));
                fillTriangle(image, cx - hw, cy, cx, cy + bh + hh, cx - hw, cy + bh, shade(color, -52));
                fillTriangle(image, cx, cy + hh, cx + hw, cy, cx + hw, cy + bh, shade(color, -28));
                fillTriangle(image, cx, cy + hh, cx + hw, cy + bh, cx, cy + bh + hh, shade(color, -28));
                fillTriangle(image, cx, cy - hh, cx + hw, cy, cx, cy + hh, shade(color, 20));
                fillTriangle(image, cx, cy - hh, cx, cy + hh, cx - hw, cy, shade(color, 20));
            }
        }
        Minecraft client = Minecraft.getInstance();
        // The previous texture is released before the new one is registered under the same id. The
        // image is not closed here, because it becomes the new texture's pixel data, and upload
        // sends it to the GPU.
        client.getTextureManager().release(BLUEPRINT_TEXTURE);
        DynamicTexture texture = new DynamicTexture(() -> "AutoBuild blueprint preview", image);
        client.getTextureManager().register(BLUEPRINT_TEXTURE, texture);
        texture.upload();
    }

    /**
     * Bounding-box rasterisation with edge functions. A pixel is filled when all three edge values
     * share a sign, so either winding order works and pixels on an edge are included. The box is
     * clamped to the image, and zero-area triangles draw nothing.
     */
    private void fillTriangle(NativeImage image, int x1, int y1, int x2, int y2, int x3, int y3, int color) {
        int minX = Math.max(0, Math.min(x1, Math.min(x2, x3)));
        int maxX = Math.min(image.getWidth() - 1, Math.max(x1, Math.max(x2, x3)));
        int minY = Math.max(0, Math.min(y1, Math.min(y2, y3)));
        int maxY = Math.min(image.getHeight() - 1, Math.max(y1, Math.max(y2, y3)));
        int area = edge(x1, y1, x2, y2, x3, y3);
        if (area == 0) return;
        for (int py = minY; py <= maxY; py++) {
            for (int px = minX; px <= maxX; px++) {
                int a = edge(x2, y2, x3, y3, px, py);
                int b = edge(x3, y3, x1, y1, px, py);
                int c = edge(x1, y1, x2, y2, px, py);
                if ((a >= 0 && b >= 0 && c >= 0) || (a <= 0 && b <= 0 && c <= 0)) {
                    image.setPixel(px, py, color);
                }
            }
        }
    }

    /**
     * This is the 2D cross product of AB and AP: its sign tells which side of line AB the point P
     * lies on, and it is zero on the line. For example, A(0,0), B(0,10) and P(5,0) give 5 * 10 -
     * 0, which is 50.
     */
    private int edge(int ax, int ay, int bx, int by, int px, int py) {
        return (px - ax) * (by - ay) - (py - ay) * (bx - ax);
    }

    /**
     * Draws the model and, under it, colour swatches for up to four of the most common materials,
     * followed by the dimensions. For example, three materials in a 200-wide area start the
     * swatches at x + (200 - 66) / 2, which is x + 67.
     */
    private void renderSchematicIcon(GuiGraphics ctx, int x, int y, int w, int h) {
        if (cachedPreview == null || cachedPreview.sourceBlocks.isEmpty()) {
            centered(ctx, "Empty schematic", x, y + h / 2 - 4, w, COL_HINT);
            return;
        }
        List<ItemCount> materials = collectDominantMaterials();
        if (materials.isEmpty()) {
            centered(ctx, "No blocks visible with current filters", x, y + h / 2 - 4, w, COL_HINT);
            return;
        }

        renderAxiomStyleModel(ctx, x + 14, y + 8, w - 28, h - 56);

        int swatchY = y + h - 30;
        int swatchX = x + (w - Math.min(materials.size(), 4) * 22) / 2;
        for (int i = 0; i < Math.min(materials.size(), 4); i++) {
            int sx = swatchX + i * 22;
            ctx.fill(sx, swatchY, sx + 14, swatchY + 8, withAlpha(materials.get(i).color(), 238));
            AutoBuildGuiTheme.drawBorder(ctx, sx, swatchY, 14, 8, COL_BORDER);
        }

        String dims = cachedPreview.sizeX + " x " + cachedPreview.sizeY + " x " + cachedPreview.sizeZ;
        centered(ctx, dims, x, y + h - 14, w, COL_HINT);
    }

    /**
     * Draws a height-map thumbnail from sourceBlocks. Each grid column becomes an isometric pillar
     * whose height scales with its top block, and the columns are drawn one diagonal at a time
     * from back to front.
     */
    private void renderTopDownThumbnail(GuiGraphics ctx, int x, int y, int w, int h) {
        IconGrid grid = buildIconGrid(28);
        if (grid == null) {
            centered(ctx, "No thumbnail data", x, y + h / 2 - 4, w, COL_HINT);
            return;
        }

        // The tile width is fitted to the grid diagonal and clamped to 7 to 13 pixels. The tile
        // height is half of it, with a minimum of 4.
        int tileW = Math.max(7, Math.min(13, Math.min((w - 20) / Math.max(2, grid.w + grid.h), (h - 30) / Math.max(2, (grid.w + grid.h) / 2))));
        int tileH = Math.max(4, tileW / 2);
        int heightScale = Math.max(10, Math.min(34, h / 4));

        int minScreenX = Integer.MAX_VALUE;
        int minScreenY = Integer.MAX_VALUE;
        int maxScreenX = Integer.MIN_VALUE;
        int maxScreenY = Integer.MIN_VALUE;
        for (int gz = 0; gz < grid.h; gz++) {
            for (int gx = 0; gx < grid.w; gx++) {
                IconCell cell = grid.cells[gx][gz];
                if (cell == null) continue;
                // Heights are scaled into 0..heightScale. For example, heights 2 to 12 have a
                // range of 10; with heightScale 20, a cell at 7 gives (5 * 20) / 10, which is 10.
                int normalized = ((cell.height - grid.minHeight) * heightScale) / grid.heightRange();
                int sx = (gx - gz) * tileW / 2;
                int sy = (gx + gz) * tileH / 2 - normalized;
                minScreenX = Math.min(minScreenX, sx - tileW / 2);
                maxScreenX = Math.max(maxScreenX, sx + tileW / 2);
                minScreenY = Math.min(minScreenY, sy - tileH / 2);
                maxScreenY = Math.max(maxScreenY, sy + tileH + normalized + 1);
            }
        }

        int iconW = Math.max(1, maxScreenX - minScreenX);
        int iconH = Math.max(1, maxScreenY - minScreenY);
        int ox = x + (w - iconW) / 2 - minScreenX;
        int oy = y + (h - iconH) / 2 - minScreenY;

        drawShadowOval(ctx, x + w / 2, oy + maxScreenY + 5, Math.min(w / 3, iconW / 2), Math.max(6, tileH * 2));

        // The outer loop walks diagonals where gx + gz equals depth, so cells nearer the viewer
        // paint after the ones behind them.
        for (int depth = 0; depth <= grid.w + grid.h; depth++) {
            for (int gz = 0; gz < grid.h; gz++) {
                int gx = depth - gz;
                if (gx < 0 || gx >= grid.w) continue;
                IconCell cell = grid.cells[gx][gz];
                if (cell == null) continue;

                int normalized = ((cell.height - grid.minHeight) * heightScale) / grid.heightRange();
                int columnH = Math.max(5, normalized + 5);
                int sx = ox + (gx - gz) * tileW / 2;
                int floorY = oy + (gx + gz) * tileH / 2 + columnH;
                int topY = floorY - columnH;
                int color = withAlpha(cell.color, 238);
                drawIsoFace(ctx, sx - tileW / 2, topY, sx, topY + tileH / 2, sx, floorY + tileH / 2, sx - tileW / 2, floorY, shade(color, -42));
                drawIsoFace(ctx, sx, topY + tileH / 2, sx + tileW / 2, topY, sx + tileW / 2, floorY, sx, floorY + tileH / 2, shade(color, -24));
                drawIsoDiamond(ctx, sx, topY, tileW / 2, tileH / 2, shade(color, 12));
            }
        }

        AutoBuildGuiTheme.drawBorder(ctx, x + 4, y + 4, w - 8, h - 8, COL_BORDER);
    }

    /**
     * Draws renderBlocks as small shaded cubes, with a projection that is fitted in two passes.
     * When the filters leave nothing, it falls back to the height-map thumbnail, which reads
     * sourceBlocks.
     */
    private void renderAxiomStyleModel(GuiGraphics ctx, int x, int y, int w, int h) {
        List<RenderEntry> filtered = new ArrayList<>();
        Item onlyShow = settings.getOnlyShowItem();
        for (RenderEntry entry : cachedPreview.renderBlocks) {
            if (entry == null || entry.stack == null || entry.stack.isEmpty()) continue;
            switch (settings.getLayerFilterMode()) {
                case SINGLE: if (entry.pos.getY() != settings.getSelectedLayer()) continue; break;
                case ALL_BELOW: if (entry.pos.getY() > settings.getSelectedLayer()) continue; break;
                case ALL_ABOVE: if (entry.pos.getY() < settings.getSelectedLayer()) continue; break;
                default: break;
            }
            Item item = entry.stack.getItem();
            if (item == null || settings.isHidden(item) || (onlyShow != null && item != onlyShow)) continue;
            filtered.add(entry);
        }

        if (filtered.isEmpty()) {
            renderTopDownThumbnail(ctx, x, y, w, h);
            return;
        }

        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (RenderEntry entry : filtered) {
            minX = Math.min(minX, entry.pos.getX());
            minY = Math.min(minY, entry.pos.getY());
            minZ = Math.min(minZ, entry.pos.getZ());
            maxX = Math.max(maxX, entry.pos.getX());
            maxY = Math.max(maxY, entry.pos.getY());
            maxZ = Math.max(maxZ, entry.pos.getZ());
        }
        int sx = Math.max(1, maxX - minX + 1);
        int sy = Math.max(1, maxY - minY + 1);
        int sz = Math.max(1, maxZ - minZ + 1);
        double yawRad = Math.toRadians(38.0 + yaw);
        double cos = Math.cos(yawRad);
        double sin = Math.sin(yawRad);

        double tileW = 11;
        double tileH = 6;
        double blockH = 9;
        double minScreenX = Double.POSITIVE_INFINITY;
        double minScreenY = Double.POSITIVE_INFINITY;
        double maxScreenX = Double.NEGATIVE_INFINITY;
        double maxScreenY = Double.NEGATIVE_INFINITY;
        // The first pass measures the bounds at the base tile sizes of 11, 6 and 9 pixels. Each
        // point is padded by the tile extents so the cube faces are included.
        for (RenderEntry entry : filtered) {
            ProjectedVoxel projected = projectVoxel(entry, minX, minY, minZ, sx, sz, cos, sin, tileW, tileH, blockH);
            minScreenX = Math.min(minScreenX, projected.x() - tileW);
            minScreenY = Math.min(minScreenY, projected.y() - tileH);
            maxScreenX = Math.max(maxScreenX, projected.x() + tileW);
            maxScreenY = Math.max(maxScreenY, projected.y() + blockH + tileH);
        }

        double projectedW = Math.max(1.0, maxScreenX - minScreenX);
        double projectedH = Math.max(1.0, maxScreenY - minScreenY);
        double fit = Math.min((w - 12.0) / projectedW, (h - 12.0) / projectedH);
        // fit is clamped to 0.45 to 1.8, so very large models can still exceed the area; the
        // scissor below clips them.
        fit = Math.max(0.45, Math.min(1.8, fit));
        tileW *= fit;
        tileH *= fit;
        blockH *= fit;

        List<ProjectedVoxel> voxels = new ArrayList<>(filtered.size());
        minScreenX = Double.POSITIVE_INFINITY;
        minScreenY = Double.POSITIVE_INFINITY;
        maxScreenX = Double.NEGATIVE_INFINITY;
        maxScreenY = Double.NEGATIVE_INFINITY;
        for (RenderEntry entry : filtered) {
            ProjectedVoxel projected = projectVoxel(entry, minX, minY, minZ, sx, sz, cos, sin, tileW, tileH, blockH);
            voxels.add(projected);
            minScreenX = Math.min(minScreenX, projected.x() - tileW);
            minScreenY = Math.min(minScreenY, projected.y() - tileH);
            maxScreenX = Math.max(maxScreenX, projected.x() + tileW);
            maxScreenY = Math.max(maxScreenY, projected.y() + blockH + tileH);
        }

        int originX = (int) Math.round(x + (w - (maxScreenX - minScreenX)) / 2.0 - minScreenX);
        int originY = (int) Math.round(y + (h - (maxScreenY - minScreenY)) / 2.0 - minScreenY);

        ctx.enableScissor(x, y, x + w, y + h);
        drawShadowOval(ctx, x + w / 2, (int) Math.round(originY + maxScreenY + 4.0), Math.min(w / 3, (int) (projectedW * fit / 2.0)), Math.max(7, (int) (tileH * 2.0)));
        voxels.sort(Comparator.comparingDouble(ProjectedVoxel::depth));
        int maxVoxels = 900;
        // Strided skipping keeps about 900 cubes or fewer. For example, 2000 voxels give
        // ceil(2.22), which is 3, so indices 0, 3, 6 and so on are drawn, about 667 of them.
        int skip = Math.max(1, (int) Math.ceil(voxels.size() / (double) maxVoxels));
        for (int i = 0; i < voxels.size(); i += skip) {
            ProjectedVoxel voxel = voxels.get(i);
            int vx = (int) Math.round(originX + voxel.x());
            int vy = (int) Math.round(originY + voxel.y());
            int color = withAlpha(colorForItem(voxel.stack().getItem()), 240);
            drawMiniVoxel(ctx, vx, vy, tileW, tileH, blockH, color);
        }
        ctx.disableScissor();

        AutoBuildGuiTheme.drawBorder(ctx, x + 4, y + 4, w - 8, h - 8, COL_BORDER);
    }

    /**
     * Centres the block on the bounding box, rotates it about the vertical axis and projects it
     * isometrically. Depth weights height by 4 against the diagonal, which is much weaker than the
     * 1000 used in renderBlockPreview, so tall columns can interleave with their neighbours.
     */
    private ProjectedVoxel projectVoxel(RenderEntry entry, int minX, int minY, int minZ, int sizeX, int sizeZ, double cos, double sin, double tileW, double tileH, double blockH) {
        double bx = entry.pos.getX() - minX - ((sizeX - 1) / 2.0);
        double by = entry.pos.getY() - minY;
        double bz = entry.pos.getZ() - minZ - ((sizeZ - 1) / 2.0);
        double rx = bx * cos - bz * sin;
        double rz = bx * sin + bz * cos;
        double px = (rx - rz) * tileW * 0.5;
        double py = (rx + rz) * tileH * 0.5 - by * blockH;
        return new ProjectedVoxel(entry.stack, px, py, rx + rz + by * 4.0);
    }

    private record ProjectedVoxel(ItemStack stack, double x, double y, double depth) {
    }

    /**
     * Draws one cube from a left face, a right face and a top diamond. The minimum sizes of 2, 1
     * and 3 pixels keep tiny cubes visible.
     */
    private void drawMiniVoxel(GuiGraphics ctx, int cx, int cy, double tileW, double tileH, double blockH, int color) {
        int hw = Math.max(2, (int) Math.round(tileW / 2.0));
        int hh = Math.max(1, (int) Math.round(tileH / 2.0));
        int bh = Math.max(3, (int) Math.round(blockH));
        int topY = cy;
        int bottomY = cy + bh;
        drawIsoFace(ctx, cx - hw, topY, cx, topY + hh, cx, bottomY + hh, cx - hw, bottomY, shade(color, -54));
        drawIsoFace(ctx, cx, topY + hh, cx + hw, topY, cx + hw, bottomY, cx, bottomY + hh, shade(color, -30));
        drawIsoDiamond(ctx, cx, topY, hw, hh, shade(color, 18));
    }

    /**
     * Builds a top-down grid of at most maxCells per side, keeping the highest filtered block in
     * each cell along with its colour. It returns null when no block passes the filters. The layer
     * filter compares the source y.
     */
    private IconGrid buildIconGrid(int maxCells) {
        int gridW = Math.max(1, Math.min(maxCells, cachedPreview.sizeX));
        int gridH = Math.max(1, Math.min(maxCells, cachedPreview.sizeZ));
        // The step is at least 1, so small schematics map one block to each cell.
        double stepX = Math.max(1.0, cachedPreview.sizeX / (double) gridW);
        double stepZ = Math.max(1.0, cachedPreview.sizeZ / (double) gridH);
        IconCell[][] cells = new IconCell[gridW][gridH];
        Item onlyShow = settings.getOnlyShowItem();

        for (RawEntry entry : cachedPreview.sourceBlocks) {
            if (entry == null || entry.state == null || entry.state.isAir()) continue;
            switch (settings.getLayerFilterMode()) {
                case SINGLE: if (entry.pos.getY() != settings.getSelectedLayer()) continue; break;
                case ALL_BELOW: if (entry.pos.getY() > settings.getSelectedLayer()) continue; break;
                case ALL_ABOVE: if (entry.pos.getY() < settings.getSelectedLayer()) continue; break;
                default: break;
            }
            ItemStack stack = previewStackFor(entry.state);
            if (stack.isEmpty()) continue;
            Item item = stack.getItem();
            if (item == null || settings.isHidden(item)) continue;
            if (onlyShow != null && item != onlyShow) continue;

            int gx = Math.min(gridW - 1, (int) Math.floor(entry.pos.getX() / stepX));
            int gz = Math.min(gridH - 1, (int) Math.floor(entry.pos.getZ() / stepZ));
            IconCell current = cells[gx][gz];
            // Only a strictly higher y replaces a cell, so on ties the first block in sourceBlocks
            // order is kept.
            if (current == null || entry.pos.getY() > current.height) {
                cells[gx][gz] = new IconCell(entry.pos.getY(), colorForItem(item));
            }
        }

        int minHeight = Integer.MAX_VALUE;
        int maxHeight = Integer.MIN_VALUE;
        for (int gz = 0; gz < gridH; gz++) {
            for (int gx = 0; gx < gridW; gx++) {
                IconCell cell = cells[gx][gz];
                if (cell == null) continue;
                minHeight = Math.min(minHeight, cell.height);
                maxHeight = Math.max(maxHeight, cell.height);
            }
        }
        if (minHeight == Integer.MAX_VALUE) return null;
        return new IconGrid(cells, gridW, gridH, minHeight, maxHeight);
    }

    /**
     * Counts the filtered sourceBlocks per preview item, highest count first. The sort is stable,
     * so items with equal counts keep their first-seen order.
     */
    private List<ItemCount> collectDominantMaterials() {
        Map<Item, ItemCount> counts = new LinkedHashMap<>();
        Item onlyShow = settings.getOnlyShowItem();
        for (RawEntry entry : cachedPreview.sourceBlocks) {
            if (entry == null || entry.state == null || entry.state.isAir()) continue;
            switch (settings.getLayerFilterMode()) {
                case SINGLE: if (entry.pos.getY() != settings.getSelectedLayer()) continue; break;
                case ALL_BELOW: if (entry.pos.getY() > settings.getSelectedLayer()) continue; break;
                case ALL_ABOVE: if (entry.pos.getY() < settings.getSelectedLayer()) continue; break;
                default: break;
            }
            ItemStack stack = previewStackFor(entry.state);
            if (stack.isEmpty()) continue;
            Item item = stack.getItem();
            if (item == null || settings.isHidden(item)) continue;
            if (onlyShow != null && item != onlyShow) continue;
            ItemCount count = counts.computeIfAbsent(item, key -> new ItemCount(item, colorForItem(item)));
            count.count++;
        }
        List<ItemCount> out = new ArrayList<>(counts.values());
        out.sort(Comparator.comparingInt(ItemCount::count).reversed());
        return out;
    }

    /**
     * The first matching substring of the item's string form wins, so "stone_bricks" takes the
     * stone colour and never the brick one. Items with no match get a colour from their string
     * hash: each channel adds 0 to 79 to its base, giving red 92 to 171, green 104 to 183 and blue
     * 116 to 195, with full alpha.
     */
    private int colorForItem(Item item) {
        String name = item.toString().toLowerCase(Locale.ROOT);
        if (name.contains("oak") || name.contains("birch") || name.contains("spruce") || name.contains("wood") || name.contains("log")) return -4946865;
        if (name.contains("stone") || name.contains("deepslate") || name.contains("cobble") || name.contains("andesite")) return -7367013;
        if (name.contains("glass") || name.contains("ice")) return -7612952;
        if (name.contains("copper")) return -3639218;
        if (name.contains("brick") || name.contains("terracotta")) return -4037810;
        if (name.contains("leaf") || name.contains("moss") || name.contains("grass")) return -9524645;
        if (name.contains("sand")) return -2570879;
        if (name.contains("water")) return -11759143;
        if (name.contains("lava")) return -1807829;
        int hash = item.toString().hashCode();
        int r = 92 + Math.abs(hash & 0x4f);
        int g = 104 + Math.abs((hash >> 8) & 0x4f);
        int b = 116 + Math.abs((hash >> 16) & 0x4f);
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Fills a diamond row by row, narrowing linearly from halfW at the centre toward the tips. The
     * half-width never drops below 1, so each tip row is 3 pixels wide. A faint vertical line
     * through the centre is drawn over it.
     */
    private void drawIsoDiamond(GuiGraphics ctx, int cx, int cy, int halfW, int halfH, int color) {
        for (int yy = -halfH; yy <= halfH; yy++) {
            double t = 1.0 - (Math.abs(yy) / (double) Math.max(1, halfH));
            int dx = Math.max(1, (int) Math.round(halfW * t));
            ctx.fill(cx - dx, cy + yy, cx + dx + 1, cy + yy + 1, color);
        }
        ctx.fill(cx, cy - halfH, cx + 1, cy + halfH + 1, 0x44ffffff);
    }

    /**
     * Scanline fill of a four-point face. Each row spans from the leftmost to the rightmost edge
     * crossing, which is correct for the convex quads passed in here.
     */
    private void drawIsoFace(GuiGraphics ctx, int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy, int color) {
        int minY = Math.min(Math.min(ay, by), Math.min(cy, dy));
        int maxY = Math.max(Math.max(ay, by), Math.max(cy, dy));
        for (int yy = minY; yy <= maxY; yy++) {
            List<Integer> xs = new ArrayList<>(4);
            addEdgeIntersection(xs, ax, ay, bx, by, yy);
            addEdgeIntersection(xs, bx, by, cx, cy, yy);
            addEdgeIntersection(xs, cx, cy, dx, dy, yy);
            addEdgeIntersection(xs, dx, dy, ax, ay, yy);
            if (xs.size() >= 2) {
                xs.sort(Integer::compareTo);
                ctx.fill(xs.get(0), yy, xs.get(xs.size() - 1) + 1, yy + 1, color);
            }
        }
    }

    /**
     * Uses a half-open y range [minY, maxY) so a vertex shared by two edges is counted once per
     * row. Horizontal edges add nothing.
     */
    private void addEdgeIntersection(List<Integer> xs, int x1, int y1, int x2, int y2, int y) {
        if (y1 == y2) return;
        int minY = Math.min(y1, y2);
        int maxY = Math.max(y1, y2);
        if (y < minY || y >= maxY) return;
        double t = (y - y1) / (double) (y2 - y1);
        xs.add((int) Math.round(x1 + (x2 - x1) * t));
    }

    /**
     * Adds the amount to each RGB channel, clamps to 0..255 and keeps the alpha. For example, grey
     * 0x80 shaded by -52 becomes 0x4c in each channel.
     */
    private int shade(int color, int amount) {
        int a = (color >>> 24) & 0xff;
        int r = clampColor(((color >>> 16) & 0xff) + amount);
        int g = clampColor(((color >>> 8) & 0xff) + amount);
        int b = clampColor((color & 0xff) + amount);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Replaces the alpha byte. alpha must be 0..255, or it spills past the top of the int.
     */
    private int withAlpha(int color, int alpha) {
        return (alpha << 24) | (color & 0x00ffffff);
    }

    private int clampColor(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /**
     * Source water or lava shows as its bucket, matched by fluid type name. Everything else uses
     * the block's item. Blocks without an item form give an empty stack, which is returned as
     * EMPTY.
     */
    private ItemStack previewStackFor(BlockState state) {
        if (state == null || state.isAir()) return ItemStack.EMPTY;
        if (!state.getFluidState().isEmpty() && state.getFluidState().isSource()) {
            String fluid = state.getFluidState().getType().toString().toLowerCase();
            if (fluid.contains("water")) return new ItemStack(Items.WATER_BUCKET);
            if (fluid.contains("lava")) return new ItemStack(Items.LAVA_BUCKET);
        }
        Item item = state.getBlock().asItem();
        if (item == null) return ItemStack.EMPTY;
        ItemStack stack = new ItemStack(item);
        return stack.isEmpty() ? ItemStack.EMPTY : stack;
    }

    /**
     * Material stacks for a single block. A potted plant gives the flower pot plus the plant's
     * item, when one resolves. A waterlogged block gives its own item plus a water bucket. Any
     * other block gives the single preview stack or nothing.
     */
    private List<ItemStack> previewMaterialStacksFor(BlockState state) {
        List<ItemStack> out = new ArrayList<>(2);
        if (state == null || state.isAir()) return out;
        if (isPottedBlock(state)) {
            out.add(new ItemStack(Items.FLOWER_POT));
            Item pottedItem = getPottedContentItem(state);
            if (pottedItem != null && pottedItem != Items.AIR) {
                ItemStack plantStack = new ItemStack(pottedItem);
                if (!plantStack.isEmpty()) out.add(plantStack);
            }
            return out;
        }
        if (state.hasProperty(BlockStateProperties.WATERLOGGED) && state.getValue(BlockStateProperties.WATERLOGGED)) {
            Item item = state.getBlock().asItem();
            if (item != null && item != Items.AIR) {
                ItemStack blockStack = new ItemStack(item);
                if (!blockStack.isEmpty()) out.add(blockStack);
            }
            out.add(new ItemStack(Items.WATER_BUCKET));
            return out;
        }
        ItemStack stack = previewStackFor(state);
        if (!stack.isEmpty()) out.add(stack);
        return out;
    }

    /**
     * Only ids in the minecraft namespace whose path starts with "potted_" count as potted.
     */
    private boolean isPottedBlock(BlockState state) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return id != null && "minecraft".equals(id.getNamespace()) && id.getPath().startsWith("potted_");
    }

    /**
     * Strips "potted_" and looks up an item with the rest of the id. For example,
     * potted_oak_sapling leads to oak_sapling. If the item registry has no such item, it falls
     * back to that block's item form.
     */
    private Item getPottedContentItem(BlockState state) {
        Identifier blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (blockId == null || !blockId.getPath().startsWith("potted_")) return Items.AIR;
        String contentPath = blockId.getPath().substring("potted_".length());
        Identifier contentId = Identifier.fromNamespaceAndPath(blockId.getNamespace(), contentPath);
        Item item = BuiltInRegistries.ITEM.getValue(contentId);
        if (item == Items.AIR) {
            Block block = BuiltInRegistries.BLOCK.getValue(contentId);
            if (block != null) item = block.asItem();
        }
        return item;
    }

    /**
     * Only clicks inside the last rendered preview area are handled. Each left or right click
     * turns by 90 degrees and normalises into [0, 360). For example, a right click at 0 gives -90,
     * which becomes 270. The new yaw is saved to the session and changes the blueprint cache key,
     * so the next frame rebuilds the texture.
     */
    public boolean mouseClicked(MouseButtonEvent click, boolean doubleClick) {
        double mouseX = click.x();
        double mouseY = click.y();
        int button = click.button();
        if (!isInsidePreview(mouseX, mouseY)) return false;
        // Left click rotates clockwise, right click counter-clockwise.
        if (button == 0 || button == 1) {
            yaw += button == 0 ? 90.0f : -90.0f;
            yaw = ((yaw % 360.0f) + 360.0f) % 360.0f;
            pitch = 0.0f;
            AutoBuildLibrarySessionState.previewYaw = yaw;
            AutoBuildLibrarySessionState.previewPitch = pitch;
            return true;
        }
        return false;
    }

    public boolean mouseDragged(MouseButtonEvent click, double deltaX, double deltaY) {
        int button = click.button();
        if (!dragging || dragButton != button) return false;
        return false;
    }

    /**
     * Ends a tracked drag and consumes the release only when it comes from the button that started
     * the drag.
     */
    public boolean mouseReleased(MouseButtonEvent click) {
        int button = click.button();
        if (dragging && dragButton == button) {
            dragging = false;
            dragButton = -1;
            return true;
        }
        return false;
    }

    /**
     * The rectangle is half-open: its right and bottom edges are outside. A zero size, set when
     * nothing is selected, never matches.
     */
    private boolean isInsidePreview(double mouseX, double mouseY) {
        return lastPreviewW > 0
                && lastPreviewH > 0
                && mouseX >= lastPreviewX && mouseX < lastPreviewX + lastPreviewW
                && mouseY >= lastPreviewY && mouseY < lastPreviewY + lastPreviewH;
    }

    /**
     * Packs 26 bits of x, 26 bits of z and 12 bits of y into one long. Masking wraps negatives, so
     * x -1 becomes the all-ones 26-bit value and does not collide with small positive x. For
     * example, key(1, 2, 3) is (1 << 38) | (3 << 12) | 2.
     */
    private static long key(int x, int y, int z) {
        return (((long) (x & 0x3FFFFFF)) << 38) | (((long) (z & 0x3FFFFFF)) << 12) | (y & 0xFFFL);
    }

    /**
     * True as soon as any of the six face neighbours is absent from occupied.
     */
    private boolean isSurfaceBlock(BlockPos pos, Set<Long> occupied) {
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        if (!occupied.contains(key(x + 1, y, z))) return true;
        if (!occupied.contains(key(x - 1, y, z))) return true;
        if (!occupied.contains(key(x, y + 1, z))) return true;
        if (!occupied.contains(key(x, y - 1, z))) return true;
        if (!occupied.contains(key(x, y, z + 1))) return true;
        return !occupied.contains(key(x, y, z - 1));
    }

    /**
     * Draws an elliptical shadow in black, row by row. Each row's half-width follows the ellipse
     * equation. Alpha runs from 10 at the top and bottom rows to 32 at the centre row.
     */
    private void drawShadowOval(GuiGraphics ctx, int cx, int cy, int rx, int ry) {
        if (rx <= 0 || ry <= 0) return;
        for (int yy = -ry; yy <= ry; yy++) {
            double ny = yy / (double) ry;
            double span = Math.sqrt(Math.max(0.0, 1.0 - ny * ny));
            int dx = (int) Math.round(rx * span);
            double fade = 1.0 - Math.abs(ny);
            int alpha = (int) Math.round(10 + fade * 22);
            int col = alpha << 24;
            ctx.fill(cx - dx, cy + yy, cx + dx + 1, cy + yy + 1, col);
        }
    }

    /**
     * The value is clipped to the preview width minus the label and padding. Before any preview
     * rectangle exists it uses 160, and it never goes below 20.
     */
    private void drawInfoLine(GuiGraphics ctx, int x, int y, String label, String value) {
        String prefix = label + ": ";
        ctx.drawString(textRenderer, Component.literal(prefix), x, y, COL_LABEL);
        int off = textRenderer.width(prefix);
        int available = Math.max(20, lastPreviewW > 0 ? lastPreviewW - off - 12 : 160);
        ctx.drawString(textRenderer, Component.literal(clip(value, available)), x + off, y, COL_VALUE);
    }

    /**
     * The text is clipped to w - 8 and keeps a left margin of at least 4, so long text starts 4
     * pixels in rather than left of x.
     */
    private void centered(GuiGraphics ctx, String s, int x, int y, int w, int col) {
        String safe = clip(s, Math.max(0, w - 8));
        int tw = textRenderer.width(safe);
        ctx.drawString(textRenderer, Component.literal(safe), x + Math.max(4, (w - tw) / 2), y, col);
    }

    /**
     * Keeps blocks whose top is open or whose face on either of the two sides toward the viewer is
     * open. The yaw is rounded to a quarter turn that picks those sides. For example, yaw 270
     * gives quarter 3, which checks west and south. Occupancy covers only the filtered entries, so
     * blocks removed by a filter expose the ones behind them.
     */
    private List<RenderEntry> visibleFacingBlocks(List<RenderEntry> entries) {
        Set<Long> occupied = new HashSet<>(entries.size() * 2);
        for (RenderEntry entry : entries) occupied.add(key(entry.pos.getX(), entry.pos.getY(), entry.pos.getZ()));
        int quarter = Math.floorMod(Math.round(yaw / 90.0f), 4);
        Direction sideA;
        Direction sideB;
        switch (quarter) {
            case 1 -> { sideA = Direction.EAST; sideB = Direction.NORTH; }
            case 2 -> { sideA = Direction.NORTH; sideB = Direction.WEST; }
            case 3 -> { sideA = Direction.WEST; sideB = Direction.SOUTH; }
            default -> { sideA = Direction.SOUTH; sideB = Direction.EAST; }
        }
        List<RenderEntry> visible = new ArrayList<>();
        for (RenderEntry entry : entries) {
            BlockPos pos = entry.pos;
            boolean topVisible = !occupied.contains(key(pos.getX(), pos.getY() + 1, pos.getZ()));
            BlockPos a = pos.relative(sideA);
            BlockPos b = pos.relative(sideB);
            boolean sideVisible = !occupied.contains(key(a.getX(), a.getY(), a.getZ()))
                    || !occupied.contains(key(b.getX(), b.getY(), b.getZ()));
            if (topVisible || sideVisible) visible.add(entry);
        }
        return visible;
    }

    /**
     * Adds characters while the text plus "..." still fits in maxWidth. If not even one character
     * fits, the result is just "...". A null input gives an empty string.
     */
    private String clip(String s, int maxWidth) {
        if (s == null) return "";
        if (textRenderer.width(s) <= maxWidth) return s;
        String dots = "...";
        int dotsW = textRenderer.width(dots);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            String next = out.toString() + c;
            if (textRenderer.width(next) + dotsW > maxWidth) break;
            out.append(c);
        }
        return out + dots;
    }

    /**
     * Uses binary units. For example, 1536 gives "1.5 KB" and 1048576 gives "1.0 MB". Values under
     * 1024 are printed as whole bytes.
     */
    private String formatBytes(long bytes) {
        if (bytes < 1024L) return bytes + " B";
        if (bytes < 1024L * 1024L) return SIZE_FMT.format(bytes / 1024.0) + " KB";
        return SIZE_FMT.format(bytes / (1024.0 * 1024.0)) + " MB";
    }

    /**
     * Draws four 1-pixel strips inside the given rectangle. The corners are painted twice, which
     * changes nothing for an opaque colour.
     */
    private void drawBorder(GuiGraphics ctx, int x, int y, int w, int h, int col) {
        ctx.fill(x, y, x + w, y + 1, col);
        ctx.fill(x, y + h - 1, x + w, y + h, col);
        ctx.fill(x, y, x + 1, y + h, col);
        ctx.fill(x + w - 1, y, x + w, y + h, col);
    }

    /**
     * A non-air block in schematic coordinates with its state, as read from the file.
     */
    private static final class RawEntry {
        final BlockPos pos;
        final BlockState state;

        RawEntry(BlockPos pos, BlockState state) {
            this.pos = pos;
            this.state = state;
        }
    }

    /**
     * A surface block in schematic coordinates, already turned into its preview stack.
     */
    private static final class SourceEntry {
        final BlockPos pos;
        final ItemStack stack;

        SourceEntry(BlockPos pos, ItemStack stack) {
            this.pos = pos;
            this.stack = stack;
        }
    }

    /**
     * A block in reduced-grid cell coordinates, never schematic coordinates, holding the stack
     * that won its cell.
     */
    private static final class RenderEntry {
        final BlockPos pos;
        final ItemStack stack;

        RenderEntry(BlockPos pos, ItemStack stack) {
            this.pos = pos;
            this.stack = stack;
        }
    }

    /**
     * The count is mutable and is incremented in place by collectDominantMaterials.
     */
    private static final class ItemCount {
        final Item item;
        final int color;
        int count;

        ItemCount(Item item, int color) {
            this.item = item;
            this.color = color;
        }

        int color() {
            return color;
        }

        int count() {
            return count;
        }
    }

    /**
     * Projected offsets relative to the render origin, kept as doubles until the origin is known.
     */
    private record TempEntry(ItemStack stack, double px, double py, double depth) {
    }

    private record ScreenEntry(ItemStack stack, int screenX, int screenY, double depth) {
    }

    /**
     * height is the source y of the top block in the cell.
     */
    private record IconCell(int height, int color) {
    }

    /**
     * heightRange is at least 1, so the normalised height division is safe when all cells share
     * one height.
     */
    private record IconGrid(IconCell[][] cells, int w, int h, int minHeight, int maxHeight) {
        int heightRange() {
            return Math.max(1, maxHeight - minHeight);
        }
    }

    /**
     * sizeX, sizeY and sizeZ are the schematic's own dimensions. The previewSize fields are the
     * reduced grid and stay 0 when there is nothing to render. totalBlocks counts non-air blocks
     * and surfaceBlocks counts the kept surface blocks.
     */
    private static final class LoadedPreview {
        String fileName;
        String type;
        int sizeX;
        int sizeY;
        int sizeZ;
        int previewSizeX;
        int previewSizeY;
        int previewSizeZ;
        int totalBlocks;
        int surfaceBlocks;
        final List<RawEntry> sourceBlocks = new ArrayList<>();
        final List<RenderEntry> renderBlocks = new ArrayList<>();
    }

    /**
     * A public row for the materials list: a display stack and how many blocks need it.
     */
    public static final class PreviewItemEntry {
        private final ItemStack stack;
        private final int count;

        public PreviewItemEntry(ItemStack stack, int count) {
            this.stack = stack;
            this.count = count;
        }

        public ItemStack stack() {
            return stack;
        }

        public int count() {
            return count;
        }
    }

    /**
     * True for air, a bed's head half and the upper half of a two-block tall block, so each
     * multi-part block is counted once through its other half.
     */
    private static boolean shouldSkipMaterialCount(BlockState state) {
        if (state == null || state.isAir()) return true;
        if (state.hasProperty(BlockStateProperties.BED_PART) && state.getValue(BlockStateProperties.BED_PART) == BedPart.HEAD) return true;
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF) && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER) return true;
        return false;
    }
}
