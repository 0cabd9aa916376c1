// Stand-in for Minecraft's ClickEvent: what clicking a chat component does (run or suggest a command).
package net.minecraft.network.chat;

/**
 * Only these two actions exist here; Minecraft also defines others, such as opening a URL.
 */
public sealed interface ClickEvent permits ClickEvent.RunCommand, ClickEvent.SuggestCommand {
    record RunCommand(String command) implements ClickEvent {}

    record SuggestCommand(String command) implements ClickEvent {}
}
