/*
 * Scans the AutoBuild schematics folder under the game directory into a tree of folders and .schem
 * or .litematic files, and draws that tree as a scrollable, indented list in a GUI panel. The tree
 * lives in rootFolders and rootFiles. rebuildVisibleEntries flattens its expanded part into
 * visibleEntries, which render, mouseClicked and mouseScrolled all index through scrollOffset.
 * Selection, scroll position and which folders are open are mirrored into
 * AutoBuildLibrarySessionState so they survive a reload or a new panel. A double click on the
 * selected file queues it, and the caller takes it once through one of the consumePendingLoad
 * methods.
 */
package dev.lantaria.autobuild.client.menus.panels.library;

import dev.lantaria.autobuild.client.menus.AutoBuildGuiTheme;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class AutoBuildLibraryPanel {

    private final Font textRenderer;
    private final int panelW;
    private final int pad;

    /**
     * Vertical layout in pixels. mouseClicked rebuilds the row positions from HEADER_GAP and
     * SECTION_H, so changing how render spaces the title, count line and section header means
     * changing both methods.
     */
    private static final int LINE_H = 12;
    private static final int SECTION_H = 14;
    private static final int HEADER_GAP = 20;
    private static final int FOOTER_GAP = 10;

    /**
     * -1 is 0xFFFFFFFF as ARGB, which is opaque white, used for the text of hovered rows.
     */
    private static final int COL_LINE_HOVER = -1;
    private static final int COL_EMPTY = 0xFFFFC76E;

    private static final int COL_SELECT_BG = 0x88428C93;
    private static final int COL_HOVER_BG = 0x66304A5F;
    /**
     * Number of rows drawn at once; it is also the page size used by clampScroll and the click hit
     * test.
     */
    private static final int MAX_VISIBLE = 14;
    /**
     * Two clicks on the same already-selected file no more than this many milliseconds apart count
     * as a double click.
     */
    private static final long DOUBLE_CLICK_MS = 250L;

    /**
     * Flattened rows in display order: each root folder followed by its children if expanded
     * (recursively), then the root files. It is rebuilt from the tree rather than edited directly.
     */
    private final List<LibraryEntry> visibleEntries = new ArrayList<>();

    /**
     * Top of the scanned tree; nested folders and files hang off FolderEntry.children.
     */
    private final List<FolderEntry> rootFolders = new ArrayList<>();
    private final List<SchematicEntry> rootFiles = new ArrayList<>();

    /**
     * Index into visibleEntries of the first drawn row, kept between 0 and size minus MAX_VISIBLE
     * by clampScroll.
     */
    private int scrollOffset = 0;

    private SchematicEntry selectedEntry = null;

    /**
     * The previous file click is remembered so mouseClicked can detect a double click.
     */
    private long lastClickTime = 0L;
    private Path lastClickedPath = null;

    /**
     * File queued by a double click. The first consumePendingLoad call that finds it returns its
     * data and clears it, so only one of the three methods gets each request.
     */
    private SchematicEntry pendingLoadEntry = null;

    /**
     * Scans the folder immediately, so a new panel shows the current files and restores the
     * session's selection and scroll.
     */
    public AutoBuildLibraryPanel(Font textRenderer, int panelW, int pad) {
        this.textRenderer = textRenderer;
        this.panelW = panelW;
        this.pad = pad;
        reload();
    }

    /**
     * Rescans the disk from scratch. Entries from a previous scan are dropped, so any references
     * to them are stale afterwards.
     */
    public void reload() {
        rootFolders.clear();
        rootFiles.clear();
        visibleEntries.clear();

        Path dir = getSchematicsFolder();

        try {
            // Creating the folder first means a fresh install lists as empty instead of failing.
            // If this or the scan throws IOException, whatever was loaded up to that point is kept
            // and shown.
            Files.createDirectories(dir);
            this.loadFolder(dir, null);
        } catch (IOException ignored) {
        }

        this.rebuildVisibleEntries();

        // The selection is restored by path from session state, since the entry objects were just
        // recreated.
        if (AutoBuildLibrarySessionState.selectedPath != null) {
            selectedEntry = findSchematicByPath(AutoBuildLibrarySessionState.selectedPath);
        } else {
            selectedEntry = null;
        }

        // Clamping follows the restore because the tree may have shrunk since the offset was
        // saved; for example, a saved offset of 10 with 18 rows becomes 4.
        this.scrollOffset = AutoBuildLibrarySessionState.libraryScrollOffset;
        this.clampScroll();

        // A selected path that is no longer in the scanned tree is also cleared from session
        // state, so it is not restored later.
        if (selectedEntry != null) {
            boolean stillExists = this.treeContains(selectedEntry.path) || visibleFilesContain(selectedEntry.path);
            if (!stillExists) {
                selectedEntry = null;
                AutoBuildLibrarySessionState.selectedPath = null;
            }
        }
    }

    /**
     * Draws top to bottom, advancing ry after each block, and returns early with a help message
     * when no files were found.
     */
    public void render(GuiGraphics context, int rx, int ry, int mouseX, int mouseY) {
        context.drawString(
                textRenderer,
                Component.literal(this.trimToWidth("Schematic Library", this.panelW - this.pad * 2)),
                rx,
                ry,
                AutoBuildGuiTheme.title()
        );
        ry += HEADER_GAP;

        int totalSchematics = countSchematics();
        context.drawString(
                textRenderer,
                Component.literal(this.trimToWidth("Schematics in folder: " + totalSchematics, this.panelW - this.pad * 2)),
                rx,
                ry,
                AutoBuildGuiTheme.muted()
        );
        ry += SECTION_H;

        ry = this.section(context, rx, ry, "Available Files");

        if (visibleEntries.isEmpty()) {
            context.drawString(
                    textRenderer,
                    Component.literal(this.trimToWidth("No .schem or .litematic files found", this.panelW - this.pad * 2)),
                    rx,
                    ry,
                    COL_EMPTY
            );
            ry += SECTION_H;
            context.drawString(
                    textRenderer,
                    Component.literal(this.trimToWidth("Put files in the AutoBuild schematics folder", this.panelW - this.pad * 2)),
                    rx,
                    ry,
                    AutoBuildGuiTheme.muted()
            );
            return;
        }

        // At most MAX_VISIBLE rows are drawn from scrollOffset; for example, 20 rows with offset 6
        // draws indices 6 to 19.
        int start = this.scrollOffset;
        int end = Math.min(visibleEntries.size(), start + MAX_VISIBLE);

        for (int i = start; i < end; i++) {
            LibraryEntry entry = visibleEntries.get(i);
            int w = panelW - pad * 2;
            // Hover uses the same box as mouseClicked's hit test, so the highlighted row is the
            // one a click acts on.
            boolean hovered = mouseX >= rx && mouseX <= rx + w && mouseY >= ry && mouseY <= ry + LINE_H;
            // Only schematic rows can look selected, and they are matched by path rather than by
            // object identity.
            boolean selected = entry instanceof SchematicEntry se && (selectedEntry != null && selectedEntry.path.equals(se.path));

            ry = this.line(context, rx, ry, entry, hovered, selected);
        }

        ry += FOOTER_GAP;
        // 1-based range for the footer; for example, offset 6 with 20 rows gives " (7-20/20)". It
        // is appended only when the list overflows one page.
        String itemRange = " (" + (this.scrollOffset + 1) + "-" + end + "/" + visibleEntries.size() + ")";
        // Panels narrower than 360 px get the shorter help text.
        String scrollText = panelW < 360
                ? "Folders: open  |  Files: select"
                : "Click a folder to open it  |  Click a file to select it";

        if (visibleEntries.size() > MAX_VISIBLE) {
            scrollText = scrollText + itemRange;
        }

        context.drawString(
                textRenderer,
                Component.literal(this.trimToWidth(scrollText, panelW - pad * 2)),
                rx,
                ry,
                AutoBuildGuiTheme.muted()
        );
    }

    /**
     * Handles only left clicks (button 0) that land on a visible row, and returns true when a row
     * consumed the click.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button, int rx, int ry) {
        if (button != 0) {
            return false;
        }

        if (visibleEntries.isEmpty()) {
            return false;
        }

        // The first row's y sits below the title and HEADER_GAP, then the count line and the
        // section header, each SECTION_H tall, matching render.
        int startY = ry + HEADER_GAP + SECTION_H + SECTION_H;
        int w = panelW - pad * 2;

        int start = this.scrollOffset;
        int end = Math.min(visibleEntries.size(), start + MAX_VISIBLE);

        for (int i = start; i < end; i++) {
            LibraryEntry entry = visibleEntries.get(i);

            if (mouseX >= rx && mouseX <= rx + w && mouseY >= startY && mouseY <= startY + LINE_H) {
                if (entry instanceof FolderEntry folder) {
                    // Toggling a folder changes the row count, so the list is rebuilt and the
                    // scroll clamped before the new offset is saved.
                    folder.expanded = !folder.expanded;
                    AutoBuildLibrarySessionState.setFolderExpanded(folder.path, folder.expanded);
                    this.rebuildVisibleEntries();
                    this.clampScroll();
                    AutoBuildLibrarySessionState.libraryScrollOffset = this.scrollOffset;
                    return true;
                }

                if (entry instanceof SchematicEntry schematic) {
                    long now = System.currentTimeMillis();

                    // The first click on a file only selects it; a second click on the same file
                    // within DOUBLE_CLICK_MS queues it for loading. A third fast click also
                    // counts, because lastClickTime is updated on every click.
                    boolean doubleClick =
                            selectedEntry != null &&
                                    selectedEntry.path.equals(schematic.path) &&
                                    lastClickedPath != null &&
                                    lastClickedPath.equals(schematic.path) &&
                                    now - lastClickTime <= DOUBLE_CLICK_MS;

                    selectedEntry = schematic;
                    lastClickedPath = schematic.path;
                    lastClickTime = now;

                    // Keeps session state in step; selecting a different file there also resets
                    // the preview filters.
                    AutoBuildLibrarySessionState.setSelectedSchematic(schematic.path);

                    if (doubleClick) {
                        pendingLoadEntry = schematic;
                    }

                    return true;
                }
            }

            // Rows are LINE_H apart, so the hit box steps down in the same order render draws the
            // rows.
            startY += LINE_H;
        }

        return false;
    }

    /**
     * Moves one row per event whatever the size of amount, and a positive amount (wheel up)
     * scrolls toward the top. Returns false without scrolling when everything fits on one page.
     */
    public boolean mouseScrolled(double amount) {
        if (visibleEntries.size() <= MAX_VISIBLE) {
            return false;
        }

        if (amount > 0) {
            scrollOffset--;
        } else if (amount < 0) {
            scrollOffset++;
        }

        this.clampScroll();
        AutoBuildLibrarySessionState.libraryScrollOffset = this.scrollOffset;
        return true;
    }

    /**
     * The path is resolved from the game directory on each call and is not created here; reload
     * creates it.
     */
    public Path getSchematicsFolder() {
        return FabricLoader.getInstance()
                .getGameDir()
                .resolve("autobuild")
                .resolve("schematics");
    }

    public String getSelectedFileName() {
        return selectedEntry != null ? selectedEntry.fileName : null;
    }

    public Path getSelectedPath() {
        return selectedEntry != null ? selectedEntry.path : null;
    }

    public String getSelectedType() {
        return selectedEntry != null ? selectedEntry.type : null;
    }

    /**
     * Returns the path below the schematics folder with '/' separators, for example
     * "houses/barn.schem".
     */
    public String getSelectedRelativePath() {
        if (selectedEntry == null) {
            return null;
        }
        return toRelativePath(selectedEntry.path);
    }

    /**
     * Each consume method clears the pending entry, so calling two of them for one double click
     * makes the second return null.
     */
    public String consumePendingLoadFileName() {
        if (pendingLoadEntry == null) {
            return null;
        }

        String name = pendingLoadEntry.fileName;
        pendingLoadEntry = null;
        return name;
    }

    public Path consumePendingLoadPath() {
        if (pendingLoadEntry == null) {
            return null;
        }

        Path path = pendingLoadEntry.path;
        pendingLoadEntry = null;
        return path;
    }

    public String consumePendingLoadRelativePath() {
        if (pendingLoadEntry == null) {
            return null;
        }

        String rel = toRelativePath(pendingLoadEntry.path);
        pendingLoadEntry = null;
        return rel;
    }

    /**
     * relativize throws when the path cannot be made relative to the root; any failure falls back
     * to the bare file name.
     */
    private String toRelativePath(Path fullPath) {
        try {
            Path root = getSchematicsFolder();
            return root.relativize(fullPath).toString().replace('\\', '/');
        } catch (Throwable ignored) {
            return fullPath.getFileName().toString();
        }
    }

    private int section(GuiGraphics ctx, int x, int y, String title) {
        ctx.drawString(textRenderer, Component.literal(title), x, y, AutoBuildGuiTheme.highlight());
        return y + SECTION_H;
    }

    /**
     * Draws one row and returns the y of the next. The name is indented by depth and truncated to
     * fit, and a right-aligned muted hint is shown when there is room for it.
     */
    private int line(GuiGraphics ctx, int x, int y, LibraryEntry entry, boolean hovered, boolean selected) {
        int w = panelW - pad * 2;

        // The highlight box extends 2 px past the row width on each side, and selected takes
        // precedence over hovered.
        if (selected) {
            ctx.fill(x - 2, y - 1, x + w + 2, y + LINE_H - 1, COL_SELECT_BG);
        } else if (hovered) {
            ctx.fill(x - 2, y - 1, x + w + 2, y + LINE_H - 1, COL_HOVER_BG);
        }
        String hint = null;

        String prefix;
        if (entry instanceof FolderEntry folder) {
            prefix = folder.expanded ? "▾ " : "▸ ";
            if (hovered) {
                hint = folder.expanded ? "Click to close" : "Click to open";
            }
        } else {
            prefix = "  ";
            if (selected && hovered) {
                hint = "Double click to load";
            } else if (selected) {
                hint = "Selected";
            } else if (hovered) {
                hint = "Click to select";
            }
        }

        // Example: with w 200 and depth 1 the indent is 10; a hint 60 px wide plus the 8 px gap
        // leaves 122 px for the name.
        int indent = entry.depth * 10;
        int textX = x + indent;
        int hintW = hint != null ? textRenderer.width(hint) : 0;
        int gap = hint != null ? 8 : 0;
        int nameMaxW = w - indent - hintW - gap;

        // When the hint would leave less than 40 px for the name, the hint is dropped and the name
        // gets the full width after the indent.
        if (nameMaxW < 40) {
            nameMaxW = w - indent;
            hint = null;
        }

        int col;
        // Folders use the highlight colour unless hovered. Files are highlighted when selected,
        // white when hovered, and plain text otherwise.
        if (entry.isFolder()) {
            col = hovered ? COL_LINE_HOVER : AutoBuildGuiTheme.highlight();
        } else {
            col = selected ? AutoBuildGuiTheme.highlight() : hovered ? COL_LINE_HOVER : AutoBuildGuiTheme.text();
        }

        String display = this.trimToWidth(prefix + entry.fileName, nameMaxW);

        ctx.drawString(textRenderer, Component.literal(display), textX, y, col);

        if (hint != null) {
            // The hint is right-aligned to the row's right edge.
            int hintX = x + w - textRenderer.width(hint);
            ctx.drawString(textRenderer, Component.literal(hint), hintX, y, AutoBuildGuiTheme.muted());
        }

        return y + LINE_H;
    }

    /**
     * Keeps scrollOffset within 0 to size minus MAX_VISIBLE; with 14 or fewer rows, the only valid
     * value is 0.
     */
    private void clampScroll() {
        int max = Math.max(0, visibleEntries.size() - MAX_VISIBLE);
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
        if (scrollOffset > max) {
            scrollOffset = max;
        }
    }

    /**
     * Returns the text unchanged if it fits. Otherwise it keeps the longest prefix, grown one
     * character at a time, whose width plus "..." still fits, and appends the dots. A maxWidth of
     * zero or less gives an empty string.
     */
    private String trimToWidth(String text, int maxWidth) {
        if (maxWidth <= 0) {
            return "";
        }
        if (textRenderer.width(text) <= maxWidth) {
            return text;
        }

        final String dots = "...";
        final int dotsW = textRenderer.width(dots);

        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String next = out.toString() + c;
            if (textRenderer.width(next) + dotsW > maxWidth) {
                break;
            }
            out.append(c);
        }

        return out + dots;
    }

    /**
     * Reads one directory level sorted by name ignoring case, and adds its subfolders before its
     * files, either to parent or to the roots when parent is null. Only regular files ending in
     * .schem or .litematic (in any case) are kept; other entries are skipped.
     */
    private void loadFolder(Path dir, FolderEntry parent) throws IOException {
        List<Path> folders = new ArrayList<>();
        List<Path> files = new ArrayList<>();

        try (Stream<Path> stream = Files.list(dir)) {
            stream
                    .sorted(Comparator.comparing(
                            p -> p.getFileName().toString().toLowerCase(Locale.ROOT)
                    ))
                    .forEach(path -> {
                        if (Files.isDirectory(path)) {
                            folders.add(path);
                        } else if (Files.isRegularFile(path)) {
                            String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
                            if (name.endsWith(".schem") || name.endsWith(".litematic")) {
                                files.add(path);
                            }
                        }
                    });
        }

        for (Path folderPath : folders) {
            FolderEntry folder = new FolderEntry(folderPath, parent);
            // The open state comes from session state, keyed by the folder's normalized absolute
            // path.
            folder.expanded = AutoBuildLibrarySessionState.isFolderExpanded(folderPath);

            if (parent == null) {
                rootFolders.add(folder);
            } else {
                parent.children.add(folder);
            }

            // Depth-first: a folder's whole subtree is built before its next sibling. An unreadable
            // folder stays empty, so its siblings and the root files still load.
            try {
                loadFolder(folderPath, folder);
            } catch (IOException | UncheckedIOException ignored) {
            }
        }

        for (Path filePath : files) {
            SchematicEntry schematic = new SchematicEntry(filePath, parent);

            if (parent == null) {
                rootFiles.add(schematic);
            } else {
                parent.children.add(schematic);
            }
        }
    }

    /**
     * Searches the root files first, then each root folder's subtree depth-first, and returns null
     * when the path is not in the tree.
     */
    private SchematicEntry findSchematicByPath(Path path) {
        for (SchematicEntry entry : rootFiles) {
            if (entry.path.equals(path)) {
                return entry;
            }
        }

        for (FolderEntry folder : rootFolders) {
            SchematicEntry found = findInFolder(folder, path);
            if (found != null) {
                return found;
            }
        }

        return null;
    }

    private SchematicEntry findInFolder(FolderEntry folder, Path path) {
        for (LibraryEntry child : folder.children) {
            if (child instanceof SchematicEntry se && se.path.equals(path)) {
                return se;
            }

            if (child instanceof FolderEntry sub) {
                SchematicEntry found = findInFolder(sub, path);
                if (found != null) {
                    return found;
                }
            }
        }

        return null;
    }

    /**
     * The order matches the scan: root folders with their open subtrees, then root files. Contents
     * of collapsed folders are skipped entirely.
     */
    private void rebuildVisibleEntries() {
        visibleEntries.clear();

        for (FolderEntry folder : rootFolders) {
            addVisible(folder);
        }

        for (SchematicEntry file : rootFiles) {
            visibleEntries.add(file);
        }
    }

    /**
     * Adds the entry, then recurses into its children only if it is an open folder, so a closed
     * folder inside an open one hides its whole subtree.
     */
    private void addVisible(LibraryEntry entry) {
        visibleEntries.add(entry);

        if (entry instanceof FolderEntry folder && folder.expanded) {
            for (LibraryEntry child : folder.children) {
                addVisible(child);
            }
        }
    }

    /**
     * Counts every schematic in the tree, including those inside collapsed folders, so the total
     * does not change when folders are toggled.
     */
    private int countSchematics() {
        int count = rootFiles.size();
        for (FolderEntry folder : rootFolders) {
            count += countSchematics(folder);
        }
        return count;
    }

    private int countSchematics(FolderEntry folder) {
        int count = 0;
        for (LibraryEntry child : folder.children) {
            if (child instanceof SchematicEntry) {
                count++;
            } else if (child instanceof FolderEntry sub) {
                count += countSchematics(sub);
            }
        }
        return count;
    }

    /**
     * Runs the same search as findSchematicByPath but returns a boolean.
     */
    private boolean treeContains(Path path) {
        for (SchematicEntry entry : rootFiles) {
            if (entry.path.equals(path)) {
                return true;
            }
        }

        for (FolderEntry folder : rootFolders) {
            if (folderContains(folder, path)) {
                return true;
            }
        }

        return false;
    }

    private boolean visibleFilesContain(Path path) {
        for (LibraryEntry entry : visibleEntries) {
            if (entry instanceof SchematicEntry se && se.path.equals(path)) {
                return true;
            }
        }

        return false;
    }

    private boolean folderContains(FolderEntry folder, Path path) {
        for (LibraryEntry child : folder.children) {
            if (child instanceof SchematicEntry se && se.path.equals(path)) {
                return true;
            }
            if (child instanceof FolderEntry sub && folderContains(sub, path)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Common row data. depth is the parent's depth plus one, so root entries are 0 and the indent
     * grows 10 px per level.
     */
    private static abstract class LibraryEntry {
        final Path path;
        final String fileName;
        final FolderEntry parent;
        final int depth;

        LibraryEntry(Path path, FolderEntry parent) {
            this.path = path;
            this.fileName = path.getFileName().toString();
            this.parent = parent;
            this.depth = parent == null ? 0 : parent.depth + 1;
        }

        abstract boolean isFolder();
    }

    private static final class FolderEntry extends LibraryEntry {
        final List<LibraryEntry> children = new ArrayList<>();
        boolean expanded = false;

        FolderEntry(Path path, FolderEntry parent) {
            super(path, parent);
        }

        @Override
        boolean isFolder() {
            return true;
        }
    }

    /**
     * type is a display label derived from the extension, ignoring case.
     */
    private static final class SchematicEntry extends LibraryEntry {
        final String type;

        SchematicEntry(Path path, FolderEntry parent) {
            super(path, parent);

            String lower = fileName.toLowerCase(Locale.ROOT);
            if (lower.endsWith(".schem")) {
                type = "Sponge Schematic";
            } else if (lower.endsWith(".litematic")) {
                type = "Litematic";
            } else {
                type = "Unknown";
            }
        }

        @Override
        boolean isFolder() {
            return false;
        }
    }
}
