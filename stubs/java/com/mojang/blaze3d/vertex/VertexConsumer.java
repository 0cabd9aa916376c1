// Stand-in for Blaze3D's VertexConsumer: receives vertices (fluent attribute setters) and baked quads.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import org.joml.Vector3f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int argb);

    VertexConsumer setNormal(float x, float y, float z);

    VertexConsumer setLineWidth(float width);

    void putBakedQuad(PoseStack.Pose pose, BakedQuad quad, QuadInstance instance);

    /** Adds a vertex taken through the pose's matrix. */
    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f v = pose.pose().transformPosition(x, y, z, new Vector3f());
        return addVertex(v.x, v.y, v.z);
    }

    /** Sets a normal turned by the pose's matrix (direction only, normalised). */
    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        // Uses the position matrix; real Minecraft uses the pose's normal matrix, which differs
        // under non-uniform scale.
        Vector3f n = pose.pose().transformDirection(x, y, z, new Vector3f());
        if (n.lengthSquared() > 0) n.normalize();
        return setNormal(n.x, n.y, n.z);
    }
}
