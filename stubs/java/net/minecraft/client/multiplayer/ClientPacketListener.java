// Stand-in for Minecraft's ClientPacketListener: the client's connection; commands typed by the client go to a sink.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

public class ClientPacketListener {
    private final Consumer<String> commandSink;

    public ClientPacketListener(Consumer<String> commandSink) { this.commandSink = commandSink; }

    // The command without its leading slash, as the player would have sent it.
    public void sendCommand(String command) { commandSink.accept(command); }
}
