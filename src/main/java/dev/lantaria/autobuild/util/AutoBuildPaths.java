/*
 * Holds the fixed relative folders for schematics, exports and web copies, and turns user input
 * into a safe file name; the folders resolve against the working directory.
 */
package dev.lantaria.autobuild.util;

import java.io.File;

public final class AutoBuildPaths {
    private AutoBuildPaths() {}

    public static final String MOD_ID = "autobuild";

    public static final File SCHEMATIC_DIR = new File("autobuild/schematics");
    public static final File EXPORT_DIR = new File("autobuild/schematics/exports");
    public static final File WEB_COPY_DIR = new File("autobuild/web-copied");

    public static void ensureDirs() {
        SCHEMATIC_DIR.mkdirs();
        EXPORT_DIR.mkdirs();
        WEB_COPY_DIR.mkdirs();
    }

    /**
     * Trims, replaces each run of other characters with one underscore, then drops leading dots,
     * e.g. " ..my file!.nbt" becomes "my_file_.nbt"; null, blank or all-dot input gives "export".
     */
    public static String sanitizeName(String name) {
        if (name == null || name.isBlank()) return "export";
        // Replace unsafe characters and strip leading dots
        String s = name.trim().replaceAll("[^a-zA-Z0-9._-]+", "_");
        while (s.startsWith(".")) s = s.substring(1);
        return s.isBlank() ? "export" : s;
    }
}
