// Stand-in for blaze3d's GlStateManager: the program switch, straight to GL, and the texture binds,
// which keep the active unit and each unit's texture in a cache and skip a bind that it already holds.
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;

public final class GlStateManager {
    private static int activeUnit;
    private static final int[] boundTextures = new int[12];

    private GlStateManager() {
    }

    public static void _glUseProgram(int program) {
        // There is no render-thread check here, unlike blaze3d, which asserts one.
        GL20.glUseProgram(program);
    }

    /** Takes GL_TEXTURE0 + the unit. */
    public static void _activeTexture(int texture) {
        if (activeUnit == texture - GL13.GL_TEXTURE0) return;
        activeUnit = texture - GL13.GL_TEXTURE0;
        GL13.glActiveTexture(texture);
    }

    public static void _bindTexture(int texture) {
        if (boundTextures[activeUnit] == texture) return;
        boundTextures[activeUnit] = texture;
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
    }
}
