// Stand-in for Minecraft's ClientChunkCache: only hands out its level's light engine (dead render code).
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientChunkCache {
    private final ClientLevel level;

    ClientChunkCache(ClientLevel level) { this.level = level; }

    public LevelLightEngine getLightEngine() { return level.getLightEngine(); }
}
