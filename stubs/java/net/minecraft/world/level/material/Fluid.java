// Stand-in for Minecraft's Fluid: a fluid type; toString is its id ("minecraft:water").
package net.minecraft.world.level.material;

public final class Fluid {
    private final String id;

    Fluid(String id) { this.id = id; }

    @Override
    public String toString() { return id; }
}
