// Stand-in for blaze3d's GlStateManager: here only the program switch, straight to GL.
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL20;

public final class GlStateManager {
    private GlStateManager() {
    }

    public static void _glUseProgram(int program) {
        GL20.glUseProgram(program);
    }
}
