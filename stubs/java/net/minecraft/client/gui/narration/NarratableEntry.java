// Stand-in for Minecraft's NarratableEntry: marks a widget the narrator could read (no narration here).
package net.minecraft.client.gui.narration;

/**
 * This stub declares no methods. Minecraft's NarratableEntry requires narrationPriority and
 * updateNarration.
 */
public interface NarratableEntry {}
