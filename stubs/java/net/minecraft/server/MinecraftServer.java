// Stand-in for Minecraft's MinecraftServer: one overworld, a player list, a task queue run each tick, commands, and a console sink for player-facing output.
package net.minecraft.server;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.thread.BlockableEventLoop;

public class MinecraftServer extends BlockableEventLoop {
    // Where chat, action bar, sound and drop lines go.
    public Consumer<String> console = System.out::println;
    private final ServerLevel overworld;
    private final PlayerList playerList = new PlayerList();
    private Commands commands;
    private int tickCount;

    public MinecraftServer() { overworld = new ServerLevel(this); }

    public ServerLevel overworld() { return overworld; }

    public PlayerList getPlayerList() { return playerList; }

    public int getTickCount() { return tickCount; }

    // Made on first use; that is when mods get to register their commands.
    public Commands getCommands() {
        if (commands == null) {
            commands = new Commands();
            CommandBuildContext context = new CommandBuildContext() {};
            // Always INTEGRATED here; a real dedicated server registers its commands as DEDICATED.
            CommandRegistrationCallback.EVENT.invoker().register(commands.getDispatcher(), context, Commands.CommandSelection.INTEGRATED);
        }
        return commands;
    }

    // Runs the tasks queued before this tick started (tasks they queue wait for the next tick), then the end-of-tick event.
    public void tickServer() {
        // Only counts, runs queued tasks and fires END_SERVER_TICK; a real tick also fires
        // START_SERVER_TICK and ticks levels and players.
        tickCount++;
        runAllTasks(console, "task failed");
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    // Joins an offline-mode player at 0.5, 0, 0.5 in survival; a player already on with that name is disconnected first.
    public ServerPlayer addPlayer(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        for (ServerPlayer p : playerList.getPlayers()) {
            if (p.getUUID().equals(id)) disconnect(p);
        }
        ServerPlayer player = new ServerPlayer(this, overworld, new GameProfile(id, name));
        player.setPos(0.5, 0, 0.5);
        playerList.getPlayers().add(player);
        PacketSender sender = payload -> ServerPlayNetworking.send(player, payload);
        // Fires JOIN without the INIT event that Fabric fires before it.
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, sender, this);
        return player;
    }

    public void disconnect(ServerPlayer player) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, this);
        playerList.getPlayers().remove(player);
    }
}
