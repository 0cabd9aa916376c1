/*
 * Builds chat text under a shared bracketed AutoBuild prefix and sends it to one player, coloured
 * by severity: green, white, yellow or red, or left as given. Each severity has a form that takes
 * an action-bar flag and a short form that always sends to chat. Clickable command links and
 * bullet markers are built here for callers to append.
 */
package dev.lantaria.autobuild.util;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

public final class Chat {
    private Chat() {}

    /**
     * Built fresh on each call, so appending to the result never alters another message; the
     * trailing space separates the prefix from the message.
     */
    public static MutableComponent prefix() {
        return Component.literal("[").withStyle(ChatFormatting.DARK_GRAY)
                .append(Component.literal("AutoBuild").withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD))
                .append(Component.literal("] ").withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * The action_bar flag is passed as the overlay flag of sendSystemMessage, so true shows the
     * line above the hotbar rather than in chat.
     */
    public static void okaction(ServerPlayer player, Component msg, boolean action_bar) {player.sendSystemMessage(prefix().copy().append(msg.copy().withStyle(ChatFormatting.GREEN)), action_bar);}
    public static void ok(ServerPlayer player, Component msg) {player.sendSystemMessage(prefix().copy().append(msg.copy().withStyle(ChatFormatting.GREEN)), false);}

    public static void infoaction(ServerPlayer player, Component msg, boolean action_bar) {player.sendSystemMessage(prefix().copy().append(msg.copy().withStyle(ChatFormatting.WHITE)), action_bar);}
    public static void info(ServerPlayer player, Component msg) {player.sendSystemMessage(prefix().copy().append(msg.copy().withStyle(ChatFormatting.WHITE)), false);}
    /**
     * The only sender that leaves out prefix(); it still forces white on the message.
     */
    public static void infoRaw(ServerPlayer player, Component msg) {player.sendSystemMessage(msg.copy().withStyle(ChatFormatting.WHITE), false);}

    public static void warnaction(ServerPlayer player, Component msg, boolean action_bar) {player.sendSystemMessage(prefix().copy().append(msg.copy().withStyle(ChatFormatting.YELLOW)), action_bar);}
    public static void warn(ServerPlayer player, Component msg) {player.sendSystemMessage(prefix().copy().append(msg.copy().withStyle(ChatFormatting.YELLOW)), false);}

    public static void erraction(ServerPlayer player, Component msg, boolean action_bar) {player.sendSystemMessage(prefix().copy().append(msg.copy().withStyle(ChatFormatting.RED)), action_bar);}
    public static void err(ServerPlayer player, Component msg) {player.sendSystemMessage(prefix().copy().append(msg.copy().withStyle(ChatFormatting.RED)), false);}

    /**
     * These apply no colour, so the message keeps whatever styling the caller gave it.
     */
    public static void editaction(ServerPlayer player, Component msg, boolean action_bar) {player.sendSystemMessage(prefix().copy().append(msg.copy()), action_bar);}
    public static void edit(ServerPlayer player, Component msg) {player.sendSystemMessage(prefix().copy().append(msg.copy()), false);}

    public static MutableComponent bullet() {return Component.literal("- ").withStyle(ChatFormatting.DARK_GRAY);}

    /**
     * Clicking the label makes the client run the command string, and hovering shows the hover
     * text in gray; aqua plus underline marks the label as clickable.
     */
    public static Component cmd(String label, String command, String hover) {
        return Component.literal(label).withStyle(ChatFormatting.AQUA, ChatFormatting.UNDERLINE)
                .withStyle(s -> s
                        .withClickEvent(new ClickEvent.RunCommand(command))
                        .withHoverEvent(new HoverEvent.ShowText(Component.literal(hover).withStyle(ChatFormatting.GRAY)))
                );
    }
}
