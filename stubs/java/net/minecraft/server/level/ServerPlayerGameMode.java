// Stand-in for Minecraft's ServerPlayerGameMode: holds a server player's current game mode.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameType = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public GameType getGameModeForPlayer() { return gameType; }

    // Returns false when the player already is in that mode.
    public boolean changeGameModeForPlayer(GameType type) {
        if (type == null || type == gameType) return false;
        // Only stores the mode; the real one also updates abilities and informs clients.
        gameType = type;
        return true;
    }
}
