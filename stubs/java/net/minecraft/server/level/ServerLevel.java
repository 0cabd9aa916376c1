// Stand-in for Minecraft's ServerLevel: the server's overworld; sounds become lines on the server console.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server) {
        super(false);
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }

    public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // Only printed, ignoring except, source, volume and pitch; the real level plays the sound
        // to nearby players.
        server.console.accept("[sound] " + sound.location() + " at " + pos.toShortString());
    }
}
