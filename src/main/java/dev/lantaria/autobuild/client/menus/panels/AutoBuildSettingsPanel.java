/*
 * Builds and drives the AutoBuild settings form: a button that cycles the mode, two integer
 * sliders for speed and chest radius, several on/off toggles, and Apply and Reset buttons. The
 * panel keeps three layers of state. The live values are edited by the widgets. A baseline of last
 * applied values decides whether anything changed. Draft slider positions carry across a rebuild
 * of the widgets. Values arrive from AutoBuildClientSettings in the constructor or from
 * setFromServer. They leave through applyAndSyncIfDirty, which writes them back to
 * AutoBuildClientSettings and sends one UpdateSettingsPayload when the form differs from its
 * baseline.
 */
package dev.lantaria.autobuild.client.menus.panels;

import dev.lantaria.autobuild.client.AutoBuildClientSettings;
import dev.lantaria.autobuild.client.menus.AutoBuildButton;
import dev.lantaria.autobuild.net.payload.settings.UpdateSettingsPayload;

import java.util.Locale;
import java.util.function.IntFunction;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

/**
 * Settings panel:
 * - Speed slider (blocks/tick in Per Block mode, layers/sec in Per Layer mode)
 * - Mode toggle (Per Block / Per Layer / Instant)
 * - Preview visibility toggles
 * - Chest pull toggle + radius slider
 *
 * Settings are mirrored in {@link AutoBuildClientSettings}.
 */
public final class AutoBuildSettingsPanel {
    public interface CommandRunner {
        void run(String command);
    }

    /**
     * Adds a widget to the owning screen and returns a T, so build can store each result straight
     * into typed fields such as speedSlider or chestRadiusSlider with no cast; the intersection
     * bound lets the same method take both buttons and the custom sliders.
     */
    public interface ChildAdder {
        <T extends GuiEventListener & Renderable & NarratableEntry> T add(T child);
    }

    private final Font textRenderer;
    /**
     * Not final because setRightW can change it; build reads it to size every widget.
     */
    private int rightW;
    private final int pad;

    private final Runnable requestRebuild;
    private final Runnable backToCommands;
    private final CommandRunner runCmd;

    // ------------------------------------------------------------------
    // Current state
    // ------------------------------------------------------------------

    private boolean hasServerState = false;
    private boolean requestedServerState = false;

    private boolean building = false;

    /**
     * The two flags together encode the mode. Every assignment in this class keeps perLayer false
     * whenever instant is true, so modeIndex can test instant first.
     */
    private boolean perLayer = false;
    private boolean instant = false;
    /**
     * Last applied speed, kept in 1..400. The speed slider holds its own live value, and this
     * field only changes on load, reset, a server update or Apply.
     */
    private int pastePerTick = 20;
    private boolean showPreview = true;
    private boolean previewAfterPause = true;
    private boolean previewAfterStop = true;
    private boolean playPlacementSounds = true;
    private boolean requireClearArea = false;
    private boolean pullFromNearbyChests = false;
    /**
     * Last applied chest radius, kept in 1..32. Like pastePerTick, it only picks up the radius
     * slider's value on Apply.
     */
    private int chestPullRadius = 8;

    // ------------------------------------------------------------------
    // Initial (last applied) state for dirty-check / reset
    // ------------------------------------------------------------------

    private boolean initPerLayer = false;
    private boolean initInstant = false;
    private int initPastePerTick = 20;
    private boolean initShowPreview = true;
    private boolean initPreviewAfterPause = true;
    private boolean initPreviewAfterStop = true;
    private boolean initPlayPlacementSounds = true;
    private boolean initRequireClearArea = false;
    private boolean initPullFromNearbyChests = false;
    private int initChestPullRadius = 8;

    // ------------------------------------------------------------------
    // Widgets
    // ------------------------------------------------------------------

    private SpeedSlider speedSlider;

    private Button modeBtn;
    private Button previewBtn;
    private Button afterPauseBtn;
    private Button afterStopBtn;
    private Button placementSoundBtn;
    private Button clearAreaBtn;

    private Button chestPullBtn;
    private RadiusSlider chestRadiusSlider;

    private Button applyBtn;
    private Button resetBtn;

    // ------------------------------------------------------------------
    // Draft values (surviving rebuild)
    // ------------------------------------------------------------------

    private Integer draftSpeed;
    /**
     * Boxed so null can mean no draft, in which case build falls back to the applied value.
     * markCleanFromCurrent sets both, so after construction they hold the applied values.
     */
    private Integer draftChestRadius;

    public AutoBuildSettingsPanel(
            Font textRenderer,
            int rightW,
            int pad,
            Runnable requestRebuild,
            Runnable backToCommands,
            CommandRunner runCmd
    ) {
        this.textRenderer    = textRenderer;
        this.rightW          = rightW;
        this.pad             = pad;
        this.requestRebuild  = requestRebuild;
        this.backToCommands  = backToCommands;
        this.runCmd          = runCmd;
        // Loading also makes the stored values the clean baseline, so a new panel opens with Apply
        // and Reset disabled once build has run.
        loadFromClientSettings();
    }

    // ------------------------------------------------------------------
    // Client settings persistence
    // ------------------------------------------------------------------

    private void loadFromClientSettings() {
        // Locally stored settings count as known state, and building starts as false until
        // setBuildingLocal or setFromServer reports otherwise.
        hasServerState = true;
        requestedServerState = false;
        building = false;

        // Instant wins over Per Layer: if both stored flags are true, the panel loads Instant with
        // perLayer false.
        perLayer              = AutoBuildClientSettings.perLayer && !AutoBuildClientSettings.instant;
        instant               = AutoBuildClientSettings.instant;
        // Stored values outside the slider ranges are pulled in, e.g. 0 becomes 1 and 500 becomes
        // 400, so the sliders never start past their ends.
        pastePerTick          = clamp(AutoBuildClientSettings.pastePerTick, 1, 400);
        showPreview           = AutoBuildClientSettings.showPreview;
        previewAfterPause     = AutoBuildClientSettings.previewAfterPause;
        previewAfterStop      = AutoBuildClientSettings.previewAfterStop;
        playPlacementSounds   = AutoBuildClientSettings.playPlacementSounds;
        requireClearArea      = AutoBuildClientSettings.requireClearArea;

        pullFromNearbyChests  = AutoBuildClientSettings.pullFromNearbyChests;
        chestPullRadius       = clamp(AutoBuildClientSettings.chestPullRadius, 1, 32);

        markCleanFromCurrent();
    }

    /** The overlay keeps this panel, with its values and drafts, when the right column's width changes. */
    public void setRightW(int rightW) {
        // Only stores the width. Existing widgets keep their sizes until the next build, which
        // derives fullW from it.
        this.rightW = rightW;
    }

    public void setBuildingLocal(boolean building) {
        // refreshButtons uses this flag only for the mode button. The toggles and sliders stay
        // usable while a build runs.
        this.building = building;
        refreshButtons();
    }

    public void setFromServer(
            boolean building,
            boolean perLayer,
            boolean instant,
            int pastePerTick,
            boolean showPreview,
            boolean previewAfterPause,
            boolean previewAfterStop,
            boolean playPlacementSounds,
            boolean requireClearArea,
            boolean pullFromNearbyChests,
            int chestPullRadius
    ) {
        hasServerState = true;
        requestedServerState = false;

        this.building = building;
        this.perLayer = perLayer && !instant;
        this.instant  = instant;

        // abs runs before the clamp, so a negative speed keeps its size: -50 becomes 50, while 0
        // becomes 1 through the clamp.
        this.pastePerTick = clamp(Math.abs(pastePerTick), 1, 400);

        this.showPreview        = showPreview;
        this.previewAfterPause  = previewAfterPause;
        this.previewAfterStop   = previewAfterStop;
        this.playPlacementSounds = playPlacementSounds;
        this.requireClearArea   = requireClearArea;

        this.pullFromNearbyChests = pullFromNearbyChests;
        this.chestPullRadius      = clamp(chestPullRadius, 1, 32);

        // Server values are persisted locally and become the clean baseline, which discards any
        // unapplied toggle edits. The old sliders are dropped too, so captureDrafts keeps the
        // server values in the drafts and the rebuild that follows starts the sliders at them.
        saveToClientSettings();
        markCleanFromCurrent();
        speedSlider       = null;
        chestRadiusSlider = null;
        refreshButtons();
    }

    // ------------------------------------------------------------------
    // Dirty-tracker
    // ------------------------------------------------------------------

    private void markCleanFromCurrent() {
        // Copies the live values into the baseline that isDirty compares against. It also sets
        // both drafts to the applied values, so the next build starts the sliders there.
        initPerLayer             = perLayer;
        initInstant              = instant;
        initPastePerTick         = pastePerTick;
        initShowPreview          = showPreview;
        initPreviewAfterPause    = previewAfterPause;
        initPreviewAfterStop     = previewAfterStop;
        initPlayPlacementSounds  = playPlacementSounds;
        initRequireClearArea     = requireClearArea;
        initPullFromNearbyChests = pullFromNearbyChests;
        initChestPullRadius      = chestPullRadius;

        draftSpeed       = pastePerTick;
        draftChestRadius = chestPullRadius;
    }

    /**
     * Writes the live values into the shared static settings with the same mode rule and ranges
     * that loadFromClientSettings applies, so a save followed by a load returns the same values.
     */
    private void saveToClientSettings() {
        AutoBuildClientSettings.perLayer              = perLayer && !instant;
        AutoBuildClientSettings.instant               = instant;
        AutoBuildClientSettings.pastePerTick          = clamp(pastePerTick, 1, 400);
        AutoBuildClientSettings.showPreview           = showPreview;
        AutoBuildClientSettings.previewAfterPause     = previewAfterPause;
        AutoBuildClientSettings.previewAfterStop      = previewAfterStop;
        AutoBuildClientSettings.playPlacementSounds   = playPlacementSounds;
        AutoBuildClientSettings.requireClearArea      = requireClearArea;
        AutoBuildClientSettings.pullFromNearbyChests  = pullFromNearbyChests;
        AutoBuildClientSettings.chestPullRadius       = clamp(chestPullRadius, 1, 32);
    }

    public void captureDrafts() {
        // Takes the live slider positions, so a rebuild keeps them. Where a draft is set on purpose
        // (mode change, reset, server values) its slider is dropped first, so the draft stays.
        if (speedSlider != null) {
            draftSpeed = speedSlider.getSpeed();
        }
        if (chestRadiusSlider != null) {
            draftChestRadius = chestRadiusSlider.getRadius();
        }
    }

    // ------------------------------------------------------------------
    // Panel building
    // ------------------------------------------------------------------

    public void build(int rx, int topY, ChildAdder add) {
        int y = topY;
        // Rows are 20 pixels high. y advances by btnH + gap (26) inside a group and by btnH +
        // sectionGap (28) between groups, so each widget's top depends on every row above it.
        int btnH     = 20;
        int gap      = 6;
        int sectionGap = 8;
        // Leaves pad on both sides; rightW 200 with pad 10 gives widgets 180 pixels wide.
        int fullW    = rightW - pad * 2;

        // Mode row
        modeBtn = add.add(AutoBuildButton.create(
                Component.literal("Mode: " + modeName(modeIndex())),
                b -> {
                    // Ignores clicks while a build runs, in addition to refreshButtons turning
                    // this button inactive.
                    if (building) return;
                    // Cycles Per Block (0), Per Layer (1), Instant (2), then back to Per Block,
                    // since (2 + 1) % 3 is 0. The change is unapplied, so the form becomes dirty
                    // until Apply or Reset.
                    int next = (modeIndex() + 1) % 3;
                    applyMode(next);
                    // Resets the speed draft to the last applied speed, so an unapplied slider
                    // position does not carry into the new mode. The old slider is dropped so
                    // captureDrafts keeps this draft.
                    draftSpeed = pastePerTick;
                    speedSlider = null;
                    requestRebuild.run();
                },
                AutoBuildButton.Style.SECONDARY,
                rx, y, fullW, btnH
        ));
        modeBtn.setTooltip(Tooltip.create(
                Component.literal("Per Block / Per Layer / Instant").withStyle(ChatFormatting.GRAY)
        ));
        y += btnH + gap;

        // Speed slider
        int speedStart = (draftSpeed != null) ? draftSpeed : pastePerTick;
        // Starts from the draft, so a rebuild restores an unapplied position. The label function
        // reads the panel's mode each time it runs. onChange is refreshButtons, so Apply and Reset
        // follow the slider while it is dragged.
        speedSlider = add.add(new SpeedSlider(
                rx, y, fullW, btnH,
                Component.empty(),
                toSliderValue(speedStart),
                s -> Component.literal(speedLabel(s)),
                this::refreshButtons
        ));
        // In Instant the slider is inactive but keeps its value, and that value is still compared
        // by isDirty and read on Apply.
        if (instant) {
            speedSlider.active = false;
            speedSlider.setTooltip(Tooltip.create(
                    Component.literal("Instant mode has no speed.").withStyle(ChatFormatting.GRAY)
            ));
        } else if (perLayer) {
            speedSlider.setTooltip(Tooltip.create(
                    Component.literal("Layers per second").withStyle(ChatFormatting.GRAY)
            ));
        } else {
            speedSlider.setTooltip(Tooltip.create(
                    Component.literal("Blocks per tick").withStyle(ChatFormatting.GRAY)
            ));
        }
        y += btnH + gap;

        // Preview toggle
        previewBtn = add.add(AutoBuildButton.create(
                Component.literal(toggleLabel("Preview", showPreview)),
                b -> {
                    showPreview = !showPreview;
                    // Each toggle relabels itself at once and calls refreshButtons, which reruns
                    // isDirty to switch Apply and Reset on or off.
                    b.setMessage(Component.literal(toggleLabel("Preview", showPreview)));
                    refreshButtons();
                },
                AutoBuildButton.Style.SECONDARY,
                rx, y, fullW, btnH
        ));
        previewBtn.setTooltip(Tooltip.create(
                Component.literal("Toggle preview rendering.\nTurn this OFF if you get low FPS.").withStyle(ChatFormatting.GRAY)
        ));
        y += btnH + gap;

        // Pause/Stop visibility row
        int halfGap = 8;
        // Two half-width buttons share one row with an 8 pixel gap. With fullW 180, halfW is 86,
        // and the Stop button spans rx + 94 to rx + 180. An odd fullW leaves one pixel unused at
        // the right.
        int halfW   = (fullW - halfGap) / 2;

        afterPauseBtn = add.add(AutoBuildButton.create(
                Component.literal(keepLabel("Pause", previewAfterPause)),
                b -> {
                    previewAfterPause = !previewAfterPause;
                    b.setMessage(Component.literal(keepLabel("Pause", previewAfterPause)));
                    refreshButtons();
                },
                AutoBuildButton.Style.SECONDARY,
                rx, y, halfW, btnH
        ));
        afterPauseBtn.setTooltip(Tooltip.create(
                Component.literal("Keep: preview stays visible while paused.\nHide: preview is hidden when you pause.")
                        .withStyle(ChatFormatting.GRAY)
        ));

        afterStopBtn = add.add(AutoBuildButton.create(
                Component.literal(keepLabel("Stop", previewAfterStop)),
                b -> {
                    previewAfterStop = !previewAfterStop;
                    b.setMessage(Component.literal(keepLabel("Stop", previewAfterStop)));
                    refreshButtons();
                },
                AutoBuildButton.Style.SECONDARY,
                rx + halfW + halfGap, y, halfW, btnH
        ));
        afterStopBtn.setTooltip(Tooltip.create(
                Component.literal("Keep: preview stays visible after stopping.\nHide: preview is hidden after stopping.")
                        .withStyle(ChatFormatting.GRAY)
        ));
        y += btnH + sectionGap;

        // Placement sounds toggle
        placementSoundBtn = add.add(AutoBuildButton.create(
                Component.literal(toggleLabel("Place Sounds", playPlacementSounds)),
                b -> {
                    playPlacementSounds = !playPlacementSounds;
                    b.setMessage(Component.literal(toggleLabel("Place Sounds", playPlacementSounds)));
                    refreshButtons();
                },
                AutoBuildButton.Style.SECONDARY,
                rx, y, fullW, btnH
        ));
        placementSoundBtn.setTooltip(Tooltip.create(
                Component.literal("Toggle block placement sounds while AutoBuild is building.")
                        .withStyle(ChatFormatting.GRAY)
        ));
        y += btnH + sectionGap;

        // Require clear target area toggle
        clearAreaBtn = add.add(AutoBuildButton.create(
                Component.literal(toggleLabel("Require Clear Area", requireClearArea)),
                b -> {
                    requireClearArea = !requireClearArea;
                    b.setMessage(Component.literal(toggleLabel("Require Clear Area", requireClearArea)));
                    refreshButtons();
                },
                AutoBuildButton.Style.SECONDARY,
                rx, y, fullW, btnH
        ));
        clearAreaBtn.setTooltip(Tooltip.create(
                Component.literal("Survival safety: refuse to start if the build would replace existing blocks.")
                        .withStyle(ChatFormatting.GRAY)
        ));
        y += btnH + sectionGap;

        // Pull toggle
        chestPullBtn = add.add(AutoBuildButton.create(
                Component.literal(toggleLabel("Chest Pull", pullFromNearbyChests)),
                b -> {
                    pullFromNearbyChests = !pullFromNearbyChests;
                    b.setMessage(Component.literal(toggleLabel("Chest Pull", pullFromNearbyChests)));
                    refreshButtons();
                },
                AutoBuildButton.Style.SECONDARY,
                rx, y, fullW, btnH
        ));
        chestPullBtn.setTooltip(Tooltip.create(
                Component.literal("Survival: use nearby chests/barrels after your inventory runs out.")
                        .withStyle(ChatFormatting.GRAY)
        ));
        y += btnH + gap;

        // Radius slider
        int radiusStart = (draftChestRadius != null) ? draftChestRadius : chestPullRadius;
        // Uses the same draft rule as the speed slider. Its active state is set only by
        // refreshButtons at the end of build, which turns it off while Chest Pull is OFF.
        chestRadiusSlider = add.add(new RadiusSlider(
                rx, y, fullW, btnH,
                Component.empty(),
                toRadiusSliderValue(radiusStart),
                r -> Component.literal("Chest Radius: " + r),
                this::refreshButtons
        ));
        chestRadiusSlider.setTooltip(Tooltip.create(
                Component.literal("Search radius around the player for chests, trapped chests, and barrels.")
                        .withStyle(ChatFormatting.GRAY)
        ));
        y += btnH + sectionGap;

        // Apply button
        applyBtn = add.add(AutoBuildButton.create(
                Component.literal("Apply"),
                b -> applyAndSyncIfDirty(),
                AutoBuildButton.Style.PRIMARY,
                rx, y, fullW, btnH
        ));
        applyBtn.setTooltip(Tooltip.create(
                Component.literal("Save and sync these settings to the server.\nOnly enabled when changes are made.")
                        .withStyle(ChatFormatting.GRAY)
        ));
        y += btnH + 6;

        // Reset button
        resetBtn = add.add(AutoBuildButton.create(
                Component.literal("Reset"),
                b -> resetToInitial(),
                AutoBuildButton.Style.SECONDARY,
                rx, y, fullW, btnH
        ));
        resetBtn.setTooltip(Tooltip.create(
                Component.literal("Revert all settings to their last applied values.")
                        .withStyle(ChatFormatting.GRAY)
        ));

        // Sets every widget's active state and the Apply/Reset enablement from the values just
        // laid out. Before this, build has only set active on the speed slider in Instant mode.
        refreshButtons();
    }

    // ------------------------------------------------------------------
    // Apply / dirty / reset logic
    // ------------------------------------------------------------------

    public void applyAndSyncIfDirty() {
        // Slider positions become the applied values only here. The client settings are written
        // even when nothing changed and no packet follows.
        int speed = (speedSlider != null) ? speedSlider.getSpeed() : pastePerTick;
        pastePerTick = clamp(speed, 1, 400);

        int radius = (chestRadiusSlider != null) ? chestRadiusSlider.getRadius() : chestPullRadius;
        chestPullRadius = clamp(radius, 1, 32);

        saveToClientSettings();

        // An unchanged form sends nothing. Moving the speed slider from 20 to 40 and back to 20
        // leaves it clean.
        if (!isDirty()) return;

        // Send the full settings set to the server in one payload.
        int sendSpeed = Math.max(1, Math.abs(pastePerTick));
        ClientPlayNetworking.send(new UpdateSettingsPayload(
                perLayer,
                instant,
                sendSpeed,
                showPreview,
                previewAfterPause,
                previewAfterStop,
                playPlacementSounds,
                requireClearArea,
                pullFromNearbyChests,
                chestPullRadius
        ));

        // The sent values become the new baseline and drafts, so Apply and Reset turn off until
        // the next edit.
        markCleanFromCurrent();
        refreshButtons();
    }

    private boolean isDirty() {
        // Speed and radius come from the live sliders when they exist, because slider moves do not
        // touch pastePerTick or chestPullRadius before Apply. Without sliders the applied fields
        // are used, and the method returns true at the first field that differs.
        int speed = (speedSlider != null) ? speedSlider.getSpeed() : pastePerTick;
        if (perLayer              != initPerLayer)             return true;
        if (instant               != initInstant)              return true;
        if (speed                 != initPastePerTick)         return true;
        if (showPreview           != initShowPreview)          return true;
        if (previewAfterPause     != initPreviewAfterPause)    return true;
        if (previewAfterStop      != initPreviewAfterStop)     return true;
        if (playPlacementSounds   != initPlayPlacementSounds)  return true;
        if (requireClearArea      != initRequireClearArea)     return true;
        if (pullFromNearbyChests  != initPullFromNearbyChests) return true;
        int radius = (chestRadiusSlider != null) ? chestRadiusSlider.getRadius() : chestPullRadius;
        if (radius != initChestPullRadius) return true;
        return false;
    }

    /**
     * Restores the baseline values and resets the drafts to them. It then drops both sliders so
     * captureDrafts keeps those drafts, and requests a rebuild so every toggle label and slider is
     * recreated from the restored values.
     */
    private void resetToInitial() {
        perLayer              = initPerLayer;
        instant               = initInstant;
        pastePerTick          = initPastePerTick;
        showPreview           = initShowPreview;
        previewAfterPause     = initPreviewAfterPause;
        previewAfterStop      = initPreviewAfterStop;
        playPlacementSounds   = initPlayPlacementSounds;
        requireClearArea      = initRequireClearArea;
        pullFromNearbyChests  = initPullFromNearbyChests;
        chestPullRadius       = initChestPullRadius;

        draftSpeed       = pastePerTick;
        draftChestRadius = chestPullRadius;

        speedSlider      = null;
        chestRadiusSlider = null;

        requestRebuild.run();
    }

    private void refreshButtons() {
        // Only the mode button depends on building, and only the speed slider on instant. The
        // toggles are always active, and the radius slider follows Chest Pull.
        if (modeBtn            != null) modeBtn.active              = !building;
        if (speedSlider        != null) speedSlider.active          = !instant;
        if (previewBtn         != null) previewBtn.active           = true;
        if (afterPauseBtn      != null) afterPauseBtn.active        = true;
        if (afterStopBtn       != null) afterStopBtn.active         = true;
        if (placementSoundBtn  != null) placementSoundBtn.active    = true;
        if (clearAreaBtn       != null) clearAreaBtn.active         = true;
        if (chestPullBtn       != null) chestPullBtn.active         = true;
        if (chestRadiusSlider  != null) chestRadiusSlider.active    = pullFromNearbyChests;

        // Apply and Reset share one dirty test, so they are always both on or both off.
        boolean dirty = isDirty();
        if (applyBtn  != null) applyBtn.active = dirty;
        if (resetBtn  != null) resetBtn.active  = dirty;
    }

    // ------------------------------------------------------------------
    // Mode helpers
    // ------------------------------------------------------------------

    private int modeIndex() {
        // Maps the flags to 0 Per Block, 1 Per Layer, 2 Instant. instant is tested first, so it
        // decides even if perLayer were also set.
        if (instant) return 2;
        return perLayer ? 1 : 0;
    }

    /**
     * Inverse of modeIndex. Any index other than 1 or 2 selects Per Block, the same fallback
     * modeName uses for its label.
     */
    private void applyMode(int idx) {
        if (idx == 2) {
            instant  = true;
            perLayer = false;
        } else if (idx == 1) {
            instant  = false;
            perLayer = true;
        } else {
            instant  = false;
            perLayer = false;
        }
    }

    private static String modeName(int idx) {
        return switch (idx) {
            case 1 -> "Per Layer";
            case 2 -> "Instant";
            default -> "Per Block";
        };
    }

    // ------------------------------------------------------------------
    // Label helpers
    // ------------------------------------------------------------------

    private static String toggleLabel(String label, boolean enabled) {
        return label + ": " + (enabled ? "ON" : "OFF");
    }

    private static String keepLabel(String label, boolean keep) {
        return label + ": " + (keep ? "Keep" : "Hide");
    }

    // ------------------------------------------------------------------
    // Internal slider widgets
    // ------------------------------------------------------------------

    private static void renderSlider(
            AbstractSliderButton slider,
            double value,
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY
    ) {
        // Draws both sliders in one style. The border brightens on hover, and the background,
        // handle and text dim when the slider is inactive.
        boolean hovered = slider.isMouseOver(mouseX, mouseY);
        int x = slider.getX();
        int y = slider.getY();
        int w = slider.getWidth();
        int h = slider.getHeight();
        int border     = hovered ? 0xFF6EE7D8 : 0xFF385162;
        int background = slider.active ? 0xFF101E28 : 0xFF0B141B;
        // Progress is the filled width inside a 2-pixel inset, clamped to 0..w-4. With w 180 and
        // value 0.5 it is 88, so handleX is x + 90.
        int progress   = Math.max(0, Math.min(w - 4, (int) Math.round((w - 4) * value)));
        int handleX    = x + 2 + progress;

        graphics.fill(x, y, x + w, y + h, background);
        graphics.outline(x, y, w, h, border);
        // The filled track runs along the bottom edge. The handle that follows is 3 pixels wide,
        // from handleX - 1 to handleX + 1.
        graphics.fill(x + 2, y + h - 4, x + 2 + progress, y + h - 2, 0xFF6EE7D8);
        graphics.fill(handleX - 1, y + 2, handleX + 2, y + h - 2, slider.active ? 0xFF6EE7D8 : 0xFF9FB1B8);

        Minecraft client = Minecraft.getInstance();
        Font font = client.font;
        Component message = slider.getMessage();
        // The label is centered and lowered by one pixel. With h 20 and a line height of 9, its
        // top is y + (20 - 9) / 2 + 1 = y + 6.
        graphics.centeredText(
                font,
                message,
                x + w / 2,
                y + (h - client.font.lineHeight) / 2 + 1,
                slider.active ? 0xFFF4FBFF : 0xFF9FB1B8
        );
    }

    /**
     * Maps the slider's 0..1 position onto whole speeds 1..400. It keeps the integer, so the panel
     * reads whole speeds and only hears about changes when that integer moves.
     */
    private static final class SpeedSlider extends AbstractSliderButton {
        private int speed;
        private final IntFunction<Component> labelFn;
        private final Runnable onChange;

        SpeedSlider(int x, int y, int w, int h, Component message, double value,
                    IntFunction<Component> labelFn, Runnable onChange) {
            super(x, y, w, h, message, value);
            this.labelFn  = labelFn;
            this.onChange = onChange;
            // Derives the starting speed from the given position, so passing toSliderValue(n)
            // gives back n.
            this.speed    = fromSliderValue(value);
            updateMessage();
        }

        int getSpeed() { return speed; }

        @Override
        public void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
            renderSlider(this, this.value, graphics, mouseX, mouseY);
        }

        @Override
        protected void updateMessage() { setMessage(labelFn.apply(speed)); }

        @Override
        protected void applyValue() {
            int newSpeed = fromSliderValue(this.value);
            // Dragging moves value in small fractions, and this check fires the label update and
            // onChange only when the rounded speed changes. For example, positions 0.0476 and
            // 0.0480 both give 20.
            if (newSpeed != speed) {
                speed = newSpeed;
                updateMessage();
                if (onChange != null) onChange.run();
            }
        }

        private static int fromSliderValue(double v) {
            // Computes 1 + round(v * 399): v 0 gives 1, v 1 gives 400, and v 0.5 gives 1 +
            // round(199.5) = 201. The clamp keeps positions outside 0..1 in range.
            int out = 1 + (int) Math.round(v * (400 - 1));
            return clamp(out, 1, 400);
        }

        private static int clamp(int v, int lo, int hi) {
            return Math.max(lo, Math.min(hi, v));
        }
    }

    /**
     * Same scheme as SpeedSlider over radii 1..32, with its own integer kept so onChange fires
     * only on whole-step changes.
     */
    private static final class RadiusSlider extends AbstractSliderButton {
        private int radius;
        private final IntFunction<Component> labelFn;
        private final Runnable onChange;

        RadiusSlider(int x, int y, int w, int h, Component message, double value,
                     IntFunction<Component> labelFn, Runnable onChange) {
            super(x, y, w, h, message, value);
            this.labelFn  = labelFn;
            this.onChange = onChange;
            this.radius   = fromSliderValue(value);
            updateMessage();
        }

        int getRadius() { return radius; }

        @Override
        public void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
            renderSlider(this, this.value, graphics, mouseX, mouseY);
        }

        @Override
        protected void updateMessage() { setMessage(labelFn.apply(radius)); }

        @Override
        protected void applyValue() {
            int newRadius = fromSliderValue(this.value);
            if (newRadius != radius) {
                radius = newRadius;
                updateMessage();
                if (onChange != null) onChange.run();
            }
        }

        private static int fromSliderValue(double v) {
            // v 0.2258 gives 1 + round(7.0) = 8, matching toRadiusSliderValue(8) = 7 / 31.
            int out = 1 + (int) Math.round(v * (32 - 1));
            return clamp(out, 1, 32);
        }

        private static int clamp(int v, int lo, int hi) {
            return Math.max(lo, Math.min(hi, v));
        }
    }

    // ------------------------------------------------------------------
    // Static utilities
    // ------------------------------------------------------------------

    private String speedLabel(int speed) {
        // Picks the unit text from the panel's current mode each time a slider label is built. Per
        // Layer shows the raw speed, while Per Block divides it by 20.
        if (instant) return "Instant Mode";
        if (perLayer) return speed + " layers/sec";
        return formatBlocksPerTick(speed);
    }

    /**
     * Inverse of SpeedSlider.fromSliderValue: speed 20 maps to 19 / 399 ≈ 0.0476, which rounds
     * back to 20. Out-of-range speeds are clamped first, so the result stays in 0..1.
     */
    private static double toSliderValue(int speed) {
        int s = clamp(speed, 1, 400);
        return (s - 1) / (double) (400 - 1);
    }

    /**
     * Same mapping for radii: 8 gives 7 / 31 ≈ 0.2258, and 1 and 32 give the slider's two ends.
     */
    private static double toRadiusSliderValue(int radius) {
        int r = clamp(radius, 1, 32);
        return (r - 1) / (double) (32 - 1);
    }

    /**
     * Returns lo when v is below it and hi when v is above it. Every call here passes lo <= hi.
     */
    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static String formatBlocksPerTick(int speed) {
        // The default speed of 20 becomes 1.0 and shows as "1 blocks/tick". A speed of 25 gives
        // 1.25, and a speed of 1 gives 0.05.
        double blocksPerTick = speed / 20.0;
        // Whole results drop their decimals. The small tolerance absorbs floating-point error from
        // the division.
        if (Math.abs(blocksPerTick - Math.round(blocksPerTick)) < 0.0001) {
            return (int) Math.round(blocksPerTick) + " blocks/tick";
        }
        // Locale.ROOT keeps a dot as the decimal separator in every user locale, and %.2f shows
        // two places, e.g. "1.25 blocks/tick".
        return String.format(Locale.ROOT, "%.2f blocks/tick", blocksPerTick);
    }
}
