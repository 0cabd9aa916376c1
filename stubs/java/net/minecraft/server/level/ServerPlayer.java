// Stand-in for Minecraft's ServerPlayer: a connected player; chat, action bar and drops become lines on the server console.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    public MinecraftServer getServer() { return server; }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this, serverLevel(), server); }

    @Override
    public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }

    public void sendSystemMessage(Component message, boolean overlay) {
        // Printed to the server console; the real method sends the message to the player's client.
        server.console.accept((overlay ? "[action bar] " : "[chat] ") + message.getString());
    }

    @Override
    public ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        if (stack.isEmpty()) return null;
        server.console.accept("[drop] " + stack.getCount() + " " + stack.getItem());
        return super.drop(stack, throwRandomly);
    }

    public boolean setGameMode(GameType type) { return gameMode.changeGameModeForPlayer(type); }

    @Override
    public boolean isCreative() { return gameMode != null && gameMode.getGameModeForPlayer() == GameType.CREATIVE; }
}
