/*
 * Builds and draws an account-linking panel whose layout depends on AutoBuildWebLink.isLinked():
 * unlinked shows a code field with link and website buttons, linked shows sync, profile and unlink
 * buttons. build places widgets through a ChildAdder at fixed offsets below topY that fit around
 * the text and cards render paints at the same origin. Each action sets busy and statusMessage,
 * then runs the rebuild callback so the host recreates the widgets through build. Async results
 * come back through Minecraft.execute to update that state on the client thread. Text typed into
 * the code field survives a rebuild only if captureDrafts runs first, because build replaces
 * codeField.
 */
package dev.lantaria.autobuild.client.menus.panels;

import dev.lantaria.autobuild.client.menus.AutoBuildButton;
import dev.lantaria.autobuild.client.menus.AutoBuildGuiTheme;
import dev.lantaria.autobuild.client.web.AutoBuildWebLink;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ResolvableProfile;

public final class AutoBuildAccountPanel {
    private static final int WARNING = 0xFFFFCC55;
    private static final int SUCCESS = 0xFF8CFFB0;
    private static final int DIVIDER = 0xAA00CACA;
    private static final int FIELD_H = 20;
    private static final int GAP = 10;

    private final Font textRenderer;
    private final int fullW;
    private final Runnable rebuild;

    private EditBox codeField;
    /**
     * Refilled from the server URL in build whenever it is null or blank.
     */
    private String serverDraft = AutoBuildWebLink.getServerUrl();
    private String codeDraft = "";
    private String statusMessage = AutoBuildWebLink.getStatusText();
    private boolean busy = false;

    public AutoBuildAccountPanel(Font textRenderer, int panelW, int pad, Runnable rebuild) {
        this.textRenderer = textRenderer;
        // Content width is the panel minus padding on both sides, never below 80; e.g. panelW 200
        // and pad 12 give 176, while panelW 90 and pad 10 give 70, raised to 80.
        this.fullW = Math.max(80, panelW - pad * 2);
        this.rebuild = rebuild;
    }

    /**
     * Does nothing before the first unlinked build has created a field.
     */
    public void captureDrafts() {
        if (codeField != null) codeDraft = codeField.getValue();
    }

    public void build(int rx, int topY, ChildAdder add) {
        serverDraft = serverDraft == null || serverDraft.isBlank() ? AutoBuildWebLink.getServerUrl() : serverDraft;
        if (AutoBuildWebLink.isLinked()) {
            // With render at the same origin, the linked status line sits at +142, so buttons
            // start just below it at +158 and step by 30 (field height plus gap).
            int y = topY + 158;
            Button sync = AutoBuildButton.create(Component.literal(busy ? "Syncing..." : "Sync Builds"),
                    b -> doSync(), AutoBuildButton.Style.PRIMARY, rx, y, fullW, FIELD_H);
            sync.setTooltip(Tooltip.create(Component.literal("Check for schematics sent from the AutoBuild website.").withStyle(ChatFormatting.GRAY)));
            // Disabled while a request is pending so a second sync cannot start; the profile
            // button stays usable.
            sync.active = !busy;
            add.add(sync);
            y += FIELD_H + GAP;
            Button website = AutoBuildButton.create(Component.literal("Open Profile"), b -> openWebsite(),
                    AutoBuildButton.Style.SECONDARY, rx, y, fullW, FIELD_H);
            website.setTooltip(Tooltip.create(Component.literal("Open your AutoBuild account page in the browser.").withStyle(ChatFormatting.GRAY)));
            add.add(website);
            y += FIELD_H + GAP;
            Button logout = AutoBuildButton.create(Component.literal("Unlink account"), b -> doLogout(),
                    AutoBuildButton.Style.DANGER, rx, y, fullW, FIELD_H);
            logout.setTooltip(Tooltip.create(Component.literal("Unlink this Minecraft client from your website account.").withStyle(ChatFormatting.GRAY)));
            logout.active = !busy;
            add.add(logout);
            // Returning here keeps the unlinked widgets from being added in the linked layout.
            return;
        }
        // Matches renderUnlinked: the label is at +70 and the divider at +82, so the field goes at
        // +92, the link button at +122 and the website button at +152, ending at +172 above the
        // status line at +208.
        int y = topY + 92;
        // A fresh field each build, prefilled with the saved draft.
        codeField = field(add, rx, y, fullW, "AB-XXXX-XXXX", codeDraft);
        y += FIELD_H + GAP;
        Button link = AutoBuildButton.create(Component.literal(busy ? "Working..." : "Link account"),
                b -> doLinkCode(), AutoBuildButton.Style.PRIMARY, rx, y, fullW, FIELD_H);
        link.setTooltip(Tooltip.create(Component.literal("Paste the one-time code from your AutoBuild website account.").withStyle(ChatFormatting.GRAY)));
        link.active = !busy;
        add.add(link);
        y += FIELD_H + GAP;
        Button website = AutoBuildButton.create(Component.literal("Get Link Code"), b -> openWebsite(),
                AutoBuildButton.Style.SECONDARY, rx, y, fullW, FIELD_H);
        website.setTooltip(Tooltip.create(Component.literal("Open AutoBuild in your browser to create a link code.").withStyle(ChatFormatting.GRAY)));
        add.add(website);
    }

    public void render(GuiGraphics context, int rx, int ry) {
        if (AutoBuildWebLink.isLinked()) renderLinked(context, rx, ry);
        else renderUnlinked(context, rx, ry);
    }

    private void renderLinked(GuiGraphics context, int x, int y) {
        drawCard(context, x, y, fullW, 52);
        context.renderItem(playerHead(), x + 8, y + 9);
        drawClipped(context, AutoBuildWebLink.getLinkedName(), x + 32, y + 8, fullW - 40, AutoBuildGuiTheme.title());
        context.drawString(textRenderer, Component.literal("\u25cf Connected"), x + 32, y + 23, SUCCESS);
        drawClipped(context, minecraftName(), x + 32, y + 36, fullW - 40, AutoBuildGuiTheme.muted());

        y += 64;
        context.drawString(textRenderer, Component.literal("WEBSITE BUILD"), x, y, AutoBuildGuiTheme.muted());
        y += 14;
        drawCard(context, x, y, fullW, 52);
        drawClipped(context, AutoBuildWebLink.getCopiedBuildName(), x + 9, y + 8, fullW - 18, AutoBuildGuiTheme.title());
        drawClipped(context, AutoBuildWebLink.getCopiedBuildStatus(), x + 9, y + 25, fullW - 18, AutoBuildGuiTheme.muted());

        y += 64;
        // The status uses the highlight colour while a request runs, and success green otherwise.
        drawClipped(context, statusMessage, x, y, fullW, busy ? AutoBuildGuiTheme.highlight() : SUCCESS);
    }

    private void renderUnlinked(GuiGraphics context, int x, int y) {
        drawCard(context, x, y, fullW, 58);
        context.renderItem(playerHead(), x + 8, y + 12);
        context.drawString(textRenderer, Component.literal("Connect AutoBuild"), x + 32, y + 8, AutoBuildGuiTheme.title());
        drawClipped(context, "Link your website account", x + 32, y + 24, fullW - 40, AutoBuildGuiTheme.muted());
        drawClipped(context, "to sync and load builds.", x + 32, y + 37, fullW - 40, AutoBuildGuiTheme.muted());

        y += 70;
        context.drawString(textRenderer, Component.literal("LINK CODE"), x, y, AutoBuildGuiTheme.muted());
        drawDivider(context, x, y + 12);

        y += 138;
        // Same rule as the linked status, but the idle colour is the warning yellow.
        drawClipped(context, statusMessage, x, y, fullW, busy ? AutoBuildGuiTheme.highlight() : WARNING);
        y += 16;
        drawClipped(context, "Codes expire after 10 minutes.", x, y, fullW, AutoBuildGuiTheme.muted());
    }

    private void drawCard(GuiGraphics context, int x, int y, int w, int h) {
        context.fill(x, y, x + w, y + h, AutoBuildGuiTheme.PANEL_ALT);
        AutoBuildGuiTheme.drawBorder(context, x, y, w, h, AutoBuildGuiTheme.BORDER_SOFT);
        // The 2-pixel left accent stripe is filled after the border so it covers the border's left
        // edge.
        context.fill(x, y, x + 2, y + h, AutoBuildGuiTheme.HIGHLIGHT_SOFT);
    }

    private ItemStack playerHead() {
        ItemStack head = new ItemStack(Items.PLAYER_HEAD);
        Minecraft client = Minecraft.getInstance();
        if (client.player != null)
            head.set(DataComponents.PROFILE, ResolvableProfile.createResolved(client.player.getGameProfile()));
        return head;
    }

    private String minecraftName() {
        Minecraft client = Minecraft.getInstance();
        return client.player == null ? "Minecraft player" : client.player.getName().getString();
    }

    private void drawDivider(GuiGraphics context, int x, int y) {
        context.fill(x, y, x + fullW, y + 1, DIVIDER);
    }

    private void drawClipped(GuiGraphics context, String text, int x, int y, int maxWidth, int color) {
        // Null or blank text shows "None". Each pass cuts the last four characters and appends
        // "...", a net loss of one character; e.g. "abcdefgh" becomes "abcd...", then "abc...".
        // The loop stops at four characters, so very narrow widths can still overflow.
        String value = text == null || text.isBlank() ? "None" : text;
        while (value.length() > 4 && textRenderer.width(value) > maxWidth) value = value.substring(0, value.length() - 4) + "...";
        context.drawString(textRenderer, Component.literal(value), x, y, color);
    }

    private EditBox field(ChildAdder add, int x, int y, int w, String placeholder, String value) {
        EditBox field = new EditBox(textRenderer, x, y, w, FIELD_H, Component.literal(placeholder));
        // Caps input at 160 characters.
        field.setMaxLength(160);
        field.setValue(value == null ? "" : value);
        // The hint is the grey placeholder shown while the field is empty.
        field.setHint(Component.literal(placeholder).withStyle(ChatFormatting.DARK_GRAY));
        add.add(field);
        return field;
    }

    private void openWebsite() {
        // Both the profile and link-code buttons open the server URL; any failure to launch the
        // browser is ignored.
        try { Util.getPlatform().openUri(AutoBuildWebLink.getServerUrl()); } catch (Throwable ignored) {}
    }

    private void doLinkCode() {
        // Read the field first so the check below sees what is typed now, not the last saved
        // draft.
        captureDrafts();
        if (serverDraft.isBlank() || codeDraft.isBlank()) {
            statusMessage = "Enter your website link code.";
            rebuild.run();
            return;
        }
        // Rebuilding after setting busy relabels the link button "Working..." and disables it
        // until the request finishes.
        busy = true;
        statusMessage = "Linking account...";
        rebuild.run();
        // A successful result string goes to finishSuccess, and any failure in the chain goes to
        // finishError; the lambda returns null to complete the exceptional stage.
        AutoBuildWebLink.linkCodeAsync(serverDraft, codeDraft).thenAccept(this::finishSuccess).exceptionally(error -> { finishError(error); return null; });
    }

    private void doSync() {
        busy = true;
        statusMessage = "Checking website...";
        rebuild.run();
        // Same completion handling as linking, but with no input to validate.
        AutoBuildWebLink.pollAsync().thenAccept(this::finishSuccess).exceptionally(error -> { finishError(error); return null; });
    }

    /**
     * Runs synchronously with no busy state; the status is then re-read from the link state.
     */
    private void doLogout() {
        AutoBuildWebLink.logout();
        codeDraft = "";
        statusMessage = AutoBuildWebLink.getStatusText();
        rebuild.run();
    }

    private void finishSuccess(String message) {
        // Callbacks may run off the client thread, so state changes and the rebuild are handed to
        // the client thread.
        Minecraft.getInstance().execute(() -> {
            busy = false;
            // Only success clears the draft; finishError keeps it so the same code can be retried.
            codeDraft = "";
            statusMessage = message;
            rebuild.run();
        });
    }

    private void finishError(Throwable error) {
        Minecraft.getInstance().execute(() -> {
            busy = false;
            statusMessage = "Failed: " + shortMessage(error);
            rebuild.run();
        });
    }

    private static String shortMessage(Throwable error) {
        Throwable cause = error;
        while (cause.getCause() != null) cause = cause.getCause();
        return cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
    }

    /**
     * Children must be widgets that can be rendered and narrated, and the same typed child is
     * returned, so field() keeps its EditBox reference.
     */
    public interface ChildAdder { <T extends GuiEventListener & Renderable & NarratableEntry> T add(T child); }
}
