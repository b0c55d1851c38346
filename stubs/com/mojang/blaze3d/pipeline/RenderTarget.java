// Stand-in for blaze3d's RenderTarget: a framebuffer to draw into. Made directly, it is the window's
// own framebuffer 0.
package com.mojang.blaze3d.pipeline;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public class RenderTarget {
    public final int width, height;
    protected int frameBufferId;
    protected int colorTextureId = -1;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Binds it for drawing; with setViewport the viewport becomes its size. */
    public void bindWrite(boolean setViewport) {
        // Binds at once on any thread, unlike blaze3d, which queues the bind when called off the
        // render thread.
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, frameBufferId);
        if (setViewport) GL11.glViewport(0, 0, width, height);
    }

    public int getColorTextureId() {
        return colorTextureId;
    }

    public void destroyBuffers() {
        if (colorTextureId > 0) GL11.glDeleteTextures(colorTextureId);
        if (frameBufferId > 0) GL30.glDeleteFramebuffers(frameBufferId);
        colorTextureId = -1;
        frameBufferId = 0;
    }
}
