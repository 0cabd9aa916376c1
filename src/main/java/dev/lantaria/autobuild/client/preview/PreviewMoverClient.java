/*
 * Draws a translucent ghost copy of the schematic held in PreviewClientState at its anchor, after
 * rotation, flips and block replacements. init registers a per-frame level-render callback that
 * feeds collectGhostCustomGeometry; it also resolves optional engine methods by reflection, and a
 * null field means that lookup failed. The other submit paths and the GPU path share one section
 * cache, built by rebuildSectionCacheIfNeeded and keyed on st.dataVersion. That cache must be
 * rebuilt before anything reads CACHED_WORLD_POSITIONS, CACHED_SECTIONS or GPU_SECTIONS. All
 * geometry is placed relative to the camera position.
 */
package dev.lantaria.autobuild.client.preview;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.lantaria.autobuild.schematic.RotationUtil;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class PreviewMoverClient {

    /**
     * Color handed to every ghost quad and every moving-block submit, so all paths share one tint.
     */
    private static final int GHOST_TINT = 0x59FFFFFF;

    /**
     * Hard ceiling; each path uses the smaller of this and st.getRenderLimitClamped().
     */
    private static final int MAX_GHOST_BLOCKS_PER_FRAME = 300_000;
    /**
     * Squared so distances can be compared without a square root; the radius is 96 blocks. A block
     * centre 60, 60 and 40 away gives 3600+3600+1600 = 8800 <= 9216, so it is kept.
     */
    private static final double MAX_GHOST_DISTANCE_SQUARED = 96.0D * 96.0D;
    /**
     * Filled by rebuildSectionCacheIfNeeded from a HashMap, so its order is unspecified; read by
     * collectCachedGhostBlocks and rebuildGpuMeshesIfNeeded.
     */
    private static final List<CachedSection> CACHED_SECTIONS = new ArrayList<>();
    /**
     * Packed world positions of every non-air, non-disabled entry, including non-MODEL blocks,
     * because they are added before the render-shape check; used to hide faces between ghost
     * blocks.
     */
    private static final LongOpenHashSet CACHED_WORLD_POSITIONS = new LongOpenHashSet();
    /**
     * GPU vertex buffers owned by this class; they are released only through closeGpuMeshes.
     */
    private static final List<GpuSection> GPU_SECTIONS = new ArrayList<>();
    /**
     * Starts at Integer.MIN_VALUE, so the first call rebuilds unless st.dataVersion happens to
     * hold that same value.
     */
    private static int cachedDataVersion = Integer.MIN_VALUE;
    /**
     * Reset to Integer.MIN_VALUE by closeGpuMeshes so the next rebuildGpuMeshesIfNeeded call
     * always rebuilds.
     */
    private static int gpuDataVersion = Integer.MIN_VALUE;
    private static boolean gpuRenderingActive = false;
    /**
     * Once set after a GPU failure, renderGpuPreview returns at once; no shown code clears it.
     */
    private static boolean gpuRenderingFailed = false;
    /**
     * Null when the lookup failed; renderGpuPreview treats null as an error and turns its path
     * off.
     */
    private static Method WRITE_DYNAMIC_TRANSFORMS;

    /**
     * First public renderBlock method matching resolveRenderBlock's checks on the object from
     * PreviewRenderReflection, or null.
     */
    private static Method RENDER_BLOCK_METHOD;
    private static Method GET_BLOCK_LAYER_METHOD;
    /**
     * Line layer found by resolveLinesLayer; collectGhostOutlines falls back to
     * RenderTypes.lines() when this is null.
     */
    private static RenderType LINES_LAYER;

    private PreviewMoverClient() {
    }

    /**
     * Registers the per-frame callback, then runs the four reflection lookups once. Each lookup
     * catches its own errors, so init never fails because one of them is missing.
     */
    public static void init() {
        LevelRenderEvents.COLLECT_SUBMITS.register(ctx -> {
            PoseStack matrices = ctx.poseStack();
            // The camera position is read fresh each frame; every submitted block is translated by
            // its world position minus this value.
            Vec3 camPos = Minecraft.getInstance().gameRenderer.mainCamera().position();
            collectGhostCustomGeometry(matrices, camPos, ctx.submitNodeCollector());
        });
        resolveRenderBlock();
        resolveGetBlockLayer();
        LINES_LAYER = resolveLinesLayer();
        resolveDynamicTransforms();
    }

    private static void resolveDynamicTransforms() {
        try {
            // getDeclaredMethod looks only on RenderType itself, not its superclasses, and
            // setAccessible is needed because the member may not be public.
            WRITE_DYNAMIC_TRANSFORMS = RenderType.class.getDeclaredMethod(
                    "writeDynamicTransforms",
                    Matrix4f.class
            );
            WRITE_DYNAMIC_TRANSFORMS.setAccessible(true);
        } catch (Throwable ignored) {
            WRITE_DYNAMIC_TRANSFORMS = null;
        }
    }

    /**
     * Scans public methods of the block render manager for one named renderBlock with at least six
     * parameters whose first two are BlockState and BlockPos. getMethods returns no fixed order,
     * so when several match, whichever comes first wins.
     */
    private static void resolveRenderBlock() {
        try {
            Object brm = PreviewRenderReflection.getBlockRenderManager(Minecraft.getInstance());
            if (brm == null) {
                RENDER_BLOCK_METHOD = null;
                return;
            }
            for (Method m : brm.getClass().getMethods()) {
                if (!m.getName().equals("renderBlock")) continue;
                Class<?>[] p = m.getParameterTypes();
                if (p.length < 6) continue;
                if (p[0] != BlockState.class) continue;
                if (p[1] != BlockPos.class) continue;
                RENDER_BLOCK_METHOD = m;
                return;
            }
        } catch (Throwable ignored) {
        }
        // Reached when the manager has no matching method or when the scan throws.
        RENDER_BLOCK_METHOD = null;
    }

    /**
     * Takes the first public getBlockLayer on RenderTypes that accepts exactly one BlockState and
     * returns a RenderType subtype; null when none matches.
     */
    private static void resolveGetBlockLayer() {
        try {
            for (Method m : RenderTypes.class.getMethods()) {
                if (!m.getName().equals("getBlockLayer")) continue;
                Class<?>[] p = m.getParameterTypes();
                if (p.length != 1) continue;
                if (p[0] != BlockState.class) continue;
                if (!RenderType.class.isAssignableFrom(m.getReturnType())) continue;
                GET_BLOCK_LAYER_METHOD = m;
                return;
            }
        } catch (Throwable ignored) {
        }
        GET_BLOCK_LAYER_METHOD = null;
    }

    /**
     * Tries three zero-argument factories in a fixed order and returns the first non-null
     * RenderType; null when all three fail.
     */
    private static RenderType resolveLinesLayer() {
        RenderType rl = invokeStaticRenderLayer(RenderType.class, "getLines");
        if (rl != null) return rl;

        rl = invokeStaticRenderLayer(RenderTypes.class, "lines");
        if (rl != null) return rl;

        rl = invokeStaticRenderLayer(RenderType.class, "getDebugLines");
        if (rl != null) return rl;

        return null;
    }

    /**
     * Matches method names after lower-casing, so contains must itself be lower case to match
     * anything. An exception from any candidate ends the whole search with null.
     */
    private static RenderType findStaticRenderLayer(Class<?> owner, String contains) {
        try {
            for (Method m : owner.getMethods()) {
                if (!RenderType.class.isAssignableFrom(m.getReturnType())) continue;
                if (m.getParameterCount() != 0) continue;
                String n = m.getName().toLowerCase(Locale.ROOT);
                if (!n.contains(contains)) continue;
                Object out = m.invoke(null);
                if (out instanceof RenderType rl) return rl;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Returns null when the public no-arg method is absent, when it throws, or when its result is
     * not a RenderType.
     */
    private static RenderType invokeStaticRenderLayer(Class<?> owner, String method) {
        try {
            Method m = owner.getMethod(method);
            Object out = m.invoke(null);
            return out instanceof RenderType rl ? rl : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Asks the reflected getBlockLayer for the state's own layer. If that is missing, throws or
     * returns something else, translucentMovingBlock is used instead.
     */
    private static RenderType layerFor(BlockState state) {
        if (GET_BLOCK_LAYER_METHOD != null) {
            try {
                Object out = GET_BLOCK_LAYER_METHOD.invoke(null, state);
                if (out instanceof RenderType rl) return rl;
            } catch (Throwable ignored) {
            }
        }
        return RenderTypes.translucentMovingBlock();
    }

    /**
     * Compares the block's registry id in namespace:path string form against disabledBlockIds. A
     * null state or settings object, or an empty set, always means enabled.
     */
    private static boolean isDisabled(PreviewClientState st, BlockState state) {
        if (st == null || state == null || st.disabledBlockIds.isEmpty()) return false;
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return id != null && st.disabledBlockIds.contains(id.toString());
    }

    /**
     * Looks up the block's id string in blockReplacements and returns the target block's default
     * state, so properties of the source state such as facing are not carried over. An unparsable
     * or unregistered target keeps the original state.
     */
    private static BlockState replacementState(PreviewClientState st, BlockState state) {
        if (st == null || state == null || st.blockReplacements.isEmpty()) return state;

        Identifier sourceId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (sourceId == null) return state;

        String target = st.blockReplacements.get(sourceId.toString());
        if (target == null) return state;

        Identifier targetId = Identifier.tryParse(target);
        if (targetId == null || !BuiltInRegistries.BLOCK.containsKey(targetId)) return state;

        return BuiltInRegistries.BLOCK.getValue(targetId).defaultBlockState();
    }

    /**
     * An odd rot swaps the X and Z extents. Example: sizeX 5, sizeZ 3, rot 1 gives ex 3 and ez 5,
     * so the box spans 3 on X and 5 on Z from the anchor. A negative odd rot also gives a nonzero
     * remainder, so the extents swap as well.
     */
    private static AABB transformedBounds(PreviewClientState st) {
        int sx = st.sizeX;
        int sy = st.sizeY;
        int sz = st.sizeZ;
        int ex = (st.rot % 2 == 0) ? sx : sz;
        int ez = (st.rot % 2 == 0) ? sz : sx;
        BlockPos a = st.anchor;
        return new AABB(a.getX(), a.getY(), a.getZ(),
                a.getX() + ex, a.getY() + sy, a.getZ() + ez);
    }

    /**
     * Submits each visible entry as a moving block that carries the level's biome, cardinal
     * lighting and light engine, so the world's lighting applies. In the custom-geometry path, by
     * contrast, the light value is fixed.
     */
    private static void collectGhostSubmits(PoseStack matrices, Vec3 cameraPos, SubmitNodeCollector submitNodeCollector) {
        Minecraft client = Minecraft.getInstance();
        if (submitNodeCollector == null || client.level == null || client.player == null) return;

        PreviewClientState st = PreviewClientState.INSTANCE;
        if (!st.hasSchematic() || !st.showPreview) return;

        int sx = st.sizeX;
        int sz = st.sizeZ;

        int rendered = 0;
        int maxPerFrame = Math.min(MAX_GHOST_BLOCKS_PER_FRAME, st.getRenderLimitClamped());
        // The reduced surface list is used whenever it has entries; otherwise every block is
        // walked.
        List<PreviewClientState.BlockEntry> renderEntries = st.surfaceBlocks.isEmpty() ? st.blocks : st.surfaceBlocks;
        for (PreviewClientState.BlockEntry be : renderEntries) {
            // Only blocks actually submitted count toward the limit; skipped entries cost nothing.
            if (rendered >= maxPerFrame) break;
            if (be.state == null || be.state.isAir()) continue;
            if (isDisabled(st, be.state)) continue;

            BlockPos transformed = RotationUtil.transformRel(be.relPos, st.rot, st.flipX, st.flipZ, sx, sz);
            BlockPos p = st.anchor.offset(transformed);
            if (!isNearCamera(p, cameraPos)) continue;

            // The replacement runs before the rotation and flip, so the replacement block's
            // default state is the one that gets turned.
            BlockState transformedState = RotationUtil.transformState(replacementState(st, be.state), st.rot, st.flipX, st.flipZ);
            // Only MODEL shapes have a baked block model to draw; every other shape is skipped.
            if (transformedState.getRenderShape() != RenderShape.MODEL) continue;
            MovingBlockRenderState movingState = new MovingBlockRenderState();
            movingState.randomSeedPos = p;
            movingState.blockPos = p;
            movingState.blockState = transformedState;
            movingState.biome = client.level.getBiome(p);
            movingState.cardinalLighting = client.level.cardinalLighting();
            movingState.lightEngine = client.level.getLightEngine();

            matrices.pushPose();
            matrices.translate(
                    p.getX() - cameraPos.x,
                    p.getY() - cameraPos.y,
                    p.getZ() - cameraPos.z
            );
            submitNodeCollector.submitMovingBlock(matrices, movingState, GHOST_TINT);
            matrices.popPose();
            rendered++;
        }
    }

    /**
     * The path registered in init. Each entry becomes one custom-geometry submission of its model
     * quads in the shared translucent moving-block layer, with faces against other ghost blocks
     * dropped.
     */
    private static void collectGhostCustomGeometry(PoseStack matrices,
                                                   Vec3 cameraPos,
                                                   SubmitNodeCollector submitNodeCollector) {
        Minecraft client = Minecraft.getInstance();
        if (submitNodeCollector == null || client.level == null || client.player == null) return;

        PreviewClientState st = PreviewClientState.INSTANCE;
        if (!st.hasSchematic() || !st.showPreview) return;

        BlockStateModelSet models = client.getModelManager().getBlockStateModelSet();
        // Must run before the loop, because the face test inside the callback reads
        // CACHED_WORLD_POSITIONS for the current dataVersion.
        rebuildSectionCacheIfNeeded(st);

        int sx = st.sizeX;
        int sz = st.sizeZ;
        int rendered = 0;
        int maxPerFrame = Math.min(MAX_GHOST_BLOCKS_PER_FRAME, st.getRenderLimitClamped());
        // Every block uses this one layer whatever its usual layer is, so all ghosts blend the
        // same way.
        RenderType ghostLayer = RenderTypes.translucentMovingBlock();
        List<PreviewClientState.BlockEntry> renderEntries = st.surfaceBlocks.isEmpty() ? st.blocks : st.surfaceBlocks;

        for (PreviewClientState.BlockEntry be : renderEntries) {
            if (rendered >= maxPerFrame) break;
            if (be.state == null || be.state.isAir()) continue;
            if (isDisabled(st, be.state)) continue;

            BlockPos transformed = RotationUtil.transformRel(be.relPos, st.rot, st.flipX, st.flipZ, sx, sz);
            BlockPos p = st.anchor.offset(transformed);
            if (!isNearCamera(p, cameraPos)) continue;

            BlockState transformedState = RotationUtil.transformState(replacementState(st, be.state), st.rot, st.flipX, st.flipZ);
            if (transformedState.getRenderShape() != RenderShape.MODEL) continue;
            BlockStateModel model = models.get(transformedState);
            // The seed comes from the state and the position, so a block with random model
            // variants picks the same variant at that spot on every frame.
            RandomSource random = RandomSource.create(transformedState.getSeed(p));
            List<BlockStateModelPart> parts = new ArrayList<>();
            model.collectParts(random, parts);
            if (parts.isEmpty()) continue;

            matrices.pushPose();
            matrices.translate(
                    p.getX() - cameraPos.x,
                    p.getY() - cameraPos.y,
                    p.getZ() - cameraPos.z
            );

            // An immutable copy is captured with p, because the callback writes the quads only
            // when the collector invokes it.
            List<BlockStateModelPart> renderParts = List.copyOf(parts);
            submitNodeCollector.submitCustomGeometry(matrices, ghostLayer, (pose, vertexConsumer) -> {
                QuadInstance quad = new QuadInstance();
                quad.setColor(GHOST_TINT);
                // A fixed light value, so ghost quads do not follow the world's light at their
                // position.
                quad.setLightCoords(15728880);
                quad.setOverlayCoords(OverlayTexture.NO_OVERLAY);
                for (BlockStateModelPart part : renderParts) {
                    for (Direction direction : Direction.values()) {
                        // Faces touching another ghost block are hidden.
                        if (CACHED_WORLD_POSITIONS.contains(p.relative(direction).asLong())) continue;
                        for (BakedQuad bakedQuad : part.getQuads(direction)) {
                            vertexConsumer.putBakedQuad(pose, bakedQuad, quad);
                        }
                    }
                    // Quads with no cull direction are always written, even when every neighbour
                    // is a ghost block.
                    for (BakedQuad bakedQuad : part.getQuads(null)) {
                        vertexConsumer.putBakedQuad(pose, bakedQuad, quad);
                    }
                }
            });
            matrices.popPose();
            rendered++;
        }
    }

    /**
     * Sends a single line-geometry submission that draws a unit box around each entry in its own
     * outlineColor. Unlike the other paths it applies no distance test and no replacement or
     * render-shape check, so non-MODEL blocks are outlined too.
     */
    private static void collectGhostOutlines(PoseStack matrices,
                                             Vec3 cameraPos,
                                             SubmitNodeCollector submitNodeCollector) {
        Minecraft client = Minecraft.getInstance();
        if (submitNodeCollector == null || client.level == null || client.player == null) return;

        PreviewClientState st = PreviewClientState.INSTANCE;
        if (!st.hasSchematic() || !st.showPreview) return;

        int maxBlocks = Math.min(MAX_GHOST_BLOCKS_PER_FRAME, st.getRenderLimitClamped());
        // A limit of zero or below submits nothing at all.
        if (maxBlocks <= 0) return;

        int sx = st.sizeX;
        int sz = st.sizeZ;
        RenderType lineLayer = LINES_LAYER != null ? LINES_LAYER : RenderTypes.lines();

        submitNodeCollector.submitCustomGeometry(matrices, lineLayer, (pose, vertexConsumer) -> {
            // The counter lives inside the callback, so the limit is applied afresh each time the
            // collector runs it.
            int rendered = 0;
            // The entry list is read when the callback runs, not when it is submitted.
            List<PreviewClientState.BlockEntry> renderEntries = st.surfaceBlocks.isEmpty() ? st.blocks : st.surfaceBlocks;
            for (PreviewClientState.BlockEntry entry : renderEntries) {
                if (rendered >= maxBlocks) break;
                if (entry.state == null || entry.state.isAir()) continue;
                if (isDisabled(st, entry.state)) continue;

                BlockPos transformed = RotationUtil.transformRel(entry.relPos, st.rot, st.flipX, st.flipZ, sx, sz);
                BlockPos worldPos = st.anchor.offset(transformed);
                // Box corners are camera-relative world coordinates; drawBox passes them straight
                // to the vertex consumer.
                AABB box = new AABB(
                        worldPos.getX() - cameraPos.x,
                        worldPos.getY() - cameraPos.y,
                        worldPos.getZ() - cameraPos.z,
                        worldPos.getX() + 1.0D - cameraPos.x,
                        worldPos.getY() + 1.0D - cameraPos.y,
                        worldPos.getZ() + 1.0D - cameraPos.z
                );
                drawBox(vertexConsumer, box, entry.outlineColor);
                rendered++;
            }
        });
    }

    /**
     * Draws from the section cache, skipping whole sections whose centre is beyond the distance
     * limit. Because the section order is unspecified, which blocks the limit cuts off does not
     * depend on how near they are.
     */
    private static void collectCachedGhostBlocks(PoseStack matrices,
                                                 Vec3 cameraPos,
                                                 SubmitNodeCollector submitNodeCollector) {
        Minecraft client = Minecraft.getInstance();
        if (submitNodeCollector == null || client.level == null || client.player == null) return;

        PreviewClientState st = PreviewClientState.INSTANCE;
        if (!st.hasSchematic() || !st.showPreview) return;

        rebuildSectionCacheIfNeeded(st);

        int rendered = 0;
        int maxBlocks = Math.min(MAX_GHOST_BLOCKS_PER_FRAME, st.getRenderLimitClamped());
        for (CachedSection section : CACHED_SECTIONS) {
            if (section.distanceSquared(cameraPos) > MAX_GHOST_DISTANCE_SQUARED) continue;

            for (CachedGhostBlock block : section.blocks) {
                // return rather than break, so reaching the limit stops every remaining section as
                // well.
                if (rendered >= maxBlocks) return;

                MovingBlockRenderState movingState = new MovingBlockRenderState();
                movingState.randomSeedPos = block.pos;
                movingState.blockPos = block.pos;
                movingState.blockState = block.state;
                movingState.biome = client.level.getBiome(block.pos);
                movingState.cardinalLighting = client.level.cardinalLighting();
                movingState.lightEngine = client.level.getLightEngine();

                matrices.pushPose();
                matrices.translate(
                        block.pos.getX() - cameraPos.x,
                        block.pos.getY() - cameraPos.y,
                        block.pos.getZ() - cameraPos.z
                );
                submitNodeCollector.submitMovingBlock(matrices, movingState, GHOST_TINT);
                matrices.popPose();
                rendered++;
            }
        }
    }

    /**
     * Only a change of st.dataVersion starts a rebuild; rot, flips, anchor, disabled ids and
     * replacements are read only during one. Both static collections are cleared first, so readers
     * never see a mix of old and new data.
     */
    private static void rebuildSectionCacheIfNeeded(PreviewClientState st) {
        if (cachedDataVersion == st.dataVersion) return;

        CACHED_SECTIONS.clear();
        CACHED_WORLD_POSITIONS.clear();
        Map<Long, CachedSection> sections = new HashMap<>();
        List<PreviewClientState.BlockEntry> entries = st.surfaceBlocks.isEmpty() ? st.blocks : st.surfaceBlocks;

        for (PreviewClientState.BlockEntry entry : entries) {
            if (entry.state == null || entry.state.isAir()) continue;
            if (isDisabled(st, entry.state)) continue;

            BlockPos transformed = RotationUtil.transformRel(entry.relPos, st.rot, st.flipX, st.flipZ, st.sizeX, st.sizeZ);
            BlockPos worldPos = st.anchor.offset(transformed);
            // Recorded before the render-shape check, so non-MODEL ghost blocks still hide the
            // faces of their neighbours.
            CACHED_WORLD_POSITIONS.add(worldPos.asLong());
            BlockState state = RotationUtil.transformState(replacementState(st, entry.state), st.rot, st.flipX, st.flipZ);
            if (state.getRenderShape() != RenderShape.MODEL) continue;

            // An arithmetic shift floors toward negative infinity: x = -1 gives section -1 (origin
            // -16), x = -17 gives -2, and x = 15 gives 0.
            int sectionX = worldPos.getX() >> 4;
            int sectionY = worldPos.getY() >> 4;
            int sectionZ = worldPos.getZ() >> 4;
            // Section coordinates are packed with BlockPos.asLong only as a map key, so blocks in
            // the same 16-block cube share one CachedSection.
            long key = BlockPos.asLong(sectionX, sectionY, sectionZ);
            CachedSection section = sections.computeIfAbsent(
                    key,
                    ignored -> new CachedSection(sectionX, sectionY, sectionZ)
            );
            section.blocks.add(new CachedGhostBlock(worldPos, state));
        }

        CACHED_SECTIONS.addAll(sections.values());
        // The version is stored only after the lists are filled, so an exception during the
        // rebuild leads to another attempt on the next call.
        cachedDataVersion = st.dataVersion;
    }

    /**
     * One ghost block in final form: world position and the state after replacement, rotation and
     * flip.
     */
    private static final class CachedGhostBlock {
        final BlockPos pos;
        final BlockState state;

        CachedGhostBlock(BlockPos pos, BlockState state) {
            this.pos = pos;
            this.state = state;
        }
    }

    /**
     * A 16-block cube of cached ghosts. For section (2, -1, 0) the origin is (32, -16, 0) and the
     * centre is (40, -8, 8).
     */
    private static final class CachedSection {
        final int originX;
        final int originY;
        final int originZ;
        final double centerX;
        final double centerY;
        final double centerZ;
        final List<CachedGhostBlock> blocks = new ArrayList<>();

        CachedSection(int sectionX, int sectionY, int sectionZ) {
            this.originX = sectionX * 16;
            this.originY = sectionY * 16;
            this.originZ = sectionZ * 16;
            this.centerX = originX + 8.0D;
            this.centerY = originY + 8.0D;
            this.centerZ = originZ + 8.0D;
        }

        /**
         * Measured to the cube's centre, not its nearest point, so a section whose centre is just
         * past the limit is skipped even when some of its blocks are closer.
         */
        double distanceSquared(Vec3 cameraPos) {
            double dx = centerX - cameraPos.x;
            double dy = centerY - cameraPos.y;
            double dz = centerZ - cameraPos.z;
            return dx * dx + dy * dy + dz * dz;
        }
    }

    /**
     * Draws each cached section from its own prebuilt vertex buffer. The transform is worldPose
     * followed by a shift to the section origin relative to the camera. The subtraction runs in
     * double before the float cast, which keeps precision at large world coordinates.
     */
    private static void renderGpuPreview(PoseStack worldPose) {
        if (gpuRenderingFailed) return;

        Minecraft client = Minecraft.getInstance();
        PreviewClientState st = PreviewClientState.INSTANCE;
        if (client.level == null || client.player == null || !st.hasSchematic() || !st.showPreview) {
            gpuRenderingActive = false;
            return;
        }

        try {
            // Throwing sends control to the catch below, which closes the buffers and latches
            // gpuRenderingFailed.
            if (WRITE_DYNAMIC_TRANSFORMS == null) throw new IllegalStateException("Dynamic transform API unavailable");

            // Order matters: the GPU meshes are built from CACHED_SECTIONS, so the section cache
            // must be current first.
            rebuildSectionCacheIfNeeded(st);
            rebuildGpuMeshesIfNeeded(client, st);
            Vec3 camera = client.gameRenderer.mainCamera().position();
            RenderType renderType = RenderTypes.translucentMovingBlock();
            // A shared index buffer for quad topology; getBuffer is asked for each section's index
            // count before the draw.
            RenderSystem.AutoStorageIndexBuffer sequential = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);

            for (GpuSection section : GPU_SECTIONS) {
                if (section.distanceSquared(camera) > MAX_GHOST_DISTANCE_SQUARED) continue;

                // Copied so the per-section translate leaves worldPose's matrix untouched.
                Matrix4f transform = new Matrix4f(worldPose.last().pose());
                transform.translate(
                        (float) (section.originX - camera.x),
                        (float) (section.originY - camera.y),
                        (float) (section.originZ - camera.z)
                );

                // The per-section transform is written into a dynamic-transform slice, which
                // replaces the base slice while pipeline, target, scissor and textures stay the
                // same.
                GpuBufferSlice dynamic = (GpuBufferSlice) WRITE_DYNAMIC_TRANSFORMS.invoke(renderType, transform);
                PreparedRenderType base = renderType.prepare();
                PreparedRenderType prepared = new PreparedRenderType(
                        base.pipeline(),
                        base.outputTarget(),
                        dynamic,
                        base.scissorState(),
                        base.textures()
                );
                GpuBuffer indexBuffer = sequential.getBuffer(section.indexCount);
                prepared.drawFromBuffer(
                        section.vertexBuffer,
                        indexBuffer,
                        sequential.type(),
                        0,
                        0,
                        section.indexCount
                );
            }
            // True whenever any section buffers exist, even if every one was skipped for distance
            // this frame.
            gpuRenderingActive = !GPU_SECTIONS.isEmpty();
        } catch (Throwable error) {
            // Any failure disables the GPU path for the rest of the session.
            closeGpuMeshes();
            gpuRenderingActive = false;
            gpuRenderingFailed = true;
        }
    }

    /**
     * Builds one GPU vertex buffer per cached section, after closing the previous ones. Vertices
     * are written relative to the section origin, between 0 and 16, and renderGpuPreview adds the
     * world offset at draw time.
     */
    private static void rebuildGpuMeshesIfNeeded(Minecraft client, PreviewClientState st) {
        if (gpuDataVersion == st.dataVersion) return;
        closeGpuMeshes();
        BlockStateModelSet models = client.getModelManager().getBlockStateModelSet();

        for (CachedSection section : CACHED_SECTIONS) {
            // A scratch buffer per section with a starting capacity of 1048576 bytes; the finally
            // block closes it even when building throws.
            ByteBufferBuilder bytes = new ByteBufferBuilder(1048576);
            try {
                BufferBuilder builder = new BufferBuilder(
                        bytes,
                        PrimitiveTopology.QUADS,
                        DefaultVertexFormat.BLOCK
                );
                PoseStack poses = new PoseStack();

                for (CachedGhostBlock block : section.blocks) {
                    BlockStateModel model = models.get(block.state);
                    RandomSource random = RandomSource.create(block.state.getSeed(block.pos));
                    List<BlockStateModelPart> parts = new ArrayList<>();
                    model.collectParts(random, parts);
                    if (parts.isEmpty()) continue;

                    poses.pushPose();
                    poses.translate(
                            block.pos.getX() - section.originX,
                            block.pos.getY() - section.originY,
                            block.pos.getZ() - section.originZ
                    );
                    QuadInstance quad = new QuadInstance();
                    quad.setColor(GHOST_TINT);
                    quad.setLightCoords(15728880);
                    quad.setOverlayCoords(OverlayTexture.NO_OVERLAY);
                    for (BlockStateModelPart part : parts) {
                        // Unlike the custom-geometry path, no neighbour test is made here, so
                        // every face of every block goes into the mesh.
                        for (Direction direction : Direction.values()) {
                            for (BakedQuad bakedQuad : part.getQuads(direction)) {
                                builder.putBakedQuad(poses.last(), bakedQuad, quad);
                            }
                        }
                        for (BakedQuad bakedQuad : part.getQuads(null)) {
                            builder.putBakedQuad(poses.last(), bakedQuad, quad);
                        }
                    }
                    poses.popPose();
                }

                MeshData mesh = builder.build();
                // A section whose blocks produced no quads yields no buffer; a non-null empty mesh
                // is closed before skipping.
                if (mesh == null || mesh.drawState().indexCount() <= 0) {
                    if (mesh != null) mesh.close();
                    continue;
                }
                // The GPU buffer is created from the mesh's vertex data while the mesh is still
                // open; try-with-resources closes the mesh afterwards.
                try (MeshData data = mesh) {
                    GpuBuffer vertexBuffer = RenderSystem.getDevice().createBuffer(
                            () -> "AutoBuild ghost section",
                            40,
                            mesh.vertexBuffer()
                    );
                    GPU_SECTIONS.add(new GpuSection(section, vertexBuffer, mesh.drawState().indexCount()));
                }
            } finally {
                bytes.close();
            }
        }
        // If an exception escapes the loop, the version is not stored, and sections already added
        // stay in GPU_SECTIONS until renderGpuPreview's catch closes them.
        gpuDataVersion = st.dataVersion;
    }

    /**
     * Skips buffers that are already closed, then empties the list and resets gpuDataVersion so
     * the next rebuild cannot be skipped.
     */
    private static void closeGpuMeshes() {
        for (GpuSection section : GPU_SECTIONS) {
            if (section.vertexBuffer != null && !section.vertexBuffer.isClosed()) {
                section.vertexBuffer.close();
            }
        }
        GPU_SECTIONS.clear();
        gpuDataVersion = Integer.MIN_VALUE;
    }

    /**
     * Copies the origin and centre of its CachedSection without its block list, along with the
     * uploaded buffer and the index count to draw.
     */
    private static final class GpuSection {
        final int originX;
        final int originY;
        final int originZ;
        final double centerX;
        final double centerY;
        final double centerZ;
        final GpuBuffer vertexBuffer;
        final int indexCount;

        GpuSection(CachedSection section, GpuBuffer vertexBuffer, int indexCount) {
            this.originX = section.originX;
            this.originY = section.originY;
            this.originZ = section.originZ;
            this.centerX = section.centerX;
            this.centerY = section.centerY;
            this.centerZ = section.centerZ;
            this.vertexBuffer = vertexBuffer;
            this.indexCount = indexCount;
        }

        double distanceSquared(Vec3 camera) {
            double dx = centerX - camera.x;
            double dy = centerY - camera.y;
            double dz = centerZ - camera.z;
            return dx * dx + dy * dy + dz * dz;
        }
    }

    /**
     * Measured from the block's centre. A block at (10, 64, 10) with the camera at (100.5, 64.5,
     * 10.5) has dx 90 and dy, dz 0, giving 8100 <= 9216, so it is kept.
     */
    private static boolean isNearCamera(BlockPos pos, Vec3 cameraPos) {
        double dx = pos.getX() + 0.5D - cameraPos.x;
        double dy = pos.getY() + 0.5D - cameraPos.y;
        double dz = pos.getZ() + 0.5D - cameraPos.z;
        return dx * dx + dy * dy + dz * dz <= MAX_GHOST_DISTANCE_SQUARED;
    }

    /**
     * Fills arguments by position, on the assumption that parameters three to five take the level,
     * the pose stack and the vertex consumer. A type mismatch makes invoke throw, which is
     * swallowed, so nothing is drawn.
     */
    private static void invokeRenderBlock(Object brm,
                                          BlockState state,
                                          BlockPos worldPos,
                                          PoseStack matrices,
                                          VertexConsumer vc) {
        try {
            Object world = Minecraft.getInstance().level;
            if (world == null) return;

            Class<?>[] p = RENDER_BLOCK_METHOD.getParameterTypes();
            Object[] args = new Object[p.length];

            int i = 0;
            args[i++] = state;
            args[i++] = worldPos;
            args[i++] = world;
            args[i++] = matrices;
            args[i++] = vc;
            // Fill the remaining parameters with neutral defaults by type.
            for (; i < p.length; i++) {
                // Any parameter type whose name ends in Random gets a fresh unseeded RandomSource;
                // other object types get null.
                Class<?> c = p[i];
                if (c == boolean.class) args[i] = false;
                else if (c.getName().endsWith("Random")) args[i] = RandomSource.create();
                else if (c == long.class) args[i] = 0L;
                else if (c == int.class) args[i] = 0;
                else args[i] = null;
            }
            RENDER_BLOCK_METHOD.invoke(brm, args);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Twelve edges: four round the bottom face, four round the top, and four vertical ones joining
     * them.
     */
    private static void drawBox(VertexConsumer vc, AABB b, int argb) {
        line(vc, b.minX, b.minY, b.minZ, b.maxX, b.minY, b.minZ, argb);
        line(vc, b.maxX, b.minY, b.minZ, b.maxX, b.minY, b.maxZ, argb);
        line(vc, b.maxX, b.minY, b.maxZ, b.minX, b.minY, b.maxZ, argb);
        line(vc, b.minX, b.minY, b.maxZ, b.minX, b.minY, b.minZ, argb);

        line(vc, b.minX, b.maxY, b.minZ, b.maxX, b.maxY, b.minZ, argb);
        line(vc, b.maxX, b.maxY, b.minZ, b.maxX, b.maxY, b.maxZ, argb);
        line(vc, b.maxX, b.maxY, b.maxZ, b.minX, b.maxY, b.maxZ, argb);
        line(vc, b.minX, b.maxY, b.maxZ, b.minX, b.maxY, b.minZ, argb);

        line(vc, b.minX, b.minY, b.minZ, b.minX, b.maxY, b.minZ, argb);
        line(vc, b.maxX, b.minY, b.minZ, b.maxX, b.maxY, b.minZ, argb);
        line(vc, b.maxX, b.minY, b.maxZ, b.maxX, b.maxY, b.maxZ, argb);
        line(vc, b.minX, b.minY, b.maxZ, b.minX, b.maxY, b.maxZ, argb);
    }

    /**
     * Each segment is two vertices with the same color, an upward normal and line width 1.
     */
    private static void line(VertexConsumer vc,
                             double x1, double y1, double z1,
                             double x2, double y2, double z2,
                             int argb) {
        vc.addVertex((float) x1, (float) y1, (float) z1)
                .setColor(argb)
                .setNormal(0.0F, 1.0F, 0.0F)
                .setLineWidth(1.0F);
        vc.addVertex((float) x2, (float) y2, (float) z2)
                .setColor(argb)
                .setNormal(0.0F, 1.0F, 0.0F)
                .setLineWidth(1.0F);
    }

    /**
     * A block view where preview states at world positions take precedence over the level.
     * Positions are taken relative to base, and tint, light, height and light engine all come from
     * the level.
     */
    private static final class PreviewRenderView implements BlockAndTintGetter {
        private final ClientLevel world;
        private final Long2ObjectOpenHashMap<BlockState> preview;
        private final Long2ObjectOpenHashMap<BlockEntity> blockEntities;
        private BlockPos base = BlockPos.ZERO;

        PreviewRenderView(ClientLevel world,
                          Long2ObjectOpenHashMap<BlockState> preview,
                          Long2ObjectOpenHashMap<BlockEntity> blockEntities) {
            this.world = world;
            this.preview = preview;
            this.blockEntities = blockEntities;
        }

        void setBase(BlockPos base) {
            this.base = base;
        }

        private BlockPos toWorldPos(BlockPos pos) {
            // The identity check returns base for the shared ZERO constant without making a new
            // position; any other zero position goes through offset and gives the same result.
            if (pos == BlockPos.ZERO) return base;
            return base.offset(pos);
        }

        @Override
        public BlockState getBlockState(BlockPos pos) {
            BlockPos wp = toWorldPos(pos);
            BlockState previewState = preview.get(wp.asLong());
            // Example: base (100, 64, 100) and pos (1, 0, 0) look up (101, 64, 100), first in
            // preview and then in the level.
            return previewState != null ? previewState : world.getBlockState(wp);
        }

        @Override
        public FluidState getFluidState(BlockPos pos) {
            BlockPos wp = toWorldPos(pos);
            BlockState previewState = preview.get(wp.asLong());
            // A preview state also supplies the fluid, so a ghost block hides whatever fluid the
            // level has there.
            if (previewState != null) return previewState.getFluidState();
            return world.getFluidState(wp);
        }

        @Override
        public int getBlockTint(BlockPos pos, ColorResolver resolver) {
            return world.getBlockTint(toWorldPos(pos), resolver);
        }

        @Override
        public CardinalLighting cardinalLighting() {
            return world.cardinalLighting();
        }

        @Override
        public int getBrightness(LightLayer type, BlockPos pos) {
            return world.getBrightness(type, toWorldPos(pos));
        }

        @Override
        public LevelLightEngine getLightEngine() {
            return world.getChunkSource().getLightEngine();
        }

        @Override
        public int getHeight() {
            return world.getHeight();
        }

        @Override
        public int getMinY() {
            return world.getMinY();
        }

        /**
         * Only block entities in the supplied map are returned; the level's own block entities are
         * never consulted.
         */
        public BlockEntity getBlockEntity(BlockPos pos) {
            BlockPos wp = toWorldPos(pos);
            return blockEntities.get(wp.asLong());
        }
    }
}
