/*
 * Compiles each GPU-mode monitor's GLSL into a GL program and draws it every frame into an
 * offscreen target whose colour buffer is exposed through a registered texture. renderAll, called
 * on the render thread with a time value, reads the live map from GpuShaderState, drops cached
 * programs for positions no longer in GPU mode, recompiles when the source or clamped size
 * changes, then draws each program that built. The PROGS cache keyed by position is shared with
 * dispose and getLocation. compile releases the previous entry's GL objects and texture
 * registration before replacing it. A failed compile or link leaves a broken entry that is skipped
 * until the source or size changes.
 */
package com.renlevia.hlps.client;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.slf4j.Logger;

/**
 * Renders the GLSL shader each GPU monitor is running into a per-monitor texture.
 *
 * <p>Uses raw GL calls, only on the render thread.
 *
 * <p>One program + one {@link TextureTarget} + one registered {@link ResourceLocation}
 * per monitor position.
 */
public final class GpuShaderRenderer {

    private static final Logger LOGGER = LogUtils.getLogger();

    // Fullscreen-triangle vertex stage; the user's glsl IS the fragment stage.
    private static final String VERTEX_SRC = """
            #version 150
            out vec2 vUv;
            void main() {
              float x = float((gl_VertexID & 1) << 2) - 1.0;
              float y = float((gl_VertexID & 2) << 1) - 1.0;
              vUv = vec2((x + 1.0) * 0.5, 1.0 - (y + 1.0) * 0.5);
              gl_Position = vec4(x, y, 0.0, 1.0);
            }
            """;

    /**
     * Cached GL state for one position: the program name (-1 until linked), the source and clamped
     * size it was built from (compared each frame to detect changes), the offscreen target, and
     * the texture registered under loc.
     */
    private static final class Prog {
        int program = -1;
        /**
         * Set when compile or link failed; the entry stays in PROGS so renderAll skips it rather
         * than retrying every frame.
         */
        boolean broken;
        String glsl = "";
        int width, height;
        TextureTarget target;
        FboTexture tex;
        ResourceLocation loc;
        // Uniform locations looked up once at compile time.
        final Map<String, Integer> uniformLoc = new HashMap<>();
        /**
         * Parallel to textureUnits: index i holds the unit N of a declared uTexN sampler and its
         * uniform location.
         */
        final List<Integer> textureUnits = new ArrayList<>();
        final List<Integer> textureUnitLocs = new ArrayList<>();
    }

    private static final Map<BlockPos, Prog> PROGS = new HashMap<>();
    /**
     * Empty vertex array created on first draw; the vertex stage derives positions from
     * gl_VertexID, so no buffers are attached.
     */
    private static int vao = -1;

    private GpuShaderRenderer() {
    }

    /**
     * Render every GPU-mode monitor's shader into its target.
     */
    public static void renderAll(double time) {
        // Every GL call below must run on the render thread, so other threads return without
        // effect.
        if (!RenderSystem.isOnRenderThread()) return;
        Map<BlockPos, GpuShaderState.Program> all = GpuShaderState.all();
        if (all.isEmpty()) return;

        // Drop programs whose monitor left GPU mode.
        Iterator<Map.Entry<BlockPos, Prog>> it = PROGS.entrySet().iterator();
        // Removing through the iterator avoids a ConcurrentModificationException while walking
        // PROGS.
        while (it.hasNext()) {
            if (!GpuShaderState.isGpuMode(it.next().getKey())) it.remove();
        }

        for (Map.Entry<BlockPos, GpuShaderState.Program> e : all.entrySet()) {
            BlockPos pos = e.getKey();
            GpuShaderState.Program p = e.getValue();
            Prog prog = PROGS.get(pos);
            // Sizes are compared after the same clamp compile stores, so a requested width of 0
            // matches a stored 1 instead of forcing a rebuild every frame.
            boolean needCompile = prog == null
                    || !prog.glsl.equals(p.glsl())
                    || prog.width != Math.max(1, p.width()) || prog.height != Math.max(1, p.height());
            if (needCompile) {
                prog = compile(pos, p);
                PROGS.put(pos, prog);
            }
            // Broken programs have no target or texture, so they are never drawn.
            if (prog.broken) continue;
            renderOne(prog, p, time);
        }
    }

    private static Prog compile(BlockPos pos, GpuShaderState.Program p) {
        disposeProg(PROGS.get(pos)); // release any previous program for this position first

        Prog prog = new Prog();
        prog.glsl = p.glsl();
        prog.width = Math.max(1, p.width());
        prog.height = Math.max(1, p.height());

        int vs = compileShader(GL20.GL_VERTEX_SHADER, VERTEX_SRC, "vertex");
        int fs = compileShader(GL20.GL_FRAGMENT_SHADER, p.glsl(), "fragment");
        // compileShader returns 0 on failure; whichever stage did compile is deleted so it is not
        // leaked.
        if (vs == 0 || fs == 0) {
            if (vs != 0) GL20.glDeleteShader(vs);
            if (fs != 0) GL20.glDeleteShader(fs);
            prog.broken = true;
            return prog;
        }
        int program = GL20.glCreateProgram();
        GL20.glAttachShader(program, vs);
        GL20.glAttachShader(program, fs);
        GL20.glLinkProgram(program);
        // Attached shaders are only flagged for deletion and stay usable by the linked program.
        GL20.glDeleteShader(vs);
        GL20.glDeleteShader(fs);
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0) {
            LOGGER.error("[hlps] shader link failed: {}", GL20.glGetProgramInfoLog(program));
            GL20.glDeleteProgram(program);
            prog.broken = true;
            return prog;
        }
        prog.program = program;

        // Cache every uniform's location once (default + custom + texture samplers).
        prog.uniformLoc.put("time", GL20.glGetUniformLocation(program, "time"));
        prog.uniformLoc.put("uResolution", GL20.glGetUniformLocation(program, "uResolution"));
        prog.uniformLoc.put("uBrightness", GL20.glGetUniformLocation(program, "uBrightness"));
        for (String k : p.uniforms().keySet()) {
            prog.uniformLoc.put(k, GL20.glGetUniformLocation(program, k));
        }
        // Scan for texture samplers (up to 8 texture slots).
        for (int i = 0; i < 8; i++) {
            // Only uTex0 to uTex7 are probed; each one found is recorded with its unit number.
            int loc = GL20.glGetUniformLocation(program, "uTex" + i);
            if (loc >= 0) {
                prog.uniformLoc.put("uTex" + i, loc);
                prog.textureUnits.add(i);
                prog.textureUnitLocs.add(loc);
            }
        }

        // Target sized to the clamped dimensions, without a depth buffer.
        prog.target = new TextureTarget(prog.width, prog.height, false, false);
        prog.tex = new FboTexture();
        // The packed position forms the path; a negative value such as -123 becomes n123.
        prog.loc = ResourceLocation.fromNamespaceAndPath("hlps",
                "gpu_screen/" + Long.toString(pos.asLong()).replace('-', 'n'));
        Minecraft.getInstance().getTextureManager().register(prog.loc, prog.tex);
        return prog;
    }

    /**
     * Returns the shader name, or 0 after logging and deleting it when compilation fails; label
     * only appears in the log.
     */
    private static int compileShader(int type, String src, String label) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, src);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
            LOGGER.error("[hlps] {} shader compile failed: {}", label, GL20.glGetShaderInfoLog(shader));
            GL20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    private static void renderOne(Prog prog, GpuShaderState.Program p, double time) {
        if (vao == -1) vao = GL30.glGenVertexArrays();

        // Passing true also sets the viewport to the target's size, so the triangle fills exactly
        // width by height pixels.
        prog.target.bindWrite(true);
        // Opaque, no depth test, no culling: the shader writes its own color.
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        GlStateManager._glUseProgram(prog.program);

        // All uniform locations already cached at compile time — no getUniformLocation per frame.
        setF(prog, "time", (float) time);
        // Brightness reaches the shader scaled by 100, e.g. 250 nits becomes 2.5.
        setF(prog, "uBrightness", p.brightnessNits() / 100f);
        Integer resLoc = prog.uniformLoc.get("uResolution");
        if (resLoc != null && resLoc >= 0) GL20.glUniform2f(resLoc, prog.width, prog.height);
        for (var entry : p.uniforms().entrySet()) {
            Integer loc = prog.uniformLoc.get(entry.getKey());
            if (loc == null || loc < 0) continue;
            float[] v = entry.getValue();
            // Arrays of three or more values send their first three as a vec3; length one sends a
            // float; lengths 0 and 2 are not sent.
            if (v.length >= 3)      GL20.glUniform3f(loc, v[0], v[1], v[2]);
            else if (v.length == 1) GL20.glUniform1f(loc, v[0]);
        }

        // Bind a dummy white 1×1 texture to every sampler slot the shader declares.
        for (int i = 0; i < prog.textureUnits.size(); i++) {
            int texUnit = prog.textureUnits.get(i);
            GlStateManager._activeTexture(GL13.GL_TEXTURE0 + texUnit);
            // The same shared white texture goes to every declared slot, and the sampler is
            // pointed at that unit number.
            GlStateManager._bindTexture(dummyTexture());
            GL20.glUniform1i(prog.textureUnitLocs.get(i), texUnit);
        }

        GL30.glBindVertexArray(vao);
        // Three vertices from gl_VertexID: 0 gives (-1,-1), 1 gives (3,-1), 2 gives (-1,3), one
        // triangle covering the whole clip square; vUv at vertex 0 is (0,1), so v grows downward.
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        GL30.glBindVertexArray(0);

        // Unbind all texture units we touched.
        if (!prog.textureUnits.isEmpty()) {
            for (int texUnit : prog.textureUnits) {
                GlStateManager._activeTexture(GL13.GL_TEXTURE0 + texUnit);
                GlStateManager._bindTexture(0);
            }
            // Leave unit 0 active after switching units.
            GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        }
        GlStateManager._glUseProgram(0);

        // Point the registered texture at the target's color buffer, then restore the
        // main render target, depth test and culling.
        // The registered texture is re-pointed every frame at the target's colour buffer; nothing
        // is copied.
        prog.tex.point(prog.target.getColorTextureId());
        // Restores the main target and its viewport; depth test and culling are turned back on
        // here.
        Minecraft.getInstance().getMainRenderTarget().bindWrite(true);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
    }

    private static int dummyTex = -1;
    /**
     * Created once and shared by all programs; it is bound on whichever texture unit is active
     * when first called.
     */
    private static int dummyTexture() {
        if (dummyTex == -1) {
            dummyTex = GL11.glGenTextures();
            GlStateManager._bindTexture(dummyTex);
            ByteBuffer px = ByteBuffer.allocateDirect(4);
            // flip resets the position to 0 so the upload reads the four bytes.
            px.put((byte) 255).put((byte) 255).put((byte) 255).put((byte) 255).flip();
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, 1, 1, 0,
                    GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, px);
            // The default minifying filter uses mipmaps; without setting it, a texture with only
            // level 0 is incomplete in GL.
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        }
        return dummyTex;
    }

    /**
     * Skips names missing from the cache or with location -1.
     */
    private static void setF(Prog prog, String name, float value) {
        Integer loc = prog.uniformLoc.get(name);
        if (loc != null && loc >= 0) GL20.glUniform1f(loc, value);
    }

    public static ResourceLocation getLocation(BlockPos pos) {
        Prog prog = PROGS.get(pos);
        // Null when the position has no entry or its build failed.
        return (prog != null && !prog.broken && prog.loc != null) ? prog.loc : null;
    }

    /**
     * Called from GpuShaderState.clear once a monitor leaves GPU mode.
     */
    public static void dispose(BlockPos pos) {
        disposeProg(PROGS.remove(pos));
    }

    private static void disposeProg(Prog prog) {
        if (prog == null) return;
        // Checks for a positive name because a broken entry keeps program at -1.
        if (prog.program > 0) GL20.glDeleteProgram(prog.program);
        if (prog.target != null) prog.target.destroyBuffers();
        if (prog.loc != null)
            Minecraft.getInstance().getTextureManager().release(prog.loc);
    }

    /** Points an {@link AbstractTexture} at our FBO color texture (GL name), no upload/copy. */
    private static final class FboTexture extends AbstractTexture {
        /**
         * No image data of its own; the GL name comes only from point.
         */
        @Override
        public void load(ResourceManager resourceManager) {
        }

        /**
         * Replaces the texture's GL name with the target's colour buffer; nothing is uploaded or
         * copied.
         */
        void point(int glId) {
            this.id = glId;
        }

        @Override
        public void close() {
        }
    }
}
