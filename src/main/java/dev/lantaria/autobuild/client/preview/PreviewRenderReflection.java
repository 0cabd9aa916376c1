/*
 * Finds, by reflection over the game client's own fields, the object that can render a single
 * block. That is the first field value with a public renderBlock method that takes a BlockState
 * and a BlockPos first and has at least six parameters in all. Null means either none was found or
 * the scan failed.
 */
package dev.lantaria.autobuild.client.preview;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

final class PreviewRenderReflection {

    private PreviewRenderReflection() {}

    static Object getBlockRenderManager(Minecraft client) {
        try {
            // Any exception, such as a field that refuses setAccessible, ends the whole scan with
            // null rather than skipping that field.
            for (var field : client.getClass().getDeclaredFields()) {
                field.setAccessible(true);
                Object value = field.get(client);
                if (hasRenderBlockMethod(value)) return value;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static boolean hasRenderBlockMethod(Object candidate) {
        if (candidate == null) return false;
        try {
            for (var method : candidate.getClass().getMethods()) {
                if (!method.getName().equals("renderBlock")) continue;
                var params = method.getParameterTypes();
                if (params.length >= 6
                        && params[0] == BlockState.class
                        && params[1] == BlockPos.class) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }
}
