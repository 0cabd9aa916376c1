// Stand-in for Minecraft's Util: the platform, whose open calls only report what would be opened (to openSink).
package net.minecraft.util;

import java.io.File;
import java.util.Locale;
import java.util.function.Consumer;

public final class Util {
    private Util() {}

    // Receives "[open] <uri or absolute path>" for every open request.
    public static Consumer<String> openSink = System.out::println;

    public static OS getPlatform() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.contains("win")) return OS.WINDOWS;
        if (name.contains("mac")) return OS.OSX;
        if (name.contains("linux") || name.contains("unix")) return OS.LINUX;
        return OS.UNKNOWN;
    }

    public enum OS {
        LINUX,
        WINDOWS,
        OSX,
        UNKNOWN;

        /**
         * Only reported to openSink; the real method hands the request to the system's default
         * opener.
         */
        public void openUri(String uri) { openSink.accept("[open] " + uri); }

        public void openFile(File file) { openSink.accept("[open] " + file.getAbsolutePath()); }
    }
}
