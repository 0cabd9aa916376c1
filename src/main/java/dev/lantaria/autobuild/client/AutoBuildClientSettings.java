/*
 * Client-side static settings: overlay appearance, the last overlay mode, and a mirror of the
 * build options. The build option defaults match the server defaults, with pastePerTick at 80 and
 * chestPullRadius at 8.
 */
package dev.lantaria.autobuild.client;

public final class AutoBuildClientSettings {

    public static String overlayLastMode = "COMMANDS";

    public static boolean coloredModeButtons = true;
    public static boolean dimWorldBehindOverlay = true;
    public static int textColorTheme = 0;

    public static boolean perLayer = false;
    public static boolean instant = false;
    public static int pastePerTick = 80;
    public static boolean showPreview = true;
    public static boolean previewAfterPause = true;
    public static boolean previewAfterStop = true;
    public static boolean playPlacementSounds = true;
    public static boolean requireClearArea = false;
    public static boolean pullFromNearbyChests = false;
    public static int chestPullRadius = 8;

    private static final String[] TEXT_THEME_NAMES = {
        "Aqua",
        "White",
        "Gold",
        "Green",
        "Pink"
    };

    private AutoBuildClientSettings() {
    }

    /**
     * The index is clamped into range: a theme value of 7 gives "Pink" and -2 gives "Aqua".
     */
    public static String textColorThemeName() {
        return TEXT_THEME_NAMES[Math.max(0, Math.min(textColorTheme, TEXT_THEME_NAMES.length - 1))];
    }

    /**
     * The theme wraps after the last name: 4 becomes 0.
     */
    public static void nextTextColorTheme() {
        textColorTheme = (textColorTheme + 1) % TEXT_THEME_NAMES.length;
    }

}
