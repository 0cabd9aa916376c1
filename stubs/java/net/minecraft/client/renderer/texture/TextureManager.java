// Stand-in for Minecraft's TextureManager: textures by id; registering over an id or releasing it closes the old texture.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public void release(Identifier id) {
        AbstractTexture old = textures.remove(id);
        if (old != null) old.close();
    }

    /**
     * An id that was never registered gives null here. Minecraft's TextureManager instead loads
     * and registers a texture for that id.
     */
    public AbstractTexture getTexture(Identifier id) {
        return textures.get(id);
    }
}
