// Stand-in for Minecraft's ResolvableProfile: the player profile a player head item shows.
package net.minecraft.world.item.component;

import com.mojang.authlib.GameProfile;

public final class ResolvableProfile {
    private final GameProfile profile;

    private ResolvableProfile(GameProfile profile) { this.profile = profile; }

    public static ResolvableProfile createResolved(GameProfile profile) { return new ResolvableProfile(profile); }

    @Override
    public String toString() { return "ResolvableProfile[" + profile.name() + "]"; }
}
