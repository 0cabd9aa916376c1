// Stand-in for Minecraft's Entity: position, look angles, flags, and an exact block ray pick along the look.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final Level level;
    protected UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    private boolean shiftKeyDown, sprinting;

    protected Entity(Level level) { this.level = level; }

    public Level level() { return level; }

    public UUID getUUID() { return uuid; }

    public abstract Component getName();

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }

    public float getYRot() { return yRot; }

    public float getXRot() { return xRot; }

    public void setYRot(float yRot) {
        if (Float.isFinite(yRot)) this.yRot = yRot;
    }

    // Pitch is kept between straight up (-90) and straight down (90).
    public void setXRot(float xRot) {
        if (Float.isFinite(xRot)) this.xRot = Math.max(-90f, Math.min(90f, xRot));
    }

    /**
     * Every entity gets the standing player's 1.62 eye height here; the real game uses each
     * entity's own eye height, lower when a player crouches.
     */
    public double getEyeY() { return y + 1.62; }

    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }

    // Yaw 0 looks south (+z), 90 west (-x); positive pitch looks down.
    public Vec3 getViewVector(float partialTick) {
        // partialTick is ignored here; the real method blends the previous and current rotation by
        // it.
        double yaw = Math.toRadians(yRot), pitch = Math.toRadians(xRot);
        double h = Math.cos(pitch);
        return new Vec3(-Math.sin(yaw) * h, -Math.sin(pitch), Math.cos(yaw) * h);
    }

    // The horizontal direction the entity faces.
    public Direction getDirection() {
        int q = Math.floorMod((int) Math.floor(yRot / 90.0 + 0.5), 4);
        return switch (q) {
            case 0 -> Direction.SOUTH;
            case 1 -> Direction.WEST;
            case 2 -> Direction.NORTH;
            default -> Direction.EAST;
        };
    }

    public boolean isShiftKeyDown() { return shiftKeyDown; }

    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }

    public boolean isSprinting() { return sprinting; }

    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }

    // Walks the block grid cell by cell along the look from the eye (every cell the ray crosses, in order)
    // and returns the first block that is not air (liquids count only when fluids is true), with the face entered.
    public HitResult pick(double distance, float partialTick, boolean fluids) {
        // Every non-air block counts as a full cube here, and only water and lava count as fluids;
        // the real pick clips against each block's shape, so slabs, flowers or open doors behave
        // differently.
        Vec3 from = getEyePosition();
        Vec3 dir = getViewVector(partialTick);
        int bx = (int) Math.floor(from.x), by = (int) Math.floor(from.y), bz = (int) Math.floor(from.z);
        Direction back = nearest(-dir.x, -dir.y, -dir.z);
        if (hits(new BlockPos(bx, by, bz), fluids)) {
            return new BlockHitResult(from, back, new BlockPos(bx, by, bz), true);
        }
        int sx = dir.x > 0 ? 1 : dir.x < 0 ? -1 : 0;
        int sy = dir.y > 0 ? 1 : dir.y < 0 ? -1 : 0;
        int sz = dir.z > 0 ? 1 : dir.z < 0 ? -1 : 0;
        double dx = sx == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dir.x);
        double dy = sy == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dir.y);
        double dz = sz == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dir.z);
        double tx = sx == 0 ? Double.POSITIVE_INFINITY : (sx > 0 ? bx + 1 - from.x : from.x - bx) * dx;
        double ty = sy == 0 ? Double.POSITIVE_INFINITY : (sy > 0 ? by + 1 - from.y : from.y - by) * dy;
        double tz = sz == 0 ? Double.POSITIVE_INFINITY : (sz > 0 ? bz + 1 - from.z : from.z - bz) * dz;
        while (true) {
            double t;
            Direction face;
            if (tx <= ty && tx <= tz) {
                t = tx;
                bx += sx;
                tx += dx;
                face = sx > 0 ? Direction.WEST : Direction.EAST;
            } else if (ty <= tz) {
                t = ty;
                by += sy;
                ty += dy;
                face = sy > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = tz;
                bz += sz;
                tz += dz;
                face = sz > 0 ? Direction.NORTH : Direction.SOUTH;
            }
            if (t > distance) break;
            BlockPos pos = new BlockPos(bx, by, bz);
            if (hits(pos, fluids)) {
                // Put the hit exactly on the face plane that was crossed.
                Vec3 at = from.add(dir.scale(t));
                int ax = face.getStepX(), ay = face.getStepY(), az = face.getStepZ();
                at = new Vec3(ax != 0 ? bx + (ax > 0 ? 1 : 0) : at.x, ay != 0 ? by + (ay > 0 ? 1 : 0) : at.y, az != 0 ? bz + (az > 0 ? 1 : 0) : at.z);
                return new BlockHitResult(at, face, pos, false);
            }
        }
        Vec3 to = from.add(dir.scale(distance));
        return BlockHitResult.miss(to, back, BlockPos.containing(to.x, to.y, to.z));
    }

    private boolean hits(BlockPos pos, boolean fluids) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        return fluids || !(state.is(Blocks.WATER) || state.is(Blocks.LAVA));
    }

    private static Direction nearest(double x, double y, double z) {
        double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        if (ax >= ay && ax >= az) return x >= 0 ? Direction.EAST : Direction.WEST;
        if (ay >= az) return y >= 0 ? Direction.UP : Direction.DOWN;
        return z >= 0 ? Direction.SOUTH : Direction.NORTH;
    }
}
