/*
 * Creates the mod's key bindings under one shared category and publishes them in static fields
 * that the input handlers read each tick. The fields stay null until register runs, so it must run
 * before any handler reads them.
 */
package dev.lantaria.autobuild.client.keybinds;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

public final class AutoBuildKeybinds {
    /**
     * Registered once, when the class loads; every binding below passes it, so they appear
     * together in the controls screen.
     */
    private static final KeyMapping.Category AUTOBUILD_CATEGORY = KeyMapping.Category.register(
        Identifier.fromNamespaceAndPath("autobuild", "autobuild")
    );

    /**
     * The movement bindings are read with isDown by MoverInputHandler, so holding one repeats the
     * nudge; the rest are read with consumeClick and act once per press.
     */
    public static KeyMapping left;
    public static KeyMapping right;
    public static KeyMapping up;
    public static KeyMapping down;
    public static KeyMapping raise;
    public static KeyMapping lower;
    public static KeyMapping rotate;
    public static KeyMapping flipX;
    public static KeyMapping flipZ;
    public static KeyMapping startBuild;
    public static KeyMapping moveToPlayer;
    public static KeyMapping openMenu;
    public static KeyMapping openMainMenu;
    public static KeyMapping openExportMenu;

    private AutoBuildKeybinds() {}

    /**
     * Each line builds a KeyMapping from a translation key, a default GLFW key and the shared
     * category, then stores the registered result; players can rebind any of them afterwards.
     */
    public static void register() {
        left = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.autobuild.left", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT, AUTOBUILD_CATEGORY));
        right = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.autobuild.right", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_RIGHT, AUTOBUILD_CATEGORY));
        up = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.autobuild.up", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_UP, AUTOBUILD_CATEGORY));
        down = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.autobuild.down", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_DOWN, AUTOBUILD_CATEGORY));
        raise = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.autobuild.raise", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_PAGE_UP, AUTOBUILD_CATEGORY));
        lower = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.autobuild.lower", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_PAGE_DOWN, AUTOBUILD_CATEGORY));
        rotate = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.autobuild.rotate", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_R, AUTOBUILD_CATEGORY));
        flipX = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.autobuild.flipx", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_F, AUTOBUILD_CATEGORY));
        flipZ = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.autobuild.flipz", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G, AUTOBUILD_CATEGORY));
        // Default B; AutoBuildKeybindHandler turns each press into the autobuild start command.
        startBuild = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.autobuild.start", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_B, AUTOBUILD_CATEGORY));
        moveToPlayer = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.autobuild.movetoplayer", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_M, AUTOBUILD_CATEGORY));
        openMainMenu = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.autobuild.Mainmenu", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_RIGHT_ALT, AUTOBUILD_CATEGORY));
    }
}
