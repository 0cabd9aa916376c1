// Stand-in for Minecraft's RenderType: a named kind of geometry (lines, translucent blocks, ...); the host's
// FrameRecorder sorts submitted geometry by it. No GPU state behind it.
package net.minecraft.client.renderer.rendertype;

public class RenderType {
    private final String name;

    RenderType(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    /**
     * This always throws, because this stub has no pipeline to prepare.
     */
    public PreparedRenderType prepare() {
        throw new UnsupportedOperationException("stand-in: no GPU pipelines");
    }

    @Override
    public String toString() {
        return "RenderType[" + name + "]";
    }
}
