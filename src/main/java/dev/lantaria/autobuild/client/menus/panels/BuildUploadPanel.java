/*
 * Builds and drives a client-side panel that collects a build's name, description, category and
 * optional screenshot, then submits the build to a community upload service. Widgets are recreated
 * by build() each time the rebuild callback runs, so their text lives in draft strings that
 * captureDrafts() copies back before any state change. An upload first prepares and validates the
 * source, either the current selection or the Library file, asynchronously, then re-enters
 * action() to send it. Background results are handed back through Minecraft.execute so panel
 * fields are only changed on the client thread. A status line shown by render() reports each step
 * and turns red when it begins with "Failed".
 */
package dev.lantaria.autobuild.client.menus.panels;

import dev.lantaria.autobuild.client.menus.AutoBuildButton;
import dev.lantaria.autobuild.client.menus.AutoBuildGuiTheme;
import dev.lantaria.autobuild.client.menus.panels.library.AutoBuildLibrarySessionState;
import dev.lantaria.autobuild.client.web.AutoBuildWebLink;
import dev.lantaria.autobuild.client.web.BuildUploadService;
import dev.lantaria.autobuild.client.web.CommunityUploadApi;
import dev.lantaria.autobuild.client.web.SchematicValidator;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;

import net.fabricmc.loader.api.FabricLoader;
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
import net.minecraft.network.chat.Component;

public final class BuildUploadPanel {

    /**
     * Lets the owning screen register each widget; the bounds require every child to be clickable,
     * drawable and narratable.
     */
    public interface ChildAdder {
        <T extends GuiEventListener & Renderable & NarratableEntry> T add(T child);
    }

    /**
     * List order is the order the category button cycles through, and the empty search returns
     * this list itself; "Other" is the default category.
     */
    private static final List<String> CATEGORIES = List.of(
            "Starter Bases",
            "Houses",
            "Mansions",
            "Medieval Builds",
            "Fantasy Builds",
            "Modern Builds",
            "Castles",
            "Towers",
            "Villages",
            "Farms",
            "Redstone",
            "Storage Systems",
            "Decorations",
            "Trees and Nature",
            "Terrain",
            "Bridges and Roads",
            "Nether Builds",
            "End Builds",
            "Pixel Art",
            "Other"
    );

    private final Font font;
    /**
     * Usable width inside the padding, e.g. panelW 200 with pad 8 gives 184.
     */
    private final int fullW;
    private final Runnable rebuild;

    private EditBox name;
    private EditBox description;
    private EditBox categorySearch;
    private Button categoryButton;
    /**
     * True uploads the Pos1/Pos2 selection; false uploads the file chosen in the Library.
     */
    private boolean fromSelection = true;
    /**
     * While set, build() labels the upload button "Uploading..." and disables it.
     */
    private boolean busy;
    private String nameDraft = "";
    private String descriptionDraft = "";
    private String categoryDraft = "Other";
    private String categorySearchDraft = "";
    private String status = "Complete the build details, then upload.";
    /**
     * Result of the last preparation; cleared whenever the source changes, so the next upload
     * prepares again.
     */
    private BuildUploadService.Prepared prepared;
    private Path screenshotPath;
    /**
     * Bounds of the category button, kept so mouseClicked() can detect a right-click on it.
     */
    private int categoryX;
    private int categoryY;
    private int categoryW;
    private int categoryH;
    /**
     * Set only while resetAfterSuccessfulUpload() clears the search box, so the responder does not
     * overwrite the category or status.
     */
    private boolean suppressCategorySearch;

    public BuildUploadPanel(Font font, int panelW, int pad, Runnable rebuild) {
        this.font = font;
        this.fullW = panelW - pad * 2;
        this.rebuild = rebuild;
    }

    /**
     * A default name comes from the file name only when none was typed: "my_castle.litematic"
     * gives "my castle", while ".hidden" has its dot at 0 and keeps the whole name.
     */
    public void useSelectedFile() {
        captureDrafts();
        fromSelection = false;
        prepared = null;
        Path selected = selectedPath();
        if (selected != null && nameDraft.isBlank()) {
            String fileName = selected.getFileName().toString();
            int dot = fileName.lastIndexOf('.');
            nameDraft = dot > 0 ? fileName.substring(0, dot).replace('_', ' ') : fileName.replace('_', ' ');
        }
        status = selected == null
                ? "Failed: Select a .schem or .litematic in Builds first."
                : "Selected " + selected.getFileName() + ". Enter the details and upload.";
    }

    /**
     * Each field is null until build() has run once, so drafts keep their earlier values in that
     * case.
     */
    public void captureDrafts() {
        if (name != null) nameDraft = name.getValue();
        if (description != null) descriptionDraft = description.getValue();
        if (categorySearch != null) categorySearchDraft = categorySearch.getValue();
    }

    /**
     * With fullW 184 and gap 6 the two source buttons are (184 - 6) / 2 = 89 pixels wide each.
     */
    public void build(int x, int y, ChildAdder add) {
        int h = 20;
        int gap = 6;
        int half = (fullW - gap) / 2;
        Button selection = AutoBuildButton.create(Component.literal("From Selection"),
                b -> switchSource(true),
                fromSelection ? AutoBuildButton.Style.PRIMARY : AutoBuildButton.Style.SECONDARY,
                x, y, half, h);
        Button existing = AutoBuildButton.create(Component.literal("Selected File"),
                b -> switchSource(false),
                !fromSelection ? AutoBuildButton.Style.PRIMARY : AutoBuildButton.Style.SECONDARY,
                x + half + gap, y, half, h);
        add.add(selection);
        add.add(existing);
        y += h + 10;
        // Fields are refilled from the drafts because this method creates new widgets on every
        // rebuild.
        name = field(add, x, y, "Build name", nameDraft, 80);
        y += h + gap;
        description = field(add, x, y, "Short description", descriptionDraft, 1000);
        y += h + gap;
        categorySearch = field(add, x, y, "Search category...", categorySearchDraft, 40);
        y += h + gap;
        categoryButton = AutoBuildButton.create(Component.literal("Category: " + categoryDraft),
                b -> nextCategory(),
                AutoBuildButton.Style.SECONDARY,
                x, y, fullW, h);
        categoryButton.setTooltip(Tooltip.create(Component.literal("Click to choose the build category.")
                .withStyle(ChatFormatting.GRAY)));
        add.add(categoryButton);
        y += h + gap;
        categoryX = x;
        // y has already moved past the category button, so stepping back by h + gap recovers the
        // button's own top edge.
        categoryY = y - h - gap;
        categoryW = fullW;
        categoryH = h;
        // Registered after the initial value is set, so filling in the saved search text does not
        // pick a category again.
        categorySearch.setResponder(this::onCategorySearchChanged);
        Button screenshot = AutoBuildButton.create(
                Component.literal(screenshotPath == null ? "Select Screenshot (optional)"
                        : "Screenshot: " + screenshotPath.getFileName()),
                b -> chooseScreenshot(),
                AutoBuildButton.Style.SECONDARY,
                x, y, fullW, h);
        screenshot.setTooltip(Tooltip.create(Component.literal(
                        "Open your Minecraft screenshots folder and choose an image.")
                .withStyle(ChatFormatting.GRAY)));
        add.add(screenshot);
        y += h + 10;
        Button upload = AutoBuildButton.create(Component.literal(busy ? "Uploading..." : "Upload to AutoBuild"), b -> action(),
                AutoBuildButton.Style.PRIMARY, x, y, fullW, h);
        upload.active = !busy;
        add.add(upload);
    }

    public void render(GuiGraphics ctx, int x, int y) {
        ctx.drawString(font, Component.literal("Community Upload"), x, y, AutoBuildGuiTheme.title());
        ctx.fill(x, y + 14, x + fullW, y + 15, AutoBuildGuiTheme.BORDER_SOFT);
        // Info text starts at a fixed 220 pixels below the title, under the widget column.
        int infoY = y + 220;
        String source = fromSelection ? "Source: current Pos1 / Pos2" : "File: " + selectedFileName();
        drawClipped(ctx, source, x, infoY, AutoBuildGuiTheme.muted());
        if (prepared != null) {
            SchematicValidator.Result validation = prepared.validation();
            drawClipped(ctx, "Selection: " + validation.sizeX() + " x " + validation.sizeY() + " x " + validation.sizeZ()
                    + " | " + validation.blockCount() + " blocks", x, infoY + 12, AutoBuildGuiTheme.text());
            drawClipped(ctx, validation.vanilla() ? "Vanilla Compatible"
                            : "Modded blocks detected: " + String.join(", ", validation.moddedBlocks()),
                    x, infoY + 24, validation.vanilla() ? 0xFF70E6B3 : 0xFFFF7070);
        }
        // Status wraps to at most three lines; only messages starting with "Failed" use the red
        // colour.
        drawWrapped(ctx, status, x, infoY + 40, status.startsWith("Failed")
                ? 0xFFFF7070 : AutoBuildGuiTheme.muted(), 3);
    }

    private EditBox field(ChildAdder add, int x, int y, String hint, String value, int max) {
        EditBox field = new EditBox(font, x, y, fullW, 20, Component.literal(hint));
        field.setHint(Component.literal(hint).withStyle(ChatFormatting.DARK_GRAY));
        field.setMaxLength(max);
        field.setValue(value);
        add.add(field);
        return field;
    }

    /**
     * Changing the source drops the prepared data, since it belongs to the other source.
     */
    private void switchSource(boolean selection) {
        captureDrafts();
        fromSelection = selection;
        prepared = null;
        status = "Complete the build details, then upload.";
        rebuild.run();
    }

    private Path selectedPath() {
        return AutoBuildLibrarySessionState.selectedPath;
    }

    private String selectedFileName() {
        Path path = selectedPath();
        return path == null ? "No Library file selected" : path.getFileName().toString();
    }

    /**
     * Checks run in a fixed order: link state, name of at least three trimmed characters,
     * non-empty description, then preparation. With no prepared data the method hands off to
     * prepareAndUpload(), whose success callback calls back here; on that second pass the checks
     * run again and the upload proceeds.
     */
    private void action() {
        captureDrafts();
        if (!AutoBuildWebLink.isLinked()) {
            status = "Failed: Link your AutoBuild account first.";
            rebuild.run();
            return;
        }
        if (nameDraft.trim().length() < 3) {
            status = "Failed: Enter a build name (at least 3 characters).";
            rebuild.run();
            return;
        }
        if (descriptionDraft.trim().isEmpty()) {
            status = "Failed: Add a short description.";
            rebuild.run();
            return;
        }
        if (prepared == null) {
            prepareAndUpload();
            return;
        }
        if (!prepared.validation().vanilla()) {
            status = "Failed: Public uploads currently support vanilla blocks only.";
            rebuild.run();
            return;
        }
        // Busy is set and the panel rebuilt before metadata is built, so the button is disabled
        // while the screenshot is read.
        busy = true;
        status = "Uploading securely...";
        rebuild.run();
        final CommunityUploadApi.Metadata metadata;
        // readScreenshot() can throw for a missing or oversized file; that failure clears busy and
        // ends the attempt before any network call.
        try {
            metadata = new CommunityUploadApi.Metadata(nameDraft.trim(),
                    descriptionDraft.trim(), categoryDraft.trim(),
                    screenshotPath == null ? "" : screenshotPath.getFileName().toString(),
                    readScreenshot());
        } catch (Exception error) {
            busy = false;
            status = "Failed: " + message(error);
            rebuild.run();
            return;
        }

        CommunityUploadApi.upload(prepared.fileName(), prepared.bytes(), metadata)
                .whenComplete((result, error) -> Minecraft.getInstance().execute(() -> {
                    busy = false;
                    if (error != null) {
                        status = "Failed: " + message(error);
                    } else {
                        status = "Build submitted successfully. Status: Pending Review.";
                        // Only a successful upload clears the form; on failure the drafts and
                        // prepared data stay so the user can retry.
                        resetAfterSuccessfulUpload();
                    }
                    rebuild.run();
                }));
    }

    /**
     * Only reached from action() when nothing is prepared. Each branch ends in the same callback,
     * which sets prepared (null on error) and, for a vanilla-only result, calls action() again to
     * start the upload.
     */
    private void prepareAndUpload() {
        busy = true;
        status = fromSelection ? "Preparing selection..." : "Checking selected schematic...";
        rebuild.run();
        var callback = (BiConsumer<BuildUploadService.Prepared, Throwable>) (next, error) ->
                Minecraft.getInstance().execute(() -> {
                    busy = false;
                    prepared = next;
                    if (error != null) {
                        status = "Failed: " + message(error);
                    } else if (next.validation().vanilla()) {
                        status = "Build checked. Starting upload...";
                        rebuild.run();
                        // Returns early so the rebuild at the end is not run twice for this path.
                        action();
                        return;
                    } else {
                        status = "Failed: Modded blocks detected; public uploads are vanilla-only.";
                    }
                    rebuild.run();
                });
        if (fromSelection) {
            BuildUploadService.prepareSelection(callback);
        } else if (selectedPath() == null) {
            // A missing Library file is reported through the callback itself so it shows the same
            // "Failed" status as other errors.
            callback.accept(null, new IllegalStateException("Select a .schem or .litematic in Builds first."));
        } else {
            BuildUploadService.prepareFile(selectedPath(), callback);
        }
    }

    private void nextCategory() {
        captureDrafts();
        List<String> choices = filteredCategories();
        if (choices.isEmpty()) {
            status = "Failed: No category matches '" + categorySearchDraft.trim() + "'.";
            rebuild.run();
            return;
        }
        // If the current category is not in the filtered list, indexOf gives -1 and (-1 + 1) %
        // size selects the first match. With all 20 categories, "Other" at index 19 wraps to
        // "Starter Bases".
        int index = choices.indexOf(categoryDraft);
        categoryDraft = choices.get((index + 1) % choices.size());
        rebuild.run();
    }

    /**
     * The draft is updated even while suppressed, so it stays in step with the box. The first
     * match is chosen on each keystroke and the button label is changed in place without a
     * rebuild, which leaves the text box and its focus as they are.
     */
    private void onCategorySearchChanged(String text) {
        categorySearchDraft = text == null ? "" : text;
        if (suppressCategorySearch) return;
        List<String> choices = filteredCategories();
        if (choices.isEmpty()) {
            // No "Failed" prefix here, so this message is drawn in the muted colour rather than
            // red.
            status = "No category matches '" + categorySearchDraft.trim() + "'.";
            return;
        }
        categoryDraft = choices.get(0);
        status = choices.size() == 1
                ? "Category selected: " + categoryDraft
                : choices.size() + " matching categories. Left/right-click to browse.";
        if (categoryButton != null) {
            categoryButton.setMessage(Component.literal("Category: " + categoryDraft));
        }
    }

    // Right-click on the category button steps backwards through the matching categories.
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only button 1, the right button, inside the saved category bounds is handled; anything
        // else returns false so other handlers can take the click.
        if (button != 1 || mouseX < categoryX || mouseX >= categoryX + categoryW
                || mouseY < categoryY || mouseY >= categoryY + categoryH) {
            return false;
        }
        captureDrafts();
        List<String> choices = filteredCategories();
        if (choices.isEmpty()) {
            status = "Failed: No category matches '" + categorySearchDraft.trim() + "'.";
            rebuild.run();
            return true;
        }
        int index = choices.indexOf(categoryDraft);
        // A current category outside the filter is treated as index 0, so stepping back lands on
        // the last match.
        if (index < 0) index = 0;
        // Adding the size before the modulo keeps the index non-negative: index 0 of 5 matches
        // gives (0 - 1 + 5) % 5 = 4.
        categoryDraft = choices.get((index - 1 + choices.size()) % choices.size());
        rebuild.run();
        return true;
    }

    /**
     * Matching is a case-insensitive substring test: "tow" gives only "Towers", while "builds"
     * gives five categories.
     */
    private List<String> filteredCategories() {
        String query = categorySearchDraft == null ? ""
                : categorySearchDraft.trim().toLowerCase(Locale.ROOT);
        if (query.isEmpty()) return CATEGORIES;
        return CATEGORIES.stream()
                .filter(category -> category.toLowerCase(Locale.ROOT).contains(query))
                .toList();
    }

    /**
     * The picker runs on a virtual thread because waiting for the external process would block the
     * client thread.
     */
    private void chooseScreenshot() {
        captureDrafts();
        Thread.ofVirtual().start(() -> {
            try {
                Path folder = FabricLoader.getInstance().getGameDir()
                        .resolve("screenshots").toAbsolutePath().normalize();
                Files.createDirectories(folder);
                // In a PowerShell single-quoted string '' stands for one apostrophe, so a folder
                // name containing an apostrophe does not end the literal early.
                String safeFolder = folder.toString().replace("'", "''");
                String script = "Add-Type -AssemblyName System.Windows.Forms; "
                        + "$d=New-Object System.Windows.Forms.OpenFileDialog; "
                        + "$d.Title='Select AutoBuild screenshot'; "
                        + "$d.InitialDirectory='" + safeFolder + "'; "
                        + "$d.Filter='Images (*.png;*.jpg;*.jpeg;*.webp)|*.png;*.jpg;*.jpeg;*.webp'; "
                        + "$d.Multiselect=$false; "
                        + "if($d.ShowDialog() -eq [System.Windows.Forms.DialogResult]::OK){[Console]::Write($d.FileName)}";
                // -STA is passed because Windows Forms dialogs need a single-threaded apartment,
                // and errors are merged into output so they can serve as the failure message.
                Process process = new ProcessBuilder("powershell.exe", "-NoProfile",
                        "-STA", "-Command", script).redirectErrorStream(true).start();
                String output = new String(process.getInputStream().readAllBytes(),
                        StandardCharsets.UTF_8).trim();
                // The whole output is read before waitFor, so the process cannot stall on a full
                // output buffer.
                int exit = process.waitFor();
                if (exit != 0) throw new IllegalStateException(
                        output.isBlank() ? "Windows file picker failed." : output);
                // Blank output with exit code 0 means the dialog was cancelled, and the current
                // screenshot is kept.
                if (!output.isBlank()) {
                    Path selected = Path.of(output).toAbsolutePath().normalize();
                    if (!Files.isRegularFile(selected)) {
                        throw new IllegalStateException("Selected screenshot was not found.");
                    }
                    Minecraft.getInstance().execute(() -> {
                        screenshotPath = selected;
                        status = "Selected screenshot: " + selected.getFileName();
                        rebuild.run();
                    });
                }
            } catch (Throwable error) {
                Minecraft.getInstance().execute(() -> {
                    status = "Failed: Could not open screenshot picker (" + message(error) + ")";
                    rebuild.run();
                });
            }
        });
    }

    private byte[] readScreenshot() {
        // No screenshot yields an empty array, paired in action() with an empty file name.
        if (screenshotPath == null) return new byte[0];
        try {
            // The limit is 5 * 1024 * 1024 = 5,242,880 bytes, checked before the file is read into
            // memory.
            if (Files.size(screenshotPath) > 5L * 1024 * 1024) {
                throw new IllegalStateException("Screenshot exceeds 5 MB.");
            }
            return Files.readAllBytes(screenshotPath);
        } catch (Exception error) {
            // Any I/O error is rethrown unchecked with its message kept for the status line.
            throw new IllegalStateException(error.getMessage(), error);
        }
    }

    private void resetAfterSuccessfulUpload() {
        prepared = null;
        nameDraft = "";
        descriptionDraft = "";
        categoryDraft = "Other";
        categorySearchDraft = "";
        screenshotPath = null;
        if (name != null) name.setValue("");
        if (description != null) description.setValue("");
        if (categorySearch != null) {
            suppressCategorySearch = true;
            categorySearch.setValue("");
            suppressCategorySearch = false;
        }
        if (categoryButton != null) {
            categoryButton.setMessage(Component.literal("Category: Other"));
        }
    }

    /**
     * Each pass drops four characters and adds "...", a net loss of one, so "abcdefgh" becomes
     * "abcd..."; it stops once the text fits or is four characters or fewer.
     */
    private void drawClipped(GuiGraphics ctx, String text, int x, int y, int color) {
        String value = text == null ? "" : text;
        while (value.length() > 4 && font.width(value) > fullW) {
            value = value.substring(0, value.length() - 4) + "...";
        }
        ctx.drawString(font, Component.literal(value), x, y, color);
    }

    private void drawWrapped(GuiGraphics ctx, String text, int x, int y, int color, int maxLines) {
        List<String> lines = wrapText(text == null ? "" : text, fullW);
        int count = Math.min(maxLines, lines.size());
        for (int i = 0; i < count; i++) {
            ctx.drawString(font, Component.literal(lines.get(i)),
                    x, y + i * (font.lineHeight + 2), color);
        }
    }

    /**
     * Greedy word wrap: a word starts a new line only when the line already has text, so a single
     * word wider than maxWidth still gets a line of its own. Blank input gives one empty line, so
     * callers always receive at least one entry.
     */
    private List<String> wrapText(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.trim().split("\\s+")) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && font.width(candidate) > maxWidth) {
                lines.add(line.toString());
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(candidate);
            }
        }
        if (!line.isEmpty()) lines.add(line.toString());
        if (lines.isEmpty()) lines.add("");
        return lines;
    }

    /**
     * Walks to the innermost cause, which holds the useful message for wrapped async and I/O
     * errors, and falls back to its class name when that message is null.
     */
    private static String message(Throwable error) {
        Throwable cause = error;
        while (cause.getCause() != null) cause = cause.getCause();
        return cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
    }
}
