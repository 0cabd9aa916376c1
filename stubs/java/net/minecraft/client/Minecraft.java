// Stand-in for Minecraft's client (Minecraft): the one client instance with its player, level, open screen,
// a task queue run on tick(), and a console sink for client-side output.
package net.minecraft.client;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.phys.HitResult;

public class Minecraft extends BlockableEventLoop {
    private static volatile Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer;
    public HitResult hitResult;
    public Screen screen;
    // Where client-side output lines go (chat shown to the local player, etc.).
    public Consumer<String> console = System.out::println;

    private final ModelManager modelManager = new ModelManager();
    private final TextureManager textureManager = new TextureManager();
    private int guiWidth, guiHeight;

    // Becomes the instance getInstance() returns.
    public Minecraft(int guiWidth, int guiHeight) {
        setGuiSize(guiWidth, guiHeight);
        gameRenderer = new GameRenderer(new Camera(this));
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }

    public int getWindowWidth() { return guiWidth; }

    public int getWindowHeight() { return guiHeight; }

    public void setGuiSize(int width, int height) {
        guiWidth = width;
        guiHeight = height;
    }

    public ModelManager getModelManager() { return modelManager; }

    public TextureManager getTextureManager() { return textureManager; }

    // Runs the tasks queued before this call; tasks they queue wait for the next call.
    public void runTasks() { runAllTasks(console, "client task failed"); }

    public void tick() {
        // Only runs queued tasks and fires the end-tick event; Minecraft's tick also updates the
        // screen, level and player.
        runTasks();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    // Closes the open screen (removed()) and opens s at the GUI size; null leaves no screen open.
    public void setScreen(Screen s) {
        // Unlike Minecraft, a null screen is not replaced by the title screen when no level is
        // loaded, or by the death screen when the player is dead.
        Screen old = screen;
        if (old != null) old.removed();
        screen = s;
        if (s != null) s.init(this, guiWidth, guiHeight);
    }

    public void setScreenAndShow(Screen s) { setScreen(s); }
}
