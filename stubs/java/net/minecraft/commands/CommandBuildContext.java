// Stand-in for Minecraft's CommandBuildContext: the registry access handed to command registration (nothing here reads it).
package net.minecraft.commands;

public interface CommandBuildContext {
}
