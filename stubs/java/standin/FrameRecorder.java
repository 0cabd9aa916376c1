// Stand-in host's world-render pass: fires LevelRenderEvents.COLLECT_SUBMITS with a fresh PoseStack and a recording
// SubmitNodeCollector, then runs every submitted geometry renderer (with the pose captured at submit time) into a
// recording VertexConsumer, and sums up the ghost blocks (translucent moving-block quads) and the line box in world
// coordinates (camera-relative geometry + Minecraft.getInstance().gameRenderer.mainCamera().position()).
package standin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class FrameRecorder {
    private FrameRecorder() {
    }

    public static Frame render() {
        Vec3 cam = Minecraft.getInstance().gameRenderer.mainCamera().position();
        PoseStack poseStack = new PoseStack();
        Collector collector = new Collector();
        LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(new LevelRenderContext() {
            @Override
            public PoseStack poseStack() { return poseStack; }

            @Override
            public SubmitNodeCollector submitNodeCollector() { return collector; }
        });

        Frame frame = new Frame();
        for (Submit s : collector.submits) {
            Recorder rec = new Recorder(s.pose.pose(), cam);
            s.renderer.render(s.pose, rec);
            if (s.type == RenderTypes.translucentMovingBlock() && rec.quads > 0) {
                Vector3f t = s.pose.pose().getTranslation(new Vector3f());
                // The translation is float (block - camera); a small epsilon keeps rounding from flooring a block down.
                frame.addGhost(new BlockPos((int) Math.floor(t.x + cam.x + 1e-3), (int) Math.floor(t.y + cam.y + 1e-3),
                        (int) Math.floor(t.z + cam.z + 1e-3)), rec.quads);
            } else if (s.type == RenderTypes.lines() && rec.vertices > 0) {
                frame.addLines(rec);
            }
        }
        return frame;
    }

    /** What one frame drew: ghost blocks with their block box, and the box around all line vertices (null = none). */
    public static final class Frame {
        public int ghostBlocks;
        public int ghostQuads;
        public BlockPos ghostMin;
        public BlockPos ghostMax;
        public int lineVertices;
        public Vec3 lineMin;
        public Vec3 lineMax;

        void addGhost(BlockPos p, int quads) {
            ghostBlocks++;
            ghostQuads += quads;
            ghostMin = ghostMin == null ? p : new BlockPos(Math.min(ghostMin.getX(), p.getX()),
                    Math.min(ghostMin.getY(), p.getY()), Math.min(ghostMin.getZ(), p.getZ()));
            ghostMax = ghostMax == null ? p : new BlockPos(Math.max(ghostMax.getX(), p.getX()),
                    Math.max(ghostMax.getY(), p.getY()), Math.max(ghostMax.getZ(), p.getZ()));
        }

        void addLines(Recorder r) {
            lineVertices += r.vertices;
            lineMin = lineMin == null ? r.min : new Vec3(Math.min(lineMin.x, r.min.x), Math.min(lineMin.y, r.min.y),
                    Math.min(lineMin.z, r.min.z));
            lineMax = lineMax == null ? r.max : new Vec3(Math.max(lineMax.x, r.max.x), Math.max(lineMax.y, r.max.y),
                    Math.max(lineMax.z, r.max.z));
        }

        public String describe() {
            String ghosts = "ghost blocks: " + ghostBlocks;
            if (ghostMin != null) ghosts += ", box " + ghostMin.toShortString() + " -> " + ghostMax.toShortString();
            String lines = lineMin == null ? "selection outline: none"
                    : "selection outline: box " + num(lineMin.x) + ", " + num(lineMin.y) + ", " + num(lineMin.z)
                    + " -> " + num(lineMax.x) + ", " + num(lineMax.y) + ", " + num(lineMax.z);
            return ghosts + "\n" + lines;
        }

        /** Rounds to 2 decimals; whole numbers print without a fraction ("4", "-0.5"). */
        private static String num(double v) {
            double r = Math.round(v * 100) / 100.0;
            return r == Math.rint(r) ? Long.toString((long) r) : Double.toString(r);
        }
    }

    private record Submit(PoseStack.Pose pose, RenderType type, SubmitNodeCollector.CustomGeometryRenderer renderer) {}

    private static final class Collector implements SubmitNodeCollector {
        final List<Submit> submits = new ArrayList<>();

        @Override
        public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
            // Capture a copy: the caller pops (or changes) its pose after submitting.
            PoseStack copy = new PoseStack();
            copy.last().pose().set(poseStack.last().pose());
            submits.add(new Submit(copy.last(), renderType, renderer));
        }

        @Override
        public void submitMovingBlock(PoseStack poseStack, MovingBlockRenderState state, int color) {
            // Drawn like a ghost block: the state's model quads, tinted, as translucent moving-block geometry.
            submitCustomGeometry(poseStack, RenderTypes.translucentMovingBlock(), (pose, consumer) -> {
                List<BlockStateModelPart> parts = new ArrayList<>();
                BlockPos seedPos = state.randomSeedPos != null ? state.randomSeedPos : BlockPos.ZERO;
                Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(state.blockState)
                        .collectParts(RandomSource.create(state.blockState.getSeed(seedPos)), parts);
                QuadInstance instance = new QuadInstance();
                instance.setColor(color);
                for (BlockStateModelPart part : parts) {
                    for (Direction d : Direction.values()) for (BakedQuad q : part.getQuads(d)) consumer.putBakedQuad(pose, q, instance);
                    for (BakedQuad q : part.getQuads(null)) consumer.putBakedQuad(pose, q, instance);
                }
            });
        }
    }

    /** Counts quads and vertices; each vertex goes through the pose matrix, then gets the camera position added. */
    private static final class Recorder implements VertexConsumer {
        final Matrix4f pose;
        final Vec3 cam;
        int quads;
        int vertices;
        Vec3 min;
        Vec3 max;

        Recorder(Matrix4f pose, Vec3 cam) {
            this.pose = pose;
            this.cam = cam;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            return vertex(pose, x, y, z);
        }

        @Override
        public VertexConsumer addVertex(PoseStack.Pose p, float x, float y, float z) {
            return vertex(p.pose(), x, y, z);
        }

        private VertexConsumer vertex(Matrix4f m, float x, float y, float z) {
            Vector3f v = m.transformPosition(x, y, z, new Vector3f());
            Vec3 w = new Vec3(v.x + cam.x, v.y + cam.y, v.z + cam.z);
            min = min == null ? w : new Vec3(Math.min(min.x, w.x), Math.min(min.y, w.y), Math.min(min.z, w.z));
            max = max == null ? w : new Vec3(Math.max(max.x, w.x), Math.max(max.y, w.y), Math.max(max.z, w.z));
            vertices++;
            return this;
        }

        @Override
        public VertexConsumer setColor(int argb) { return this; }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) { return this; }

        @Override
        public VertexConsumer setLineWidth(float width) { return this; }

        @Override
        public void putBakedQuad(PoseStack.Pose p, BakedQuad quad, QuadInstance instance) { quads++; }
    }
}
