// Stand-in for Minecraft's SoundType: the sound set of a block (only the place sound, volume and pitch here).
package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType EMPTY = of("intentionally_empty"), STONE = of("block.stone.place"), WOOD = of("block.wood.place"),
            GRAVEL = of("block.gravel.place"), GRASS = of("block.grass.place"), SAND = of("block.sand.place"),
            GLASS = of("block.glass.place"), WOOL = of("block.wool.place"), METAL = of("block.metal.place"),
            CHAIN = of("block.chain.place"), SNOW = of("block.snow.place");

    private final float volume;
    private final float pitch;
    private final SoundEvent placeSound;

    private SoundType(float volume, float pitch, SoundEvent placeSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.placeSound = placeSound;
    }

    private static SoundType of(String placeSound) {
        // Every set here gets volume and pitch 1, while Minecraft's metal set plays at pitch 1.5.
        return new SoundType(1.0F, 1.0F, new SoundEvent(Identifier.withDefaultNamespace(placeSound)));
    }

    public float getVolume() { return volume; }

    public float getPitch() { return pitch; }

    public SoundEvent getPlaceSound() { return placeSound; }
}
