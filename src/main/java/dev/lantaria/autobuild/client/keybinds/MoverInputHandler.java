/*
 * Turns player input into preview-transform packets sent to the server. Clicks with a tagged
 * wooden hoe are checked first. Then, only while a schematic is loaded, it checks the
 * move-to-player key, held arrow and page keys for one-block nudges, and presses of the rotate and
 * flip keys. Each handle call stops at the first action it finds, and the static previous-button
 * fields make tool clicks act once per press rather than while held.
 */
package dev.lantaria.autobuild.client.keybinds;

import dev.lantaria.autobuild.client.preview.PreviewClientState;
import dev.lantaria.autobuild.net.payload.preview.FlipXPreviewPayload;
import dev.lantaria.autobuild.net.payload.preview.FlipZPreviewPayload;
import dev.lantaria.autobuild.net.payload.preview.NudgePreviewPayload;
import dev.lantaria.autobuild.net.payload.preview.RotatePreviewPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.Vec3;

public final class MoverInputHandler {
    /**
     * Button states from the previous tool check; they change only while the tool is held and a
     * schematic exists.
     */
    private static boolean prevUse = false;
    private static boolean prevAttack = false;

    private MoverInputHandler() {}

    /**
     * Returns 0 when nothing was sent, 2 for a tool click or held nudge, 4 for move-to-player and
     * 6 for rotate or flip.
     */
    public static int handle(Minecraft client) {
        if (client.player == null) {
            return 0;
        }

        if (handleMoverToolClicks(client)) {
            return 2;
        }

        if (!PreviewClientState.INSTANCE.hasSchematic()) {
            return 0;
        }

        if (AutoBuildKeybinds.moveToPlayer.consumeClick()) {
            PreviewClientState st = PreviewClientState.INSTANCE;
            BlockPos p = client.player.blockPosition();
            // Delta from the preview anchor to the player's block: anchor (10, 64, 10) and player
            // (12, 63, 7) give (2, -1, -3).
            int dx = p.getX() - st.anchor.getX();
            int dy = p.getY() - st.anchor.getY();
            int dz = p.getZ() - st.anchor.getZ();
            ClientPlayNetworking.send(new NudgePreviewPayload(dx, dy, dz));
            return 4;
        }

        int dx = 0;
        int dy = 0;
        int dz = 0;
        // Because of the else-if chain, one axis moves per call, left winning over right, right
        // over up, and so on.
        if (AutoBuildKeybinds.left.isDown()) {
            dx--;
        } else if (AutoBuildKeybinds.right.isDown()) {
            dx++;
        } else if (AutoBuildKeybinds.up.isDown()) {
            dz--;
        } else if (AutoBuildKeybinds.down.isDown()) {
            dz++;
        } else if (AutoBuildKeybinds.raise.isDown()) {
            dy++;
        } else if (AutoBuildKeybinds.lower.isDown()) {
            dy--;
        }

        if (dx != 0 || dy != 0 || dz != 0) {
            ClientPlayNetworking.send(new NudgePreviewPayload(dx, dy, dz));
            return 2;
        }

        if (AutoBuildKeybinds.rotate.consumeClick()) {
            ClientPlayNetworking.send(new RotatePreviewPayload());
            return 6;
        }
        if (AutoBuildKeybinds.flipX.consumeClick()) {
            ClientPlayNetworking.send(new FlipXPreviewPayload());
            return 6;
        }
        if (AutoBuildKeybinds.flipZ.consumeClick()) {
            ClientPlayNetworking.send(new FlipZPreviewPayload());
            return 6;
        }

        return 0;
    }

    private static boolean isHoldingMoverTool(Player player) {
        ItemStack stack = player.getMainHandItem();
        // The tool is a wooden hoe whose custom data holds autobuild_preview_tool set to true; a
        // missing or false tag means an ordinary hoe.
        if (!stack.is(Items.WOODEN_HOE)) {
            return false;
        }

        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return false;
        }

        CompoundTag nbt = data.copyTag();
        return nbt.getBoolean("autobuild_preview_tool").orElse(false);
    }

    private static boolean handleMoverToolClicks(Minecraft client) {
        LocalPlayer player = client.player;
        if (player == null) {
            return false;
        }

        if (!isHoldingMoverTool(player)) {
            return false;
        }

        PreviewClientState st = PreviewClientState.INSTANCE;
        if (!st.hasSchematic()) {
            return false;
        }

        boolean useNow = client.options.keyUse.isDown();
        boolean attackNow = client.options.keyAttack.isDown();
        // Rising edges: true only on the call where the button goes from up to down.
        boolean right = useNow && !prevUse;
        boolean left = attackNow && !prevAttack;
        prevUse = useNow;
        prevAttack = attackNow;

        if (!right && !left) {
            return false;
        }

        // Ctrl here means the sprint key or sprinting; with it, attack flips X and use flips Z,
        // and pressing both sends both.
        boolean ctrl = client.options.keySprint.isDown() || player.isSprinting();
        boolean shift = client.options.keyShift.isDown() || player.isShiftKeyDown();

        if (ctrl) {
            if (left) {
                ClientPlayNetworking.send(new FlipXPreviewPayload());
            }
            if (right) {
                ClientPlayNetworking.send(new FlipZPreviewPayload());
            }
            return true;
        }

        if (shift) {
            if (right) {
                ClientPlayNetworking.send(new RotatePreviewPayload());
            } else {
                ClientPlayNetworking.send(new RotatePreviewPayload());
                ClientPlayNetworking.send(new RotatePreviewPayload());
                ClientPlayNetworking.send(new RotatePreviewPayload());
            }
            return true;
        }

        // Attack moves toward the facing direction (+1) and use moves away (-1); if both rise
        // together, left wins.
        int sign = left ? 1 : -1;
        int step = 1;

        Vec3 look = player.getViewVector(1.0f);
        int dx = 0;
        int dy = 0;
        int dz = 0;

        // Looking steeply up or down (|y| over 0.6) moves vertically, so looking up with attack
        // gives dy = 1; otherwise facing north (stepZ = -1) with use gives dz = 1.
        if (Math.abs(look.y) > 0.6) {
            dy = (look.y > 0.0 ? 1 : -1) * sign * step;
        } else {
            Direction dir = player.getDirection();
            dx = dir.getStepX() * sign * step;
            dz = dir.getStepZ() * sign * step;
        }

        ClientPlayNetworking.send(new NudgePreviewPayload(dx, dy, dz));
        return true;
    }
}
