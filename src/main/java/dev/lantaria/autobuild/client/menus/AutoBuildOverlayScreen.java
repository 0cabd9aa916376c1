/*
 * Shows the AutoBuild overlay, a non-pausing screen with a navigation column on the left and, on
 * the right, a content column that switches between seven modes. In library mode it also shows a
 * schematic preview in the center gap. The current mode lives in rightMode and is mirrored into
 * AutoBuildClientSettings.overlayLastMode, so the overlay reopens where it was left. Every mode
 * change, resize or panel callback reruns init(), which recomputes the layout, creates any missing
 * panels through ensurePanels, clears all widgets and builds them again. Panels that draw
 * themselves are painted in extractRenderState and get input through the mouse overrides before
 * the regular widgets. Loading a selected schematic fills the shared PreviewClientState and sends
 * the file bytes to the server as an UploadSchematicPayload.
 */
package dev.lantaria.autobuild.client.menus;

import dev.lantaria.autobuild.client.AutoBuildClientSettings;
import dev.lantaria.autobuild.client.menus.panels.AutoBuildAccountPanel;
import dev.lantaria.autobuild.client.menus.panels.AutoBuildBlockFilterPanel;
import dev.lantaria.autobuild.client.menus.panels.AutoBuildCommandsPanel;
import dev.lantaria.autobuild.client.menus.panels.AutoBuildExportPanel;
import dev.lantaria.autobuild.client.menus.panels.AutoBuildSettingsPanel;
import dev.lantaria.autobuild.client.menus.panels.BuildUploadPanel;
import dev.lantaria.autobuild.client.menus.panels.library.AutoBuildLibraryPanel;
import dev.lantaria.autobuild.client.menus.panels.library.AutoBuildListPanel;
import dev.lantaria.autobuild.client.menus.panels.library.AutoBuildPreviewPanel;
import dev.lantaria.autobuild.client.preview.PreviewClientState;
import dev.lantaria.autobuild.net.payload.schematic.UploadSchematicPayload;
import dev.lantaria.autobuild.schematic.Schematic;
import dev.lantaria.autobuild.schematic.SchematicLoader;
import dev.lantaria.autobuild.util.AutoBuildPaths;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ResolvableProfile;

/**
 * Holds panel objects across rebuilds but not widgets. Minecraft calls init() when the screen
 * opens and on resize, and switchMode calls it again, so widget references are valid only until
 * the next init().
 */
public class AutoBuildOverlayScreen extends Screen {

    /**
     * The screen that onClose returns to.
     */
    private final Screen parent;

    private static final Identifier AUTOBUILD_LOGO = Identifier.fromNamespaceAndPath("autobuild", "autobuild_logo");

    /**
     * Chooses the right column's content and which buttons the columns get. Its name() is stored
     * in settings and read back with valueOf, so renaming a constant makes old stored values fail
     * to parse, and init then falls back to LIBRARY.
     */
    private enum RightMode {
        LIBRARY,
        EXPORT,
        UPLOAD,
        SETTINGS,
        ACCOUNT,
        COMMANDS,
        BLOCK_FILTER
    }

    private RightMode rightMode = RightMode.LIBRARY;
    /**
     * Makes the stored mode be read only on the first init(). Later inits keep the current
     * rightMode. The server-settings constructor sets it early so SETTINGS wins over the stored
     * mode.
     */
    private boolean restoredModeOnce = false;

    /**
     * Always derived as rightMode == LIBRARY in init() and switchMode. It gates drawing, clicks
     * and scrolls of the left-column list.
     */
    private boolean showListPanel = false;

    /**
     * Wide layouts cap each side column at MAX_SIDE_W and keep MIN_PREVIEW_W for the center.
     * Compact layouts cap the left column at MIN_SIDE_W.
     */
    private static final int MAX_SIDE_W = 240;
    private static final int MIN_SIDE_W = 150;
    private static final int MIN_PREVIEW_W = 220;
    private static final int PAD = 16;
    private static final int TOP_BUTTON_Y = 52;
    private static final int SECTION_LABEL_GAP = 14;
    private static final int BUTTON_GAP = 6;
    /**
     * The drawn panels in extractRenderState and the hit tests in mouseClicked and mouseScrolled
     * both use these two y values, so they must change together.
     */
    private static final int RIGHT_PANEL_TITLE_Y = 14;
    private static final int RIGHT_PANEL_CONTENT_Y = 32;

    /**
     * Defaults only until updateResponsiveLayout runs at the start of init().
     */
    private int leftW = MAX_SIDE_W;
    private int rightW = MAX_SIDE_W;
    private boolean compactLayout = false;

    private static final int MODE_SETTINGS_ACCENT = -1440784013;
    private static final int MODE_SETTINGS_ACCENT_HOVER = -869297752;
    private static final int MODE_EXPORT_ACCENT = -1435282913;
    private static final int MODE_EXPORT_ACCENT_HOVER = -861373649;
    private static final int MODE_COMMANDS_ACCENT = -1439866301;
    private static final int MODE_COMMANDS_ACCENT_HOVER = -867985819;
    private static final int MODE_LIBRARY_ACCENT = -1437778819;
    private static final int MODE_LIBRARY_ACCENT_HOVER = -864986955;
    private static final int MODE_FILTER_ACCENT = -1435092913;
    private static final int MODE_FILTER_ACCENT_HOVER = -861121421;
    private static final int MODE_ACCOUNT_ACCENT = -1440785070;
    private static final int MODE_ACCOUNT_ACCENT_HOVER = -869298307;
    private static final int DISCORD_ACCENT = -1440401057;
    private static final int DISCORD_ACCENT_HOVER = -868918381;
    private static final int YOUTUBE_ACCENT = -1436017371;
    private static final int YOUTUBE_ACCENT_HOVER = -862245063;

    private static final int POS1_ACCENT = -1440983494;
    private static final int POS1_ACCENT_HOVER = -869365150;
    private static final int POS2_ACCENT = -1436340166;
    private static final int POS2_ACCENT_HOVER = -862564260;

    private AutoBuildSettingsPanel settingsPanel;
    private AutoBuildExportPanel exportPanel;
    private AutoBuildCommandsPanel commandsPanel;
    private AutoBuildLibraryPanel libraryPanel;
    private AutoBuildBlockFilterPanel blockFilterPanel;
    private AutoBuildAccountPanel accountPanel;
    private BuildUploadPanel uploadPanel;
    private AutoBuildPreviewPanel previewPanel;
    private AutoBuildListPanel listPanel;
    /**
     * The rightW that the width-dependent panels were built for. -1 can never equal a computed
     * rightW, because rightW is at least 0, so the first ensurePanels call always takes the reset
     * branch.
     */
    private int panelWidth = -1;

    private EditBox saveNameField;
    private Button settingsModeButton;
    private Button exportModeButton;
    private Button uploadModeButton;
    private Button commandsModeButton;
    private Button libraryModeButton;
    private Button blockFilterModeButton;
    private Button accountModeButton;
    private Button discordButton;
    private Button youtubeButton;
    private Button uploadToSiteButton;

    private String saveNameDraft = "filtered";

    private static final String DISCORD_URL = "https://invite.example/community";
    private static final String YOUTUBE_URL = "https://videos.example/@channel";

    public AutoBuildOverlayScreen(Screen parent) {
        super(Component.literal("AutoBuild"));
        this.parent = parent;
    }

    /**
     * Opens the overlay straight into SETTINGS with values received from the server, bypassing the
     * stored last mode.
     */
    public AutoBuildOverlayScreen(
            Screen parent,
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
        this(parent);

        // a negative pastePerTick carries the "building" flag; its magnitude is the speed
        boolean building = pastePerTick < 0;
        // For example, pastePerTick -40 gives building true and speed 40, while 0 gives not
        // building and speed 0.
        int realSpeed = Math.abs(pastePerTick);

        // No layout has run yet, so rightW still holds MAX_SIDE_W here. If init() computes another
        // width, ensurePanels drops the width-dependent panels but only resizes settingsPanel, so
        // these server values survive.
        ensurePanels();
        settingsPanel.setFromServer(
                building,
                perLayer,
                instant,
                realSpeed,
                showPreview,
                previewAfterPause,
                previewAfterStop,
                playPlacementSounds,
                requireClearArea,
                pullFromNearbyChests,
                chestPullRadius
        );

        rightMode = RightMode.SETTINGS;
        showListPanel = false;
        // Stored right away, so a later reopen restores SETTINGS even if no other switch happens
        // first.
        AutoBuildClientSettings.overlayLastMode = rightMode.name();
        restoredModeOnce = true;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        // Must run first, because ensurePanels compares panelWidth with rightW and every button
        // position below reads leftW and rightW.
        updateResponsiveLayout();

        if (!restoredModeOnce) {
            restoredModeOnce = true;
            try {
                if (AutoBuildClientSettings.overlayLastMode != null) {
                    // valueOf throws on a name that matches no constant. The catch below turns
                    // that into LIBRARY.
                    rightMode = RightMode.valueOf(AutoBuildClientSettings.overlayLastMode);
                }
            } catch (Exception ignored) {
                rightMode = RightMode.LIBRARY;
            }
        }

        showListPanel = (rightMode == RightMode.LIBRARY);

        ensurePanels();

        // These run while the previous widgets still exist, before clearWidgets drops them.
        settingsPanel.captureDrafts();
        exportPanel.captureDrafts();

        // Runs on every init(), whatever the mode.
        libraryPanel.reload();

        // The references are nulled after clearing, so refreshModeButtonStates never touches a
        // button from the previous build. Buttons that the current mode does not create stay null.
        clearWidgets();

        saveNameField = null;
        settingsModeButton = null;
        exportModeButton = null;
        uploadModeButton = null;
        commandsModeButton = null;
        libraryModeButton = null;
        blockFilterModeButton = null;
        accountModeButton = null;
        discordButton = null;
        youtubeButton = null;
        uploadToSiteButton = null;

        buildLeftPanel();

        // Right column origin for widget-building panels. For a width of 854, rightW is min(240,
        // (854-220)/2) = 240, so rx = 854 - 240 + 16 = 630. The ry of 60 differs from
        // RIGHT_PANEL_CONTENT_Y, which is used by the panels that draw themselves.
        int rx = width - rightW + PAD;
        int ry = 60;

        // Only these four modes add widgets. COMMANDS, LIBRARY and BLOCK_FILTER draw in
        // extractRenderState and take input through the mouse overrides.
        if (rightMode == RightMode.SETTINGS) {
            settingsPanel.build(rx, ry, this::addRenderableWidget);
        } else if (rightMode == RightMode.EXPORT) {
            exportPanel.build(rx, ry, this::addRenderableWidget);
        } else if (rightMode == RightMode.ACCOUNT) {
            accountPanel.build(rx, ry, this::addRenderableWidget);
        } else if (rightMode == RightMode.UPLOAD) {
            uploadPanel.build(rx, ry, this::addRenderableWidget);
        }
    }

    private void ensurePanels() {
        // Panels built with rightW are dropped and rebuilt whenever the right column width
        // changes, for example after a resize. The block filter, preview and list panels take no
        // width, so they are kept and hold their state across rebuilds. The settings panel is kept
        // too and takes the new width, so the server's values and unapplied edits stay.
        if (panelWidth != rightW) {
            panelWidth = rightW;
            commandsPanel = null;
            libraryPanel = null;
            if (settingsPanel != null) settingsPanel.setRightW(rightW);
            exportPanel = null;
            accountPanel = null;
            uploadPanel = null;
        }

        // Each panel is created only when missing, so the panels kept by the width check above
        // keep their state. Panels that receive this::init can trigger a full rebuild of the
        // screen.
        if (commandsPanel == null) commandsPanel = new AutoBuildCommandsPanel(font, rightW, PAD);
        if (libraryPanel == null) libraryPanel = new AutoBuildLibraryPanel(font, rightW, PAD);
        if (blockFilterPanel == null) blockFilterPanel = new AutoBuildBlockFilterPanel(font);
        if (previewPanel == null) previewPanel = new AutoBuildPreviewPanel(font);
        if (listPanel == null) listPanel = new AutoBuildListPanel(font);
        if (accountPanel == null) accountPanel = new AutoBuildAccountPanel(font, rightW, PAD, this::init);
        if (uploadPanel == null) uploadPanel = new BuildUploadPanel(font, rightW, PAD, this::init);

        // The settings panel gets openCommands and runCmd, so its buttons can switch mode and send
        // commands through runCmd, including its sync before a start.
        if (settingsPanel == null) {
            settingsPanel = new AutoBuildSettingsPanel(
                    font,
                    rightW,
                    PAD,
                    this::init,
                    this::openCommands,
                    this::runCmd
            );
        }

        // Besides the settings callbacks, the export panel gets openUpload so it can jump to
        // UPLOAD mode.
        if (exportPanel == null) {
            exportPanel = new AutoBuildExportPanel(
                    font,
                    rightW,
                    PAD,
                    this::init,
                    this::openCommands,
                    this::runCmd,
                    this::openUpload
            );
        }
    }

    /**
     * Lays out the left column from the top down, then the bottom rows of both columns. The six
     * navigation rows must match getSecondarySectionY, which computes the same y for the section
     * label and the library list. With height 480, rows are 32 high with gap 5, so the section
     * starts at 52 + 37 * 6 + 14 = 288.
     */
    private void buildLeftPanel() {
        int btnH = navigationButtonHeight();
        int gap = navigationGap();
        int x = PAD;
        int y = TOP_BUTTON_Y;
        int btnW = leftW - PAD * 2;
        int twoColW = (btnW - gap) / 2;

        libraryModeButton = addModeButton("Builds", "Browse & load builds", new ItemStack(Items.CHEST), x, y, btnW, btnH, this::openLibrary, "Choose a schematic and preview it");
        y += btnH + gap;
        exportModeButton = addModeButton("Create", "Create & export builds", new ItemStack(Items.FEATHER), x, y, btnW, btnH, () -> { exportPanel.captureDrafts(); openExport(); }, "Create a schematic from a selection");
        y += btnH + gap;
        uploadModeButton = addModeButton("Upload", "Share a community build", new ItemStack(Items.PAPER), x, y, btnW, btnH, this::openUploadFromMenu, "Upload a selection or selected schematic to the AutoBuild website");
        y += btnH + gap;
        settingsModeButton = addModeButton("Settings", "Configure AutoBuild", new ItemStack(Items.COMPARATOR), x, y, btnW, btnH, () -> { settingsPanel.captureDrafts(); openSettings(); }, "Build speed, preview and placement settings");
        y += btnH + gap;
        accountModeButton = addModeButton("Account", "Link your account", playerHeadIcon(), x, y, btnW, btnH, this::openAccount, "Link AutoBuild with your website account");
        y += btnH + gap;
        commandsModeButton = addModeButton("Help", "Commands & help", new ItemStack(Items.KNOWLEDGE_BOOK), x, y, btnW, btnH, this::openCommands, "Keybinds and command reference");
        refreshModeButtonStates();
        y += btnH + gap + SECTION_LABEL_GAP;

        // secondary controls section
        btnH = 18;
        gap = BUTTON_GAP;
        // With leftW 240, btnW is 208, so each half is (208 - 6) / 2 = 101, and 101 + 6 + 101
        // fills the row.
        twoColW = (btnW - gap) / 2;

        // Build controls exist only outside library mode. In library mode the same space holds the
        // list panel.
        if (rightMode != RightMode.LIBRARY) {
            addActionButton("Start Build", () -> runCmd("autobuild start"), AutoBuildButton.Style.PRIMARY, x, y, btnW, btnH, "Start building the loaded schematic.");
            y += btnH + gap;
            addActionButton("Pause", () -> runCmd("autobuild pause"), AutoBuildButton.Style.SECONDARY, x, y, twoColW, btnH, "Pause the current build.");
            addActionButton("Stop", () -> runCmd("autobuild stop"), AutoBuildButton.Style.DANGER, x + twoColW + gap, y, twoColW, btnH, "Stop the current build.");
            y += btnH + gap;
            addActionButton("Undo (all)", () -> runCmd("autobuild undo all"), AutoBuildButton.Style.SECONDARY, x, y, btnW, btnH, "Undo all placed blocks.");
            y += btnH + gap;
            // Assigned either here or in the library branch below, never both, because the two
            // conditions exclude each other.
            blockFilterModeButton = addActionButton("Block Filters", this::openBlockFilters, AutoBuildButton.Style.SECONDARY, x, y, btnW, btnH, "Choose which block types appear in the active loaded preview.");
            y += btnH + gap;
            addActionButton("Open Folder", () -> { openSchematicsFolder(); if (libraryPanel != null) libraryPanel.reload(); }, AutoBuildButton.Style.SECONDARY, x, y, btnW, btnH, "Open your AutoBuild schematics folder.");
        }

        // The bottom row sits at height - PAD - 18, for example 446 at height 480. In library mode
        // the right column stacks upward from there in 24-pixel steps: Block Filters at 374, Load
        // Selected at 398, Open Folder at 422, and the social pair at 446.
        int bottomY = height - PAD - btnH;
        int rightX = width - rightW + PAD;
        int rightBtnW = rightW - PAD * 2;

        if (rightMode == RightMode.LIBRARY) {
            blockFilterModeButton = addActionButton("Block Filters", this::openBlockFilters, AutoBuildButton.Style.SECONDARY, rightX, bottomY - (btnH + BUTTON_GAP) * 3, rightBtnW, btnH, "Filter block types in the active loaded preview.");
            addActionButton("Load Selected", this::loadSelectedSchematic, AutoBuildButton.Style.PRIMARY, rightX, bottomY - (btnH + BUTTON_GAP) * 2, rightBtnW, btnH, "Load the selected schematic.");
            // Upload of the selected local file to the community site,
            // placed in the center gap between the two side panels.
            if (!compactLayout) {
                // Fills the gap between the two columns. At width 854, centerX = 256 and centerW =
                // 854 - 480 - 32 - 16 = 326. At width 520 both sides are 150, so centerW = 172.
                int centerX = leftW + PAD + 8;
                int centerW = width - leftW - rightW - PAD * 2 - 16;
                if (centerW >= 120) {
                    uploadToSiteButton = addActionButton("Upload to AutoBuild Site", this::openUploadSelectedFile, AutoBuildButton.Style.PRIMARY, centerX, height - (PAD + 28), centerW, 20, "Upload the selected .schem or .litematic to the AutoBuild community library.");
                    // Stays disabled until a file is selected. mouseClicked updates this flag
                    // after each library click.
                    uploadToSiteButton.active = libraryPanel != null && libraryPanel.getSelectedPath() != null;
                }
            }
        }
        // Upload mode gets neither the right-column Open Folder button nor the two social link
        // buttons.
        if (rightMode != RightMode.UPLOAD) {
            // Reloads the library after opening the folder.
            addActionButton("Open Folder", () -> { openSchematicsFolder(); if (libraryPanel != null) libraryPanel.reload(); }, AutoBuildButton.Style.SECONDARY, rightX, bottomY - btnH - BUTTON_GAP, rightBtnW, btnH, "Open your AutoBuild schematics folder.");
            int socialGap = BUTTON_GAP;
            // With a rightBtnW of 208, each social button is (208 - 6) / 2 = 101 wide.
            int socialW = (rightBtnW - socialGap) / 2;
            discordButton = addActionButton("Discord", () -> openUrl(DISCORD_URL), AutoBuildButton.Style.DISCORD, rightX, bottomY, socialW, btnH, "Join the AutoBuild Discord for support, updates, and community builds.");
            youtubeButton = addActionButton("YouTube", () -> openUrl(YOUTUBE_URL), AutoBuildButton.Style.YOUTUBE, rightX + socialW + socialGap, bottomY, socialW, btnH, "Open the official AutoBuild YouTube channel.");
        }
        addActionButton("Close", this::onClose, AutoBuildButton.Style.SECONDARY, PAD, bottomY, btnW, btnH, "Close the AutoBuild overlay.");
        // Second pass, because blockFilterModeButton is only assigned after the first call.
        refreshModeButtonStates();
    }

    private Button addModeButton(String title, String subtitle, ItemStack icon, int x, int y, int w, int h, Runnable action, String tooltip) {
        // Wraps the Runnable so the button's press handler ignores the button argument.
        AutoBuildButton button = AutoBuildButton.navigation(Component.literal(title), Component.literal(subtitle), icon, b -> action.run(), x, y, w, h);
        button.setTooltip(Tooltip.create(Component.literal(tooltip)));
        return addRenderableWidget(button);
    }

    private Button addActionButton(String label, Runnable action, AutoBuildButton.Style style, int x, int y, int w, int h, String tooltip) {
        AutoBuildButton button = AutoBuildButton.create(Component.literal(label), b -> action.run(), style, x, y, w, h);
        button.setTooltip(Tooltip.create(Component.literal(tooltip).withStyle(ChatFormatting.GRAY)));
        return addRenderableWidget(button);
    }

    /**
     * Disables the button of the current mode, which marks it as current and makes clicking it do
     * nothing. The null checks cover buttons the current mode never built.
     */
    private void refreshModeButtonStates() {
        if (settingsModeButton != null) settingsModeButton.active = rightMode != RightMode.SETTINGS;
        if (exportModeButton != null) exportModeButton.active = rightMode != RightMode.EXPORT;
        if (uploadModeButton != null) uploadModeButton.active = rightMode != RightMode.UPLOAD;
        if (commandsModeButton != null) commandsModeButton.active = rightMode != RightMode.COMMANDS;
        if (libraryModeButton != null) libraryModeButton.active = rightMode != RightMode.LIBRARY;
        if (blockFilterModeButton != null) blockFilterModeButton.active = rightMode != RightMode.BLOCK_FILTER;
        if (accountModeButton != null) accountModeButton.active = rightMode != RightMode.ACCOUNT;
    }

    /**
     * Runs as the overlay is replaced. It persists the mode, has each panel capture its drafts,
     * then pushes any unapplied settings changes to the server.
     */
    @Override
    public void removed() {
        AutoBuildClientSettings.overlayLastMode = rightMode.name();

        if (saveNameField != null) saveNameDraft = saveNameField.getValue();
        if (settingsPanel != null) settingsPanel.captureDrafts();
        if (exportPanel != null) exportPanel.captureDrafts();
        if (accountPanel != null) accountPanel.captureDrafts();
        if (uploadPanel != null) uploadPanel.captureDrafts();

        if (settingsPanel != null) settingsPanel.applyAndSyncIfDirty();
    }

    /**
     * Sends the command without a leading slash through the player's connection. Without a client
     * or player it does nothing.
     */
    private void runCmd(String commandNoSlash) {
        Minecraft client = this.minecraft;
        if (client == null || client.player == null) return;

        // sync the latest settings before starting a build
        if ("autobuild start".equals(commandNoSlash) && settingsPanel != null) {
            settingsPanel.applyAndSyncIfDirty();
        }

        client.player.connection.sendCommand(commandNoSlash);
    }

    /**
     * Fills the client preview first, then sends the same selected file to the server. Each step
     * reads the selection on its own.
     */
    private void loadSelectedSchematic() {
        if (libraryPanel == null) return;
        loadSelectedSchematicIntoClientPreview();
        uploadSelectedSchematicToServer();
    }

    /**
     * Replaces the shared preview state with the selected file's contents. Without a selection it
     * returns before touching that state.
     */
    private void loadSelectedSchematicIntoClientPreview() {
        if (libraryPanel == null) return;
        Path path = libraryPanel.getSelectedPath();
        if (path == null) return;

        try {
            Schematic schematic = SchematicLoader.loadFromFile(path.toFile());
            PreviewClientState st = PreviewClientState.INSTANCE;

            // Clearing disabledBlockIds keeps block filters from a previous schematic off the new
            // one.
            st.blocks.clear();
            st.disabledBlockIds.clear();

            st.sizeX = schematic.sizeX();
            st.sizeY = schematic.sizeY();
            st.sizeZ = schematic.sizeZ();

            for (Schematic.BlockEntry entry : schematic.blocks()) {
                // Null entries, entries without a state, and air are skipped, so only placeable
                // blocks reach the preview.
                if (entry == null || entry.state() == null || entry.state().isAir()) continue;
                st.blocks.add(new PreviewClientState.BlockEntry(entry.relPos(), entry.state()));
            }

            Minecraft client = Minecraft.getInstance();
            if (client.player != null) {
                // Places the preview two blocks along both x and z from the player. A player at
                // (10, 64, -5) gives an anchor at (12, 64, -3).
                st.anchor = client.player.blockPosition().offset(2, 0, 2);
            } else {
                st.anchor = new BlockPos(0, 0, 0);
            }

            // Resets rotation and both flips, so a new load never inherits the previous transform.
            // renderLimit is set to the largest int.
            st.rot = 0;
            st.flipX = false;
            st.flipZ = false;
            st.showPreview = AutoBuildClientSettings.showPreview;
            st.renderLimit = Integer.MAX_VALUE;
        } catch (Exception ignored) {
        }
    }

    private void uploadSelectedSchematicToServer() {
        if (libraryPanel == null) return;
        Path path = libraryPanel.getSelectedPath();
        if (path == null) return;
        uploadSchematicToServer(path);
    }

    /**
     * Reads the whole file into memory, then checks whether the server registered the upload
     * channel. If it has not, the player gets a message and nothing is sent. Read or send errors
     * are also reported in chat instead of thrown.
     */
    private void uploadSchematicToServer(Path path) {
        Minecraft client = this.minecraft;
        if (client == null || client.player == null) return;
        try {
            byte[] bytes = Files.readAllBytes(path);
            // Path.getFileName is null for a path with no name elements, such as a root, so a
            // default name is used.
            String fileName = path.getFileName() != null ? path.getFileName().toString() : "schematic.schem";
            if (!ClientPlayNetworking.canSend(UploadSchematicPayload.ID)) {
                client.player.sendSystemMessage(Component.literal("[AutoBuild] This server does not support local schematic upload. Install the same AutoBuild jar on the server."));
                return;
            }
            client.player.sendSystemMessage(Component.literal("[AutoBuild] Uploading local schematic: " + fileName));
            ClientPlayNetworking.send(new UploadSchematicPayload(fileName, bytes));
        } catch (Exception e) {
            // Uses the exception's class name when the exception has no message.
            String message = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            client.player.sendSystemMessage(Component.literal("[AutoBuild] Local upload failed. Make sure the server also has this AutoBuild version. (" + message + ")"));
        }
    }

    private void queueSaveFromField() {
        if (saveNameField == null) return;
        String name = sanitizeSaveName(saveNameField.getValue());
        if (name.isBlank()) return;
        saveNameDraft = name;
    }

    private String sanitizeSaveName(String s) {
        String out = s == null ? "" : s.trim();
        out = out.replace('\\', '_').replace('/', '_').replace(':', '_').replace('*', '_').replace('?', '_').replace('"', '_').replace('<', '_').replace('>', '_').replace('|', '_');
        if (out.endsWith(".schem")) out = out.substring(0, out.length() - 6);
        return out.trim();
    }

    private String quoteIfNeeded(String s) {
        return s.indexOf(' ') >= 0 ? "\"" + s + "\"" : s;
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened the overlay.
        if (minecraft != null) minecraft.setScreenAndShow(parent);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {}

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        GuiGraphics graphics = new GuiGraphics(context);
        if (AutoBuildClientSettings.dimWorldBehindOverlay) graphics.fill(0, 0, width, height, AutoBuildGuiTheme.SCRIM);

        AutoBuildGuiTheme.drawPanel(graphics, 0, 0, leftW, height);
        AutoBuildGuiTheme.drawPanel(graphics, width - rightW, 0, rightW, height);
        // The center fill and left divider exist only in wide layout. In compact layout leftW +
        // rightW equals the width, so no center remains.
        if (!compactLayout) {
            graphics.fill(leftW, 0, width - rightW, height, 604443420);
            graphics.fill(leftW, 0, leftW + 1, height, AutoBuildGuiTheme.HIGHLIGHT_SOFT);
        }
        graphics.fill(width - rightW - 1, 0, width - rightW, height, AutoBuildGuiTheme.HIGHLIGHT_SOFT);

        graphics.drawSprite(AUTOBUILD_LOGO, PAD, PAD - 8, 20, 20);
        graphics.drawString(font, Component.literal("AutoBuild"), PAD + 22, PAD - 5, AutoBuildGuiTheme.title());
        graphics.drawString(font, Component.literal(modVersion()), PAD + 22, PAD + 7, AutoBuildGuiTheme.highlight());
        graphics.drawString(font, Component.literal("MAIN MENU"), PAD, PAD + 22, AutoBuildGuiTheme.muted());
        AutoBuildGuiTheme.drawSectionRule(graphics, PAD, PAD + 32, leftW - PAD * 2);

        // Uses the same y as buildLeftPanel's secondary section, so the label sits directly above
        // the build controls or the list.
        if (rightMode != RightMode.LIBRARY) {
            graphics.drawString(font, Component.literal("Build Controls"), PAD, getSecondarySectionY() - SECTION_LABEL_GAP, AutoBuildGuiTheme.muted());
            AutoBuildGuiTheme.drawSectionRule(graphics, PAD, getSecondarySectionY() - 4, leftW - PAD * 2);
        } else if (showListPanel) {
            graphics.drawString(font, Component.literal("Loaded Schematics"), PAD, getSecondarySectionY() - SECTION_LABEL_GAP, AutoBuildGuiTheme.muted());
            AutoBuildGuiTheme.drawSectionRule(graphics, PAD, getSecondarySectionY() - 4, leftW - PAD * 2);
        }

        int rx = width - rightW + PAD;
        int ry = RIGHT_PANEL_TITLE_Y;

        graphics.drawString(font, Component.literal(getRightPanelTitle()), rx, ry, AutoBuildGuiTheme.title());
        AutoBuildGuiTheme.drawSectionRule(graphics, rx, ry + 12, rightW - PAD * 2);
        ry = RIGHT_PANEL_CONTENT_Y;

        if (rightMode == RightMode.COMMANDS) {
            commandsPanel.render(graphics, rx, ry, mouseX, mouseY);
        } else if (rightMode == RightMode.SETTINGS) {
            drawFitted(graphics, "Configure AutoBuild behavior.", rx, ry, rightW - PAD * 2, AutoBuildGuiTheme.muted());
        } else if (rightMode == RightMode.EXPORT) {
            drawFitted(graphics, "Set Pos1 / Pos2, choose a filename,", rx, ry, rightW - PAD * 2, AutoBuildGuiTheme.muted());
            ry += 12;
            drawFitted(graphics, "then export selection to schematics.", rx, ry, rightW - PAD * 2, AutoBuildGuiTheme.muted());
        } else if (rightMode == RightMode.UPLOAD) {
            uploadPanel.render(graphics, rx, ry);
        } else if (rightMode == RightMode.LIBRARY) {
            // At width 854 and height 480 the preview is at x 252, y 14, 350 wide and 452 high.
            int previewX = leftW + PAD - 4;
            int previewY = PAD - 2;
            int previewW = width - leftW - rightW - 24;
            int previewH = height - 28;
            // The preview draws only in wide layout and when at least 80 pixels wide.
            if (!compactLayout && previewW >= 80) {
                previewPanel.render(graphics, previewX, previewY, previewW, previewH, libraryPanel.getSelectedPath(), libraryPanel.getSelectedFileName(), libraryPanel.getSelectedType());
            } else if (libraryPanel.getSelectedPath() != null) {
                // The materials list reads the preview panel's data, so it is loaded without the preview too.
                previewPanel.ensurePreviewLoaded(libraryPanel.getSelectedPath(), libraryPanel.getSelectedFileName(), libraryPanel.getSelectedType());
            }
            libraryPanel.render(graphics, rx, ry, mouseX, mouseY);
        } else if (rightMode == RightMode.BLOCK_FILTER) {
            blockFilterPanel.render(graphics, rx, ry, rightW - PAD * 2, height - PAD * 2 - 70, mouseX, mouseY);
        } else if (rightMode == RightMode.ACCOUNT) {
            accountPanel.render(graphics, rx, ry);
        }

        // The list rectangle is computed the same way in mouseScrolled, so drawing and scroll
        // hit-testing match.
        if (showListPanel && rightMode == RightMode.LIBRARY) {
            int listX = PAD;
            int listY = getLeftListY();
            int listW = leftW - PAD * 2;
            int listH = getLeftListHeight(listY);
            listPanel.render(graphics, listX, listY, listW, listH, mouseX, mouseY, previewPanel);
        }
        super.extractRenderState(context, mouseX, mouseY, delta);
    }

    private void renderModeButtonAccents(GuiGraphics context, int mouseX, int mouseY) {
        renderModeButtonAccent(context, settingsModeButton, mouseX, mouseY, rightMode == RightMode.SETTINGS, AutoBuildGuiTheme.HIGHLIGHT_SOFT, AutoBuildGuiTheme.HIGHLIGHT);
        renderModeButtonAccent(context, exportModeButton, mouseX, mouseY, rightMode == RightMode.EXPORT, AutoBuildGuiTheme.HIGHLIGHT_SOFT, AutoBuildGuiTheme.HIGHLIGHT);
        renderModeButtonAccent(context, commandsModeButton, mouseX, mouseY, rightMode == RightMode.COMMANDS, AutoBuildGuiTheme.HIGHLIGHT_SOFT, AutoBuildGuiTheme.HIGHLIGHT);
        renderModeButtonAccent(context, libraryModeButton, mouseX, mouseY, rightMode == RightMode.LIBRARY, AutoBuildGuiTheme.HIGHLIGHT_SOFT, AutoBuildGuiTheme.HIGHLIGHT);
        renderModeButtonAccent(context, accountModeButton, mouseX, mouseY, rightMode == RightMode.ACCOUNT, AutoBuildGuiTheme.HIGHLIGHT_SOFT, AutoBuildGuiTheme.HIGHLIGHT);
    }

    private void renderModeButtonAccent(GuiGraphics context, Button button, int mouseX, int mouseY, boolean selected, int normal, int hover) {
        if (button == null || !button.visible) return;
        if (!AutoBuildClientSettings.coloredModeButtons) return;
        int fill = button.isMouseOver(mouseX, mouseY) && !selected ? hover : normal;
        AutoBuildGuiTheme.drawButtonGlow(context, button.getX(), button.getY(), button.getWidth(), button.getHeight(), fill);
    }

    private void renderModeButtonDetails(GuiGraphics context, int mouseX, int mouseY) {
        renderModeButtonDetail(context, settingsModeButton, mouseX, mouseY, rightMode == RightMode.SETTINGS, MODE_SETTINGS_ACCENT_HOVER);
        renderModeButtonDetail(context, exportModeButton, mouseX, mouseY, rightMode == RightMode.EXPORT, MODE_EXPORT_ACCENT_HOVER);
        renderModeButtonDetail(context, commandsModeButton, mouseX, mouseY, rightMode == RightMode.COMMANDS, MODE_COMMANDS_ACCENT_HOVER);
        renderModeButtonDetail(context, libraryModeButton, mouseX, mouseY, rightMode == RightMode.LIBRARY, MODE_LIBRARY_ACCENT_HOVER);
        renderModeButtonDetail(context, blockFilterModeButton, mouseX, mouseY, rightMode == RightMode.BLOCK_FILTER, MODE_FILTER_ACCENT_HOVER);
        renderModeButtonDetail(context, accountModeButton, mouseX, mouseY, rightMode == RightMode.ACCOUNT, MODE_ACCOUNT_ACCENT_HOVER);
    }

    private void renderModeButtonDetail(GuiGraphics context, Button button, int mouseX, int mouseY, boolean selected, int color) {
        if (button == null || !button.visible) return;
        if (!AutoBuildClientSettings.coloredModeButtons) return;
        int x = button.getX();
        int y = button.getY();
        int w = button.getWidth();
        int h = button.getHeight();
        boolean highlighted = !selected && button.isMouseOver(mouseX, mouseY);
        AutoBuildGuiTheme.drawBorder(context, x, y, w, h, selected ? AutoBuildGuiTheme.BORDER_SOFT : (highlighted ? AutoBuildGuiTheme.highlight() : color));
    }

    private void renderSocialButtonAccent(GuiGraphics context, Button button, int mouseX, int mouseY, int normal, int hover) {
        if (button == null || !button.visible) return;
        int x = button.getX();
        int y = button.getY();
        int w = button.getWidth();
        int h = button.getHeight();
        boolean hovered = button.isMouseOver(mouseX, mouseY);
        int fill = hovered ? hover : normal;

        AutoBuildGuiTheme.drawButtonGlow(context, x, y, w, h, fill);
    }

    private void renderExportButtonAccents(GuiGraphics context, int mouseX, int mouseY) {
        if (exportPanel == null) return;
        renderButtonBoundsAccent(context, exportPanel.getPos1ButtonBounds(), mouseX, mouseY, POS1_ACCENT, POS1_ACCENT_HOVER);
        renderButtonBoundsAccent(context, exportPanel.getPos2ButtonBounds(), mouseX, mouseY, POS2_ACCENT, POS2_ACCENT_HOVER);
    }

    private void renderButtonBoundsAccent(GuiGraphics context, AutoBuildExportPanel.ButtonBounds bounds, int mouseX, int mouseY, int normal, int hover) {
        if (bounds == null) return;

        int x = bounds.x();
        int y = bounds.y();
        int w = bounds.w();
        int h = bounds.h();
        boolean hovered = bounds.contains(mouseX, mouseY);
        int fill = hovered ? hover : normal;

        AutoBuildGuiTheme.drawButtonGlow(context, x, y, w, h, fill);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubleClick) {
        double mouseX = click.x();
        double mouseY = click.y();
        int button = click.button();

        if (showListPanel && rightMode == RightMode.LIBRARY && listPanel != null && previewPanel != null) {
            if (listPanel.mouseClicked(mouseX, mouseY, button, previewPanel)) return true;
        }

        if (rightMode == RightMode.LIBRARY && libraryPanel != null) {
            int rx = width - rightW + PAD;
            int ry = RIGHT_PANEL_CONTENT_Y;
            if (libraryPanel.mouseClicked(mouseX, mouseY, button, rx, ry)) {
                // The selection may have changed, so the center upload button's enabled state is
                // refreshed.
                if (uploadToSiteButton != null) uploadToSiteButton.active = libraryPanel.getSelectedPath() != null;
                Path toLoad = libraryPanel.consumePendingLoadPath();
                // A path queued by the library panel is only sent to the server here. Unlike Load
                // Selected, the client preview is not refilled.
                if (toLoad != null) uploadSchematicToServer(toLoad);
                return true;
            }
        }

        if (rightMode == RightMode.BLOCK_FILTER && blockFilterPanel != null) {
            int rx = width - rightW + PAD;
            int ry = RIGHT_PANEL_CONTENT_Y;
            int rw = rightW - PAD * 2;
            // Same height as the block filter panel's render call, so clicks map onto what is
            // drawn.
            int rh = height - PAD * 2 - 70;
            if (blockFilterPanel.mouseClicked(mouseX, mouseY, button, rx, ry, rw, rh)) return true;
        }

        if (rightMode == RightMode.UPLOAD && uploadPanel != null && uploadPanel.mouseClicked(mouseX, mouseY, button)) return true;

        // The preview panel is asked in every mode, not only in library mode.
        if (previewPanel != null && previewPanel.mouseClicked(click, doubleClick)) return true;

        return super.mouseClicked(click, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent click, double deltaX, double deltaY) {
        // Drags and releases go to the preview panel first in every mode, then to the widgets.
        if (previewPanel != null && previewPanel.mouseDragged(click, deltaX, deltaY)) return true;
        return super.mouseDragged(click, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        if (previewPanel != null && previewPanel.mouseReleased(click)) return true;
        return super.mouseReleased(click);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (showListPanel && rightMode == RightMode.LIBRARY && listPanel != null && previewPanel != null) {
            int listX = PAD;
            int listY = getLeftListY();
            int listW = leftW - PAD * 2;
            int listH = getLeftListHeight(listY);
            if (mouseX >= listX && mouseX <= listX + listW && mouseY >= listY && mouseY <= listY + listH) {
                if (listPanel.mouseScrolled(verticalAmount, previewPanel)) return true;
            }
        }

        if (rightMode == RightMode.LIBRARY && libraryPanel != null) {
            int rx = width - rightW + PAD;
            int ry = RIGHT_PANEL_CONTENT_Y;
            int rw = rightW - PAD * 2;
            // At height 480 this allows scrolling from y 32 down to y 466 (rh = 434).
            int rh = height - PAD * 2 - RIGHT_PANEL_TITLE_Y;
            if (mouseX >= rx && mouseX <= rx + rw && mouseY >= ry && mouseY <= ry + rh) {
                if (libraryPanel.mouseScrolled(verticalAmount)) return true;
            }
        }

        if (rightMode == RightMode.BLOCK_FILTER && blockFilterPanel != null) {
            int rx = width - rightW + PAD;
            int ry = RIGHT_PANEL_CONTENT_Y;
            int rw = rightW - PAD * 2;
            int rh = height - PAD * 2 - 70;
            if (mouseX >= rx && mouseX <= rx + rw && mouseY >= ry && mouseY <= ry + rh && blockFilterPanel.mouseScrolled(verticalAmount)) return true;
        }

        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    private void openSchematicsFolder() {
        try {
            // mkdirs runs first, so the folder exists to open even before anything was saved. Any
            // Throwable is dropped.
            File dir = AutoBuildPaths.SCHEMATIC_DIR;
            dir.mkdirs();
            Util.getPlatform().openFile(dir);
        } catch (Throwable ignored) {
        }
    }

    private void openUrl(String url) {
        try {
            // Hands the link to the platform's default handler. Any Throwable is dropped.
            Util.getPlatform().openUri(url);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Decodes pastePerTick like the server-settings constructor, so -20 means building at speed
     * 20. It then reruns init() so the widgets show the new values in whatever mode is current.
     */
    public void applySettingsFromServer(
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
        boolean building = pastePerTick < 0;
        int realSpeed = Math.abs(pastePerTick);

        ensurePanels();
        settingsPanel.setFromServer(
                building,
                perLayer,
                instant,
                realSpeed,
                showPreview,
                previewAfterPause,
                previewAfterStop,
                playPlacementSounds,
                requireClearArea,
                pullFromNearbyChests,
                chestPullRadius
        );

        this.init();
    }

    // ---- mode navigation ----
    public void openCommands() { switchMode(RightMode.COMMANDS); }
    /**
     * Each opener goes through switchMode, so every mode change persists the mode and fully
     * rebuilds the widgets.
     */
    public void openSettings() { switchMode(RightMode.SETTINGS); }
    public void openExport() { switchMode(RightMode.EXPORT); }
    public void openUpload() { switchMode(RightMode.UPLOAD); }

    /**
     * Center upload button: opens Upload mode prefilled with the
     * selected local .schem/.litematic file.
     */
    private void openUploadSelectedFile() {
        ensurePanels();
        // Runs before switchMode, whose init() then rebuilds the upload widgets.
        uploadPanel.useSelectedFile();
        switchMode(RightMode.UPLOAD);
    }

    /** Sidebar Upload button: prefill the selected build when one is picked. */
    private void openUploadFromMenu() {
        ensurePanels();
        // Only prefills when a file is selected. Otherwise upload mode opens without a file.
        if (libraryPanel != null && libraryPanel.getSelectedPath() != null) {
            uploadPanel.useSelectedFile();
        }
        switchMode(RightMode.UPLOAD);
    }
    public void openLibrary() {
        if (libraryPanel != null) libraryPanel.reload();
        switchMode(RightMode.LIBRARY);
    }
    public void openBlockFilters() { switchMode(RightMode.BLOCK_FILTER); }
    public void openAccount() { switchMode(RightMode.ACCOUNT); }

    /**
     * rightMode must be set before init(), because init() reads it to choose buttons and panels.
     * The stored name is updated at once, not only on close.
     */
    private void switchMode(RightMode newMode) {
        rightMode = newMode;
        showListPanel = (rightMode == RightMode.LIBRARY);
        AutoBuildClientSettings.overlayLastMode = rightMode.name();
        this.init();
    }

    private String getRightPanelTitle() {
        // A switch expression over the enum must cover every constant, so adding a mode without a
        // title does not compile.
        return switch (rightMode) {
            case SETTINGS -> "Build Settings";
            case EXPORT -> "Create Schematic";
            case UPLOAD -> "Upload Build";
            case COMMANDS -> "Help";
            case BLOCK_FILTER -> "Block Filters";
            case ACCOUNT -> "Account";
            case LIBRARY -> "Choose a Build";
        };
    }

    private int getLeftListY() {
        return getSecondarySectionY();
    }

    private int getLeftListHeight(int listY) {
        // Leaves 26 pixels above the bottom margin for the Close row. At height 480 the list
        // starts at 288 and is 150 high, ending at 438, which is 8 above Close at 446.
        return height - listY - PAD - 26;
    }

    private int getSecondarySectionY() {
        // Must mirror buildLeftPanel: six navigation rows plus the label gap. At height 400 rows
        // are 26 with gap 3, giving 52 + 29 * 6 + 14 = 240.
        return TOP_BUTTON_Y + (navigationButtonHeight() + navigationGap()) * 6 + SECTION_LABEL_GAP;
    }

    private int navigationButtonHeight() {
        // Screens 460 or more pixels high get taller navigation rows with wider gaps.
        return height >= 460 ? 32 : 26;
    }

    private int navigationGap() {
        return height >= 460 ? 5 : 3;
    }

    private String modVersion() {
        // Builds "v" plus the friendly version from the mod's Fabric metadata. If no container
        // with that id is loaded, a fixed label is used instead.
        return FabricLoader.getInstance().getModContainer("autobuild")
                .map(container -> "v" + container.getMetadata().getVersion().getFriendlyString())
                .orElse("Minecraft 26.2");
    }

    private ItemStack playerHeadIcon() {
        // A player head carrying the current player's profile, so it shows their skin. Without a
        // player it stays a plain head.
        ItemStack head = new ItemStack(Items.PLAYER_HEAD);
        Minecraft client = Minecraft.getInstance();
        if (client.player != null) {
            head.set(DataComponents.PROFILE, ResolvableProfile.createResolved(client.player.getGameProfile()));
        }
        return head;
    }

    private void updateResponsiveLayout() {
        // Wide layout splits what is left after the center minimum: width 600 gives (600 - 220) /
        // 2 = 190 per side, and 854 gives 240 per side with a 374 center. At width 520 each side
        // is 150, equal to MIN_SIDE_W.
        if (width >= 520) {
            int availableSide = (width - MIN_PREVIEW_W) / 2;
            leftW = Math.min(MAX_SIDE_W, availableSide);
            rightW = Math.min(MAX_SIDE_W, availableSide);
            compactLayout = false;
        } else {
            // Compact layout gives the left column width / 2 clamped to 120..150, and the right
            // column the rest. Width 400 gives 150 and 250. Width 200 gives 120 and 80. Width 0
            // gives 120 and 0, since rightW is never negative.
            leftW = Math.min(MIN_SIDE_W, Math.max(120, width / 2));
            rightW = Math.max(0, width - leftW);
            compactLayout = true;
        }
    }

    /**
     * Cuts one character at a time from the end until the text fits. It appends the ellipsis only
     * when text was cut and the ellipsis still fits, and otherwise draws the trimmed text without
     * it. If not even one character fits, an empty string is drawn. A maxWidth of 0 or less draws
     * nothing.
     */
    private void drawFitted(GuiGraphics graphics, String text, int x, int y, int maxWidth, int color) {
        if (maxWidth <= 0) return;
        String value = text;
        String suffix = "...";
        while (!value.isEmpty() && font.width(value) > maxWidth) {
            value = value.substring(0, value.length() - 1);
        }
        if (!value.equals(text) && font.width(value + suffix) <= maxWidth) value += suffix;
        graphics.drawString(font, Component.literal(value), x, y, color);
    }
}
