/*
 * Holds library and preview state in static fields, so it outlives any one panel and is shared by
 * every user of the class while the client runs. The library panel writes its selection, scroll
 * position and open folders here and reads them back on reload. setSelectedSchematic also resets
 * the preview filters when the selection changes.
 */
package dev.lantaria.autobuild.client.menus.panels.library;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.item.Item;

public final class AutoBuildLibrarySessionState {

    private AutoBuildLibrarySessionState() {
    }

    public static Path selectedPath = null;

    public static int libraryScrollOffset = 0;

    /**
     * Folder keys are the normalized path strings produced by normalize, not Path objects.
     */
    public static final Set<String> expandedFolders = new HashSet<>();

    public static Path previewPath = null;
    public static float previewYaw = 0.0f;
    public static float previewPitch = 0.0f;

    public static final Set<Item> hiddenItems = new HashSet<>();

    public static Item onlyShowItem = null;

    public static AutoBuildPreviewSettings.LayerFilterMode layerMode =
            AutoBuildPreviewSettings.LayerFilterMode.ALL;

    public static int selectedLayer = 0;

    public static int listScrollOffset = 0;

    public static void clearPreviewFiltersForNewSchematic() {
        hiddenItems.clear();
        onlyShowItem = null;
        layerMode = AutoBuildPreviewSettings.LayerFilterMode.ALL;
        selectedLayer = 0;
        listScrollOffset = 0;
        previewYaw = 0.0f;
        previewPitch = 0.0f;
    }

    /**
     * Both the selection and the preview path follow the chosen file. Filters are reset only when
     * the path differs from the current selection, so re-clicking the same file keeps them.
     */
    public static void setSelectedSchematic(Path path) {
        boolean changed = selectedPath == null || !selectedPath.equals(path);

        selectedPath = path;
        previewPath = path;

        if (changed) {
            clearPreviewFiltersForNewSchematic();
        }
    }

    public static boolean isFolderExpanded(Path path) {
        return expandedFolders.contains(normalize(path));
    }

    public static void setFolderExpanded(Path path, boolean expanded) {
        String key = normalize(path);
        if (expanded) {
            expandedFolders.add(key);
        } else {
            expandedFolders.remove(key);
        }
    }

    /**
     * The path is made absolute and normalized and uses '/' separators, so one folder reached by
     * different path spellings maps to a single key.
     */
    private static String normalize(Path path) {
        return path.toAbsolutePath().normalize().toString().replace('\\', '/');
    }
}
