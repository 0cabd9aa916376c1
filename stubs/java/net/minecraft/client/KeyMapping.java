// Stand-in for Minecraft's KeyMapping: a named key with a held flag and a count of pending clicks; every mapping
// registers itself by name (a later one with the same name replaces the earlier).
package net.minecraft.client;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = Collections.synchronizedMap(new LinkedHashMap<>());

    private final String name;
    private final InputConstants.Type type;
    /**
     * A fixed GLFW code; Minecraft's mappings hold a rebindable InputConstants.Key.
     */
    private final int key;
    private final Category category;
    private volatile boolean down;
    private int clicks;

    public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
        this.name = name;
        this.type = type;
        this.key = key;
        this.category = category;
        ALL.put(name, this);
    }

    public static KeyMapping get(String name) { return ALL.get(name); }

    public static Collection<KeyMapping> all() {
        synchronized (ALL) {
            return java.util.List.copyOf(ALL.values());
        }
    }

    public String getName() { return name; }

    public int getKey() { return key; }

    // Takes one pending click, if there is one.
    public synchronized boolean consumeClick() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    // One more pending click (a press); the held flag is separate (setDown).
    public synchronized void click() { clicks++; }

    public boolean isDown() { return down; }

    public void setDown(boolean down) { this.down = down; }

    @Override
    public String toString() { return name + " (" + type + " " + key + ", " + category.id() + ")"; }

    public record Category(Identifier id) {
        public static Category register(Identifier id) { return new Category(id); }
    }
}
