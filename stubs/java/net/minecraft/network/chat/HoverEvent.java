// Stand-in for Minecraft's HoverEvent: what hovering over a chat component shows (a text tooltip).
package net.minecraft.network.chat;

/**
 * Minecraft also has ShowItem and ShowEntity.
 */
public sealed interface HoverEvent permits HoverEvent.ShowText {
    record ShowText(Component value) implements HoverEvent {}
}
