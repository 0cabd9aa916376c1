/*
 * Builds the export side panel of the client menu and keeps its six coordinate text boxes and the
 * shared SelectionManager selection in step in both directions. build lays widgets out top to
 * bottom from rx/topY and restores their text from draft strings that captureDrafts saved before a
 * rebuild, then fills any blank coordinate boxes from the current selection. Typing in a
 * coordinate box fires a responder that saves drafts and writes each fully parsed point into
 * SelectionManager, while the Set Here buttons go the other way by storing the player's block
 * position and overwriting the boxes. A syncing flag stops those overwrites from feeding back
 * through the responders. Export reapplies the boxes and sends a payload to the server only when
 * both points exist.
 */
package dev.lantaria.autobuild.client.menus.panels;

import dev.lantaria.autobuild.client.export.SelectionManager;
import dev.lantaria.autobuild.client.menus.AutoBuildButton;
import dev.lantaria.autobuild.net.payload.export.ExportSelectionPayload;
import dev.lantaria.autobuild.util.AutoBuildPaths;

import java.util.Objects;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * Export panel: name field, P1/P2 coordinate fields, Set-from-player buttons,
 * Export, Upload and Clear buttons. Coordinate fields write their parsed values
 * into {@link SelectionManager} through responders.
 *
 * <p>Layout (coordinates relative to rx/topY):
 * <pre>
 *  Name         [EditBox]
 *  P1 X:[…] Y:[…] Z:[…]
 *  P2 X:[…] Y:[…] Z:[…]
 *  [Set Pos1 Here ] [Set Pos2 Here ]
 *  [Export]
 *  [Upload Build]
 *  [Clear]
 * </pre>
 */
public final class AutoBuildExportPanel {

  // ── Layout constants ───────────────────────────────────────────────────────────
  private static final int BTN_H      = 20;
  /**
   * GAP separates the name row, the P2 row and the Set Here row from what follows; GAP_SMALL
   * separates only the P1 and P2 rows.
   */
  private static final int GAP        = 10;
  private static final int GAP_SMALL  = 6;
  /**
   * COL_GAP is the horizontal space between the three coordinate columns; BTN_GAP is both the
   * space between the two Set Here buttons and the vertical step between Export, Upload and Clear.
   */
  private static final int COL_GAP    = 4;
  private static final int BTN_GAP    = 6;

  // ── Injected dependencies ──────────────────────────────────────────────────────
  private final Font     textRenderer;
  private final int      rightW;
  private final int      pad;
  private final Runnable requestRebuild;
  private final Runnable backToCommands;
  private final CommandRunner runCmd;
  private final Runnable openUpload;

  // ── Widgets ───────────────────────────────────────────────────────────────────
  private EditBox nameField;
  /**
   * These stay null until build first runs; the sync and clear methods test p1x for null to tell
   * whether the boxes exist yet.
   */
  private EditBox p1x, p1y, p1z;
  private EditBox p2x, p2y, p2z;
  /** Bounds of the Set Pos1/Set Pos2 buttons, set when the panel is built. */
  private ButtonBounds pos1ButtonBounds;
  /**
   * Reset to null at the start of each build and set again once the buttons are placed, so the
   * getters return null before the first build.
   */
  private ButtonBounds pos2ButtonBounds;

  /** Bounds of a Set Pos1/Set Pos2 button. */
  public record ButtonBounds(int x, int y, int w, int h) {
    /**
     * Half-open test: with x=10 and w=20, mouseX 10 through 29 is inside and 30 is not, so
     * side-by-side buttons never both claim one pixel.
     */
    public boolean contains(int mouseX, int mouseY) {
      return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }
  }

  // ── Interfaces ────────────────────────────────────────────────────────────────
  public interface ChildAdder {
    <T extends GuiEventListener & Renderable & NarratableEntry> T add(T child);
  }

  public interface CommandRunner { void run(String cmd); }

  // ── State for syncing ─────────────────────────────────────────────────────────
  private boolean syncingSelectionFields = false;

  // ── Draft values kept across rebuilds ────────────────────────────────────────
  private String draftName  = "export";
  /**
   * A null draft means nothing has been captured yet, and field() then leaves that box empty so
   * its hint shows; draftName starts as "export".
   */
  private String draftP1x, draftP1y, draftP1z;
  private String draftP2x, draftP2y, draftP2z;

  // ── Constructor ───────────────────────────────────────────────────────────────
  public AutoBuildExportPanel(
      Font textRenderer, int rightW, int pad,
      Runnable requestRebuild, Runnable backToCommands,
      CommandRunner runCmd,
      Runnable openUpload) {

    this.textRenderer    = Objects.requireNonNull(textRenderer);
    this.rightW          = rightW;
    this.pad             = pad;
    this.requestRebuild  = requestRebuild;
    this.backToCommands  = backToCommands;
    this.runCmd          = runCmd;
    this.openUpload      = openUpload;
  }

  // ── State persistence ─────────────────────────────────────────────────────────

  /** Copy current field values into draft fields. Call before screen rebuild. */
  public void captureDrafts() {
    // Null checks let this run before the first build, leaving the drafts at their starting
    // values.
    if (nameField != null) draftName = nameField.getValue();
    if (p1x != null) draftP1x = p1x.getValue();
    if (p1y != null) draftP1y = p1y.getValue();
    if (p1z != null) draftP1z = p1z.getValue();
    if (p2x != null) draftP2x = p2x.getValue();
    if (p2y != null) draftP2y = p2y.getValue();
    if (p2z != null) draftP2z = p2z.getValue();
  }

  // ── Rendering / layout ────────────────────────────────────────────────────────

  public void build(int rx, int topY, ChildAdder add) {
    int y = topY;
    pos1ButtonBounds = null;
    pos2ButtonBounds = null;
    // Worked example: rightW=200 and pad=10 give fullW=180, and colW=(180-8)/3=57, so the three
    // columns plus two gaps take 179 pixels and integer division drops the remainder.
    int fullW = rightW - pad * 2;
    int colW  = (fullW - COL_GAP * 2) / 3;

    // Name field
    nameField = new EditBox(textRenderer, rx, y, fullW, BTN_H, Component.empty());
    nameField.setHint(Component.literal("File name (no spaces)").withStyle(ChatFormatting.DARK_GRAY));
    // A null draft name falls back to the same default as the field's starting value.
    nameField.setValue(draftName == null ? "export" : draftName);
    add.add(nameField);
    y += BTN_H + GAP;

    // P1 coordinates
    p1x = field(add, rx, y, colW, "P1 X", draftP1x);
    p1y = field(add, rx + colW + COL_GAP, y, colW, "P1 Y", draftP1y);
    p1z = field(add, rx + (colW + COL_GAP) * 2, y, colW, "P1 Z", draftP1z);
    y += BTN_H + GAP_SMALL;

    // P2 coordinates
    p2x = field(add, rx, y, colW, "P2 X", draftP2x);
    p2y = field(add, rx + colW + COL_GAP, y, colW, "P2 Y", draftP2y);
    p2z = field(add, rx + (colW + COL_GAP) * 2, y, colW, "P2 Z", draftP2z);

    // Responders are attached only after all six boxes hold their draft text, so filling them in
    // field() does not push values into SelectionManager.
    bindSelectionFieldListeners();
    y += BTN_H + GAP;

    // Set from player buttons
    int halfW = (fullW - BTN_GAP) / 2;
    Button set1 = AutoBuildButton.create(
        Component.literal("Set Pos1 Here"),
        b -> setPosFromPlayer(true),
        AutoBuildButton.Style.SECONDARY, rx, y, halfW, BTN_H);
    set1.setTooltip(Tooltip.create(Component.literal("Use your current block position as Pos1.").withStyle(ChatFormatting.GRAY)));
    add.add(set1);
    // Recorded with the same geometry as the button so callers can hit-test it through
    // getPos1ButtonBounds.
    pos1ButtonBounds = new ButtonBounds(rx, y, halfW, BTN_H);

    Button set2 = AutoBuildButton.create(
        Component.literal("Set Pos2 Here"),
        b -> setPosFromPlayer(false),
        AutoBuildButton.Style.SECONDARY, rx + halfW + BTN_GAP, y, halfW, BTN_H);
    set2.setTooltip(Tooltip.create(Component.literal("Use your current block position as Pos2.").withStyle(ChatFormatting.GRAY)));
    add.add(set2);
    pos2ButtonBounds = new ButtonBounds(rx + halfW + BTN_GAP, y, halfW, BTN_H);
    y += BTN_H + GAP;

    // Export button
    Button exportBtn = AutoBuildButton.create(
        Component.literal("Export"),
        b -> doExport(),
        AutoBuildButton.Style.PRIMARY, rx, y, fullW, BTN_H);
    exportBtn.setTooltip(Tooltip.create(Component.literal("Export selection to the exports folder.").withStyle(ChatFormatting.GRAY)));
    add.add(exportBtn);
    y += BTN_H + BTN_GAP;

    // Community library upload entry point
    Button uploadBtn = AutoBuildButton.create(
        Component.literal("Upload Build"),
        b -> openUpload.run(),
        AutoBuildButton.Style.PRIMARY, rx, y, fullW, BTN_H);
    uploadBtn.setTooltip(Tooltip.create(Component.literal("Upload the current selection or a selected .schem to the community library.").withStyle(ChatFormatting.GRAY)));
    add.add(uploadBtn);
    y += BTN_H + BTN_GAP;

    // Clear button
    Button clearBtn = AutoBuildButton.create(
        Component.literal("Clear"),
        b -> { clearFields(); SelectionManager.clear(); },
        AutoBuildButton.Style.DANGER, rx, y, fullW, BTN_H);
    clearBtn.setTooltip(Tooltip.create(Component.literal("Clear Pos1 and Pos2.").withStyle(ChatFormatting.GRAY)));
    add.add(clearBtn);

    // Initial sync from SelectionManager, filling only blank fields
    syncFieldsFromSelection(false);
  }

  public ButtonBounds getPos1ButtonBounds() { return pos1ButtonBounds; }
  public ButtonBounds getPos2ButtonBounds() { return pos2ButtonBounds; }

  private EditBox field(ChildAdder add, int x, int y, int w, String placeholder, String draft) {
    EditBox f = new EditBox(textRenderer, x, y, w, BTN_H, Component.empty());
    f.setHint(Component.literal(placeholder).withStyle(ChatFormatting.DARK_GRAY));
    // Only non-null drafts are written, so an empty draft string still replaces whatever the box
    // would otherwise show.
    if (draft != null) f.setValue(draft);
    add.add(f);
    return f;
  }

  private void bindSelectionFieldListeners() {
    if (p1x != null) p1x.setResponder(text -> onSelectionFieldsChanged());
    if (p1y != null) p1y.setResponder(text -> onSelectionFieldsChanged());
    if (p1z != null) p1z.setResponder(text -> onSelectionFieldsChanged());
    if (p2x != null) p2x.setResponder(text -> onSelectionFieldsChanged());
    if (p2y != null) p2y.setResponder(text -> onSelectionFieldsChanged());
    if (p2z != null) p2z.setResponder(text -> onSelectionFieldsChanged());
  }

  private void onSelectionFieldsChanged() {
    // While syncFieldsFromSelection is writing into the boxes this returns early, so the selection
    // is not reparsed from half-updated rows.
    if (syncingSelectionFields) return;
    // Drafts are refreshed on every keystroke so typed text survives a later rebuild without an
    // explicit capture call.
    captureDrafts();
    applyFieldsToSelection();
  }

  // ── Actions ───────────────────────────────────────────────────────────────────

  private void setPosFromPlayer(boolean pos1) {
    Minecraft mc = Minecraft.getInstance();
    // With no player, as outside a world, the click does nothing and the selection is unchanged.
    if (mc.player == null) return;
    BlockPos p = mc.player.blockPosition();
    // Only one point is replaced here; the forced sync below then rewrites both rows, so the other
    // row also snaps to the stored point if one exists.
    if (pos1) SelectionManager.setPos1(p);
    else SelectionManager.setPos2(p);
    // Overwrite the fields with the new selection
    syncFieldsFromSelection(true);
  }

  private void syncFieldsFromSelection(boolean force) {
    if (p1x == null) return;
    // The flag is cleared in finally so an exception while setting values cannot leave the
    // responders permanently muted.
    syncingSelectionFields = true;
    try {
      setPosFields(SelectionManager.getPos1(), p1x, p1y, p1z, force);
      setPosFields(SelectionManager.getPos2(), p2x, p2y, p2z, force);
    } finally {
      syncingSelectionFields = false;
    }
  }

  private static void setPosFields(BlockPos pos, EditBox x, EditBox y, EditBox z, boolean force) {
    // A missing point leaves its three boxes untouched even when force is true, so Set Pos1 never
    // blanks the P2 row.
    if (pos == null) return;
    // Without force only blank boxes are filled, which is how build keeps restored draft text in
    // preference to the stored selection.
    if (force || isBlank(x)) x.setValue(Integer.toString(pos.getX()));
    if (force || isBlank(y)) y.setValue(Integer.toString(pos.getY()));
    if (force || isBlank(z)) z.setValue(Integer.toString(pos.getZ()));
  }

  private static boolean isBlank(EditBox f) {
    // A null box counts as blank, which matches setPosFields skipping nothing on that account.
    return f == null || f.getValue() == null || f.getValue().isBlank();
  }

  private void clearFields() {
    // Clearing fires the responders, but empty text parses to null so no point is written; the
    // Clear button then calls SelectionManager.clear itself.
    if (p1x != null) { p1x.setValue(""); p1y.setValue(""); p1z.setValue(""); }
    if (p2x != null) { p2x.setValue(""); p2y.setValue(""); p2z.setValue(""); }
  }

  private void applyFieldsToSelection() {
    BlockPos pos1 = parsePos(p1x, p1y, p1z);
    BlockPos pos2 = parsePos(p2x, p2y, p2z);
    // A row that is partly filled or unparsable leaves its point as it was rather than clearing
    // it.
    if (pos1 != null) SelectionManager.setPos1(pos1);
    if (pos2 != null) SelectionManager.setPos2(pos2);
  }

  private static BlockPos parsePos(EditBox fx, EditBox fy, EditBox fz) {
    if (fx == null || fy == null || fz == null) return null;
    // Worked example: " 12 " parses to 12, while "1.5", "abc" and "3000000000" (beyond int range)
    // all give null, making the whole point null.
    Integer x = tryParseInt(fx.getValue());
    Integer y = tryParseInt(fy.getValue());
    Integer z = tryParseInt(fz.getValue());
    return (x == null || y == null || z == null) ? null : new BlockPos(x, y, z);
  }

  private static Integer tryParseInt(String s) {
    if (s == null) return null;
    s = s.trim();
    if (s.isEmpty()) return null;
    try { return Integer.parseInt(s); } catch (NumberFormatException ignored) { return null; }
  }

  private void doExport() {
    applyFieldsToSelection();
    // Returns silently, with no message, when either point is missing or the panel has not been
    // built.
    if (!SelectionManager.isComplete() || nameField == null) return;
    // The typed name goes through AutoBuildPaths.sanitizeName before it is sent, so the hint's "no
    // spaces" rule is not relied on alone.
    String safeName = AutoBuildPaths.sanitizeName(nameField.getValue());
    // Send export packet with explicit positions to the server
    BlockPos pos1 = SelectionManager.getPos1();
    BlockPos pos2 = SelectionManager.getPos2();
    // Checked again here because isComplete and the getters are separate calls on
    // SelectionManager.
    if (pos1 == null || pos2 == null) {
      return;
    }
    ClientPlayNetworking.send(
        new ExportSelectionPayload(pos1, pos2, safeName, false, true));
  }
}
