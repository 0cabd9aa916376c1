// Stand-in for Minecraft's GameType: the four game modes, looked up by their lowercase name.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL("survival"),
    CREATIVE("creative"),
    ADVENTURE("adventure"),
    SPECTATOR("spectator");

    private final String name;

    GameType(String name) { this.name = name; }

    public String getName() { return name; }

    public static GameType byName(String name) {
        for (GameType t : values()) {
            if (t.name.equals(name)) return t;
        }
        // An unknown name gives null here, while Minecraft's byName falls back to SURVIVAL.
        return null;
    }
}
