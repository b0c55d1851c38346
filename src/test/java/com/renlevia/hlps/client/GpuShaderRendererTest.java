/*
 * Drives the client shader renderer through the game's frame event. Each run stores a transpiled
 * program for one monitor position in GpuShaderState, posts RenderFrameEvent.Pre, and the test
 * reads the monitor's texture back from GL. It checks the size, brightness scaling before
 * clamping, that a program which fails leaves no texture, that clearing the state frees the
 * texture, and that GlStateManager's texture cache still matches GL afterwards.
 */
package com.renlevia.hlps.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mojang.blaze3d.platform.GlStateManager;
import com.renlevia.hlps.gpu.BaseGraphics;
import com.renlevia.hlps.gpu.shader.GlslTranspiler;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

class GpuShaderRendererTest {
    private static final BlockPos POS = new BlockPos(4, 80, -7);

    @BeforeAll
    static void start() {
        Main.start();
    }

    private static void run(String hlps, float[] tint) {
        // The arguments are the GLSL source, width 5, height 3, the uniforms by name, and 50 as
        // the last argument, which the assertions show halves every channel.
        GpuShaderState.set(POS, new GpuShaderState.Program(GlslTranspiler.translate(hlps).fragmentSource(), 5, 3,
                Map.of("tint", tint), 50));
        // Rendering happens only in response to this event, so each run draws one frame.
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre());
    }

    private static BaseGraphics.GraphicsContext pixels(ResourceLocation loc) {
        // Reads the GL texture behind the location back into a CPU buffer of 0x00RRGGBB pixels.
        return Main.readTexture(Minecraft.getInstance().getTextureManager().getTexture(loc).getId());
    }

    @Test
    void drawsEachMonitorsProgramIntoItsTexture() {
        run("uniform vec3 tint; color = tint;", new float[]{1f, 0.4f, 0f});
        ResourceLocation loc = GpuShaderRenderer.getLocation(POS);
        assertNotNull(loc);
        BaseGraphics.GraphicsContext px = pixels(loc);
        assertEquals(5, px.getWidth());
        assertEquals(3, px.getHeight());
        // 50 nits halve the colour: (0.5, 0.2, 0) is #803300.
        assertEquals(0x803300, px.get(0, 0));
        // The opposite corner holds the same value, since the program gives all 15 pixels one
        // colour.
        assertEquals(0x803300, px.get(4, 2));

        // The brightness applies before the clamp: 2 * 0.5 stays 1.
        run("uniform vec3 tint; color = vec3(0, tint.x, 2);", new float[]{1f, 0f, 0f});
        // Had the clamp come first, blue would read 0x80, not 0xFF.
        assertEquals(0x0080FF, pixels(GpuShaderRenderer.getLocation(POS)).get(2, 1));

        // translate accepts this call, or run would throw, so the failure comes when GL compiles
        // the shader. The renderer then keeps no texture at all for the monitor.
        run("color = vec3(noSuchFunction(1), 0, 0);", new float[]{0f, 0f, 0f});
        assertNull(GpuShaderRenderer.getLocation(POS));

        // A good program after the failure gets a texture again: (0, 0, 1) at half brightness is
        // 0x000080.
        run("uniform vec3 tint; color = tint;", new float[]{0f, 0f, 1f});
        loc = GpuShaderRenderer.getLocation(POS);
        assertEquals(0x000080, pixels(loc).get(1, 1));
        // Clearing must both drop the location and remove the texture from the texture manager.
        GpuShaderState.clear(POS);
        assertNull(GpuShaderRenderer.getLocation(POS));
        assertNull(Minecraft.getInstance().getTextureManager().getTexture(loc));
    }

    @Test
    void leavesTheStateManagersTextureBindingsTrue() {
        // The game's own drawing binds through GlStateManager, which skips a bind that its cache holds.
        run("color = texture(0, uv.x, uv.y);", new float[]{0f, 0f, 0f});
        // Unit 0 is given a texture the game's cache believes is bound. If the renderer had bound
        // its own textures past the cache, the next _bindTexture(tex) would be skipped and the
        // wrong texture would stay bound.
        int tex = GL11.glGenTextures();
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        GlStateManager._bindTexture(tex);
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre());
        // The cache skips this bind when it still holds tex, so the GL query below shows what is
        // really bound.
        GlStateManager._bindTexture(tex);
        assertEquals(tex, GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D));
        GlStateManager._bindTexture(0);
        GL11.glDeleteTextures(tex);
        // The sampler reads the white dummy, at 50 nits.
        assertEquals(0x808080, pixels(GpuShaderRenderer.getLocation(POS)).get(2, 1));
    }
}
