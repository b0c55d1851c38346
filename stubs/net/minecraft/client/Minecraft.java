// Stand-in for Minecraft's client: opens the game's hidden window with its GL 3.2 core context, and
// holds the few fields of the client state that the mod reads.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

public class Minecraft {
    private static Minecraft instance;

    /** The open screen, if any. */
    public Object screen;
    public Player player;
    public Level level;
    public HitResult hitResult;
    public final Options options = new Options();
    private final TextureManager textureManager = new TextureManager();
    private final RenderTarget mainRenderTarget;

    private Minecraft(int width, int height) {
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW failed to start (is there a display?)");
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        long window = GLFW.glfwCreateWindow(width, height, "hlps", 0, 0);
        if (window == 0) throw new IllegalStateException("no GL 3.2 core context");
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
        RenderSystem.initRenderThread();
        mainRenderTarget = new RenderTarget(width, height);
    }

    /** The first call opens the window, on the thread that becomes the render thread. */
    public static synchronized Minecraft getInstance() {
        // Builds the client and its window on the first call, unlike Minecraft, whose getInstance
        // only returns the instance made at startup.
        if (instance == null) instance = new Minecraft(854, 480);
        return instance;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }
}
