// Stand-in for blaze3d's TextureTarget: a framebuffer with one RGBA colour texture and, here, no depth.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.GlStateManager;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public class TextureTarget extends RenderTarget {

    /**
     * useDepth and clearError are ignored, so no depth buffer is made, unlike blaze3d, which
     * attaches one when useDepth is true.
     */
    public TextureTarget(int width, int height, boolean useDepth, boolean clearError) {
        super(width, height);
        colorTextureId = GL11.glGenTextures();
        GlStateManager._bindTexture(colorTextureId);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0,
                GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        GlStateManager._bindTexture(0);
        frameBufferId = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, frameBufferId);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, colorTextureId, 0);
        if (GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE)
            throw new IllegalStateException("framebuffer incomplete");
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }
}
