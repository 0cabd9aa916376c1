// Stand-in for Minecraft's LocalPlayer: the client's own player; its chat goes to the client console, and sneak/sprint
// follow the sneak and sprint keys.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public ClientPacketListener connection;
    /**
     * This is a plain flag read by isCreative. Minecraft's LocalPlayer takes creative mode from
     * its game mode instead.
     */
    public boolean creative;

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.connection = connection;
    }

    @Override
    public boolean isCreative() { return creative; }

    @Override
    public void sendSystemMessage(Component message) {
        Minecraft mc = Minecraft.getInstance();
        String line = "[client] " + message.getString();
        if (mc != null) mc.console.accept(line);
        else System.out.println(line);
    }

    @Override
    public boolean isShiftKeyDown() { return super.isShiftKeyDown() || keyDown(true); }

    @Override
    public boolean isSprinting() { return super.isSprinting() || keyDown(false); }

    private static boolean keyDown(boolean sneak) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return false;
        KeyMapping key = sneak ? mc.options.keyShift : mc.options.keySprint;
        return key.isDown();
    }
}
