// Stand-in for blaze3d's RenderSystem: which thread renders, and the GL switches the mod flips.
package com.mojang.blaze3d.systems;

import org.lwjgl.opengl.GL11;

public final class RenderSystem {
    private static Thread renderThread;

    private RenderSystem() {
    }

    /** Called on the thread that made the GL context. */
    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    public static void disableBlend() {
        // Calls GL directly with no state cache, unlike blaze3d, whose switches go through
        // GlStateManager's cache.
        GL11.glDisable(GL11.GL_BLEND);
    }

    public static void disableDepthTest() {
        GL11.glDisable(GL11.GL_DEPTH_TEST);
    }

    public static void enableDepthTest() {
        GL11.glEnable(GL11.GL_DEPTH_TEST);
    }

    public static void disableCull() {
        GL11.glDisable(GL11.GL_CULL_FACE);
    }

    public static void enableCull() {
        GL11.glEnable(GL11.GL_CULL_FACE);
    }
}
