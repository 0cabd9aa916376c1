// Stand-in for Minecraft's FluidState: the fluid in a block; level 0 is a source, 1-15 flowing or falling.
package net.minecraft.world.level.material;

public final class FluidState {
    private final Fluid type;
    private final int level;

    public FluidState(Fluid type, int level) {
        this.type = type;
        this.level = level;
    }

    public Fluid getType() { return type; }

    public boolean is(Fluid fluid) { return type == fluid; }

    public boolean isEmpty() { return type == Fluids.EMPTY; }

    public boolean isSource() { return !isEmpty() && level == 0; }

    @Override
    public String toString() { return isEmpty() ? type.toString() : type + (isSource() ? "[source]" : "[level=" + level + "]"); }
}
