/*
 * Lists the block types in the loaded schematic preview, lets the player mark each type as skipped
 * or map it to a replacement block, and sends every change to the server. render and mouseClicked
 * each rebuild the rows from PreviewClientState and work out the same layout from the panel
 * origin, so their vertical offsets must stay in step. Clicks change the shared state's
 * disabled-id collection or replacement map, then send the whole collection or map as a payload.
 * The only state kept in the panel is the scroll offset, which is clamped against the current row
 * count on every render and click.
 */
package dev.lantaria.autobuild.client.menus.panels;

import dev.lantaria.autobuild.client.menus.AutoBuildGuiTheme;
import dev.lantaria.autobuild.client.preview.PreviewClientState;
import dev.lantaria.autobuild.net.payload.filter.UpdateBlockFilterPayload;
import dev.lantaria.autobuild.net.payload.filter.UpdateBlockReplacementsPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class AutoBuildBlockFilterPanel {
    private static final int ROW_H = 22;
    private static final int BUTTON_H = 20;
    private static final int GAP = 6;

    private static final int BG = 0x8C07111B;
    private static final int ROW_BG = 0x441B2D3D;
    private static final int ROW_HOVER = 0x66304A5F;
    private static final int BORDER = 0x995C7480;
    private static final int GOOD = 0xFF8CFFB0;
    private static final int BAD = 0xFFFF8F8F;

    private final Font textRenderer;
    /**
     * Index of the first visible row. mouseScrolled only bounds it by the row count, so render and
     * mouseClicked clamp it again to the real maximum.
     */
    private int scroll = 0;

    public AutoBuildBlockFilterPanel(Font textRenderer) {
        this.textRenderer = textRenderer;
    }

    public void render(GuiGraphics ctx, int x, int y, int w, int h, int mouseX, int mouseY) {
        PreviewClientState st = PreviewClientState.INSTANCE;
        List<Row> rows = collectRows(st);

        int innerX = x;
        int innerY = y;
        int innerW = w;

        // The 14 and 18 pixel steps here must match the y + 14 + 18 that mouseClicked uses to find
        // the buttons.
        ctx.drawString(this.textRenderer, trim(Component.literal("Skip or enable specific block types"), Math.max(20, innerW)), innerX, innerY, AutoBuildGuiTheme.muted());
        innerY += 14;
        ctx.drawString(this.textRenderer, trim(Component.literal("Left: toggle  |  Right: replace"), Math.max(20, innerW)), innerX, innerY, AutoBuildGuiTheme.muted());
        innerY += 18;

        // For w = 200, halfW = (200 - 6) / 2 = 97, so the second button starts at x + 103.
        int halfW = (innerW - GAP) / 2;
        drawButtonLike(ctx, innerX, innerY, halfW, BUTTON_H, "Enable All", mouseX, mouseY);
        drawButtonLike(ctx, innerX + halfW + GAP, innerY, halfW, BUTTON_H, "Disable All", mouseX, mouseY);
        innerY += BUTTON_H + 10;

        // The buttons are drawn before this check, so they are still shown and clickable when
        // there are no rows.
        if (rows.isEmpty()) {
            ctx.drawString(this.textRenderer, Component.literal("No loaded schematic"), innerX, innerY, AutoBuildGuiTheme.muted());
            return;
        }

        // This counts the whole disabled collection, not only the ids among the rows shown.
        int disabled = st.disabledBlockIds.size();
        ctx.drawString(this.textRenderer, Component.literal("Block types: " + rows.size() + "   Disabled: " + disabled), innerX, innerY, AutoBuildGuiTheme.muted());
        innerY += 14;

        int listY = innerY;
        // The header above the list is 14 + 18 + 20 + 10 + 14 = 76 pixels. With h = 200, listH =
        // max(60, 200 - 76 - 8) = 116, which gives 116 / 22 = 5 visible rows.
        int listH = Math.max(60, h - (listY - y) - 8);
        int visibleRows = Math.max(1, listH / ROW_H);
        int maxScroll = Math.max(0, rows.size() - visibleRows);
        // Clamping here keeps the list from showing blank space after rows disappear or after
        // scrolling past maxScroll.
        this.scroll = Math.max(0, Math.min(this.scroll, maxScroll));

        ctx.fill(innerX, listY, innerX + innerW, listY + listH, BG);
        drawBorder(ctx, innerX, listY, innerW, listH);

        int start = this.scroll;
        int end = Math.min(rows.size(), start + visibleRows);

        for (int i = start; i < end; i++) {
            Row row = rows.get(i);
            int rowY = listY + (i - start) * ROW_H;
            boolean hovered = mouseX >= innerX && mouseX < innerX + innerW && mouseY >= rowY && mouseY < rowY + ROW_H;

            ctx.fill(innerX + 1, rowY + 1, innerX + innerW - 1, rowY + ROW_H - 1, hovered ? ROW_HOVER : ROW_BG);

            if (!row.icon.isEmpty()) {
                ctx.renderItem(row.icon, innerX + 6, rowY + 3);
            }

            // The state text ends 8 pixels before the right edge and the count sits 12 pixels to
            // its left. The label gets the space between the icon column at x + 28 and the count.
            int countW = this.textRenderer.width("x" + row.count);
            int stateW = this.textRenderer.width(row.disabled ? "SKIP" : "ON");
            int rightTextX = innerX + innerW - 8 - stateW;
            int countX = rightTextX - 12 - countW;

            // The arrow is added to the label only when the stored id parses and is registered.
            // The tooltip falls back to the raw string instead.
            String replacement = st.blockReplacements.get(row.blockId);
            String label = row.label.getString();
            if (replacement != null) {
                Identifier targetId = Identifier.tryParse(replacement);
                if (targetId != null && BuiltInRegistries.BLOCK.containsKey(targetId)) {
                    label = label + " -> " + BuiltInRegistries.BLOCK.getValue(targetId).getName().getString();
                }
            }

            ctx.drawString(this.textRenderer, trim(Component.literal(label), Math.max(40, countX - (innerX + 28))), innerX + 28, rowY + 7, AutoBuildGuiTheme.text());
            ctx.drawString(this.textRenderer, Component.literal("x" + row.count), countX, rowY + 7, AutoBuildGuiTheme.muted());
            ctx.drawString(this.textRenderer, Component.literal(row.disabled ? "SKIP" : "ON"), rightTextX, rowY + 7, row.disabled ? BAD : GOOD);

            if (hovered) {
                List<Component> tooltip = new ArrayList<>();
                tooltip.add(Component.literal(row.label.getString()).withStyle(ChatFormatting.AQUA));
                if (replacement != null) {
                    Identifier targetId = Identifier.tryParse(replacement);
                    String targetName = replacement;
                    if (targetId != null && BuiltInRegistries.BLOCK.containsKey(targetId)) {
                        targetName = BuiltInRegistries.BLOCK.getValue(targetId).getName().getString();
                    }
                    tooltip.add(Component.literal("Replaced with: " + targetName).withStyle(ChatFormatting.GREEN));
                }
                tooltip.add(Component.literal("Blocks: " + row.count).withStyle(ChatFormatting.GRAY));
                tooltip.add(Component.literal("Left-click: toggle ON / SKIP").withStyle(ChatFormatting.GRAY));
                tooltip.add(Component.literal("Right-click: replace with held block").withStyle(ChatFormatting.GRAY));
                tooltip.add(Component.literal("Right-click empty-handed: remove replacement").withStyle(ChatFormatting.DARK_GRAY));
                ctx.setComponentTooltipForNextFrame(this.textRenderer, tooltip, mouseX, mouseY);
            }
        }
    }

    /**
     * Returns true when the click was used. Only button 0 (left) and button 1 (right) are handled.
     * The layout is worked out again from the same constants that render uses.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button, int x, int y, int w, int h) {
        if (button != 0 && button != 1) {
            return false;
        }

        PreviewClientState st = PreviewClientState.INSTANCE;
        List<Row> rows = collectRows(st);

        int innerY = y + 14 + 18;
        int halfW = (w - GAP) / 2;

        // "Enable All" works by emptying the disabled collection.
        if (button == 0 && inside(mouseX, mouseY, x, innerY, halfW, BUTTON_H)) {
            st.disabledBlockIds.clear();
            syncState();
            return true;
        }
        // "Disable All" replaces the collection with the id of every current row.
        if (button == 0 && inside(mouseX, mouseY, x + halfW + GAP, innerY, halfW, BUTTON_H)) {
            st.disabledBlockIds.clear();
            for (Row row : rows) {
                st.disabledBlockIds.add(row.blockId);
            }
            syncState();
            return true;
        }

        // The buttons are checked before this point, so they respond even when the list is empty.
        if (rows.isEmpty()) {
            return false;
        }

        // Same 76-pixel header offset as in render.
        int listY = y + 14 + 18 + BUTTON_H + 10 + 14;
        int listH = Math.max(60, h - (listY - y) - 8);
        if (!inside(mouseX, mouseY, x, listY, w, listH)) {
            return false;
        }

        int visibleRows = Math.max(1, listH / ROW_H);
        int maxScroll = Math.max(0, rows.size() - visibleRows);
        // Worked example: with listY = 76, mouseY = 120 and scroll = 3, (120 - 76) / 22 = 2, so
        // this gives row 5. The strip below the last drawn row hits no row.
        this.scroll = Math.max(0, Math.min(this.scroll, maxScroll));
        // Worked example: with listY = 76, mouseY = 120 and scroll = 3, (120 - 76) / 22 = 2, so
        // this gives row 5. The strip below the last drawn row hits no row.
        int rowIndex = this.scroll + (int) ((mouseY - listY) / ROW_H);
        // The last test rejects clicks in the leftover strip when listH is not a multiple of
        // ROW_H.
        if (rowIndex < 0 || rowIndex >= rows.size() || rowIndex >= this.scroll + visibleRows) {
            return false;
        }

        Row row = rows.get(rowIndex);
        // Right-click sets the held block as the replacement. An empty hand, an item with no block
        // (which maps to AIR), or the row's own block removes the replacement instead. The render
        // cache is marked dirty so the preview shows the change.
        if (button == 1) {
            Minecraft client = Minecraft.getInstance();
            ItemStack held = client.player == null ? ItemStack.EMPTY : client.player.getMainHandItem();
            Block target = held.isEmpty() ? Blocks.AIR : Block.byItem(held.getItem());
            Identifier targetId = BuiltInRegistries.BLOCK.getKey(target);
            if (target != Blocks.AIR && targetId != null && !targetId.toString().equals(row.blockId)) {
                st.blockReplacements.put(row.blockId, targetId.toString());
            } else {
                st.blockReplacements.remove(row.blockId);
            }
            st.markRenderCacheDirty();
            syncReplacements();
            return true;
        }
        // add returns false when the id is already present, so this toggles it. The pot row and
        // plant row of a potted block share one blockId, so toggling either one toggles both.
        if (!st.disabledBlockIds.add(row.blockId)) {
            st.disabledBlockIds.remove(row.blockId);
        }
        syncState();
        return true;
    }

    /**
     * A positive amount scrolls up one row and a negative amount scrolls down one. The upper bound
     * total - 1 is looser than maxScroll, and render clamps it.
     */
    public boolean mouseScrolled(double amount) {
        PreviewClientState st = PreviewClientState.INSTANCE;
        int total = collectRows(st).size();
        if (total <= 0) {
            return false;
        }
        if (amount > 0) {
            this.scroll = Math.max(0, this.scroll - 1);
            return true;
        }
        if (amount < 0) {
            this.scroll = Math.min(total - 1, this.scroll + 1);
            return true;
        }
        return false;
    }

    private void syncState() {
        // Sends a copy of the whole disabled collection each time, not a change set.
        ClientPlayNetworking.send(new UpdateBlockFilterPayload(new ArrayList<>(PreviewClientState.INSTANCE.disabledBlockIds)));
    }

    private void syncReplacements() {
        PreviewClientState st = PreviewClientState.INSTANCE;
        // Keys and values go as two parallel lists. Their pairing depends on keySet() and values()
        // of the same map iterating in the same order.
        ClientPlayNetworking.send(new UpdateBlockReplacementsPayload(new ArrayList<>(st.blockReplacements.keySet()),
            new ArrayList<>(st.blockReplacements.values())));
    }

    /**
     * Groups preview entries by block id in first-seen order, skipping null and air entries.
     * Potted blocks become two rows, one for the pot and one for the plant. The keys get a "#pot"
     * or "#plant" suffix to keep them separate, but both rows store the plain block id.
     */
    private List<Row> collectRows(PreviewClientState st) {
        Map<String, RowBuilder> map = new LinkedHashMap<>();
        for (PreviewClientState.BlockEntry be : st.blocks) {
            if (be == null || be.state == null || be.state.isAir()) {
                continue;
            }
            Identifier id = BuiltInRegistries.BLOCK.getKey(be.state.getBlock());
            if (id == null) {
                continue;
            }

            String blockId = id.toString();
            if (isPottedBlock(id)) {
                Item pottedItem = getPottedContentItem(id);
                String pottedName = pottedItem == null || pottedItem == Items.AIR
                        ? "Plant"
                        : new ItemStack(pottedItem).getHoverName().getString();
                RowBuilder potRow = map.computeIfAbsent(blockId + "#pot", key -> {
                    return new RowBuilder(blockId, Component.literal("Flower Pot (" + pottedName + ")"), new ItemStack(Items.FLOWER_POT));
                });
                potRow.count++;

                // The plant row is added only when the plant resolves to a real item. Otherwise
                // only the pot row, labelled "Plant", is counted.
                if (pottedItem != null && pottedItem != Items.AIR) {
                    RowBuilder plantRow = map.computeIfAbsent(blockId + "#plant", key -> {
                        return new RowBuilder(blockId, Component.literal(new ItemStack(pottedItem).getHoverName().getString() + " (in flower pot)"),
                            new ItemStack(pottedItem));
                    });
                    plantRow.count++;
                }
                continue;
            }

            RowBuilder row = map.computeIfAbsent(blockId, key -> {
                Block block = be.state.getBlock();
                ItemStack stack = new ItemStack(block);
                return new RowBuilder(blockId, block.getName(), stack);
            });
            row.count++;
        }

        List<Row> rows = new ArrayList<>(map.size());
        for (RowBuilder row : map.values()) {
            rows.add(new Row(row.blockId, row.label, row.icon, row.count, st.disabledBlockIds.contains(row.blockId)));
        }
        // Boolean ordering puts enabled rows (false) before skipped ones. Within each group, rows
        // are ordered by lower-cased label.
        rows.sort(Comparator.comparing((Row row) -> row.disabled).thenComparing(row -> row.label.getString().toLowerCase()));
        return rows;
    }

    /**
     * Appends characters one at a time while the text plus "..." still fits. If even the first
     * character does not fit, the result is just "...".
     */
    private Component trim(Component text, int maxWidth) {
        String s = text.getString();
        if (this.textRenderer.width(s) <= maxWidth) {
            return text;
        }
        String ellipsis = "...";
        int ellipsisW = this.textRenderer.width(ellipsis);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            String next = out + String.valueOf(s.charAt(i));
            if (this.textRenderer.width(next) + ellipsisW > maxWidth) {
                break;
            }
            out.append(s.charAt(i));
        }
        return Component.literal(out + ellipsis);
    }

    private void drawButtonLike(GuiGraphics ctx, int x, int y, int w, int h, String label, int mouseX, int mouseY) {
        boolean hovered = inside(mouseX, mouseY, x, y, w, h);
        ctx.fill(x, y, x + w, y + h, hovered ? ROW_HOVER : ROW_BG);
        drawBorder(ctx, x, y, w, h);
        int textW = this.textRenderer.width(label);
        // y + 6 roughly centres the text in a 20-pixel button.
        ctx.drawString(this.textRenderer, Component.literal(label), x + (w - textW) / 2, y + 6, AutoBuildGuiTheme.text());
    }

    /**
     * Uses half-open bounds: the right and bottom edges are outside.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int w, int h) {
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    private static void drawBorder(GuiGraphics ctx, int x, int y, int w, int h) {
        ctx.fill(x, y, x + w, y + 1, BORDER);
        ctx.fill(x, y + h - 1, x + w, y + h, BORDER);
        ctx.fill(x, y, x + 1, y + h, BORDER);
        ctx.fill(x + w - 1, y, x + w, y + h, BORDER);
    }

    /**
     * Only ids in the minecraft namespace with a "potted_" path count as potted.
     */
    private static boolean isPottedBlock(Identifier id) {
        return id != null && "minecraft".equals(id.getNamespace()) && id.getPath().startsWith("potted_");
    }

    /**
     * Strips the prefix, so minecraft:potted_cactus looks up minecraft:cactus. A missing block and
     * a block with no item (AIR) both return null, which the caller labels "Plant".
     */
    private static Item getPottedContentItem(Identifier blockId) {
        if (blockId == null || !blockId.getPath().startsWith("potted_")) {
            return null;
        }
        String contentPath = blockId.getPath().substring("potted_".length());
        Identifier contentId = Identifier.fromNamespaceAndPath(blockId.getNamespace(), contentPath);
        Block contentBlock = BuiltInRegistries.BLOCK.getValue(contentId);
        if (contentBlock == null) {
            return null;
        }
        Item item = contentBlock.asItem();
        return item == Items.AIR ? null : item;
    }

    /**
     * Snapshot of one row. disabled is read once in collectRows and is not updated after that.
     */
    private record Row(String blockId, Component label, ItemStack icon, int count, boolean disabled) {
    }

    /**
     * Mutable counter used only while collectRows groups the entries.
     */
    private static final class RowBuilder {
        private final String blockId;
        private final Component label;
        private final ItemStack icon;
        private int count = 0;

        private RowBuilder(String blockId, Component label, ItemStack icon) {
            this.blockId = blockId;
            this.label = label;
            this.icon = icon;
        }
    }
}
