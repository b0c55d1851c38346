/*
 * Tests the CPU path. ShaderCompiler.compile turns HLPS source into a program, and ShaderVm.render
 * runs it for every pixel of a GraphicsContext at time 0 with uniforms by name and a
 * ShaderTextures set. The tests cover branches, loops, user functions, texture reads, rejection of
 * ill-typed or misplaced code, the builtins' edge cases, and UV wrapping in ShaderTextures.sample.
 */
package com.renlevia.hlps.gpu.shader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renlevia.hlps.gpu.BaseGraphics;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ShaderVmTest {

    private static BaseGraphics.GraphicsContext render(String source, int w, int h, Map<String, float[]> uniforms,
                                                       ShaderTextures textures) {
        BaseGraphics.GraphicsContext ctx = new BaseGraphics.GraphicsContext(w, h);
        ShaderVm.render(ShaderCompiler.compile(source), ctx, 0.0, uniforms, textures);
        return ctx;
    }

    @Test
    void rendersAShaderWithUniformsFunctionsBranchesLoopsAndTextures() {
        ShaderTextures textures = new ShaderTextures();
        // Slot 1 is 2 by 1 texels: blue for u below 0.5 and green from 0.5 up.
        textures.upload(1, 2, 1, new int[]{0x0000FF, 0x00FF00});
        // The loop runs for i = 0 and 1 and breaks at 2, so steps ends at 2.
        String source = """
                float half(float v) { return v / 2; }
                uniform vec3 tint;
                float steps = 0;
                for (float i = 0; i < 10; i = i + 1) {
                  if (i >= 2) { break; }
                  steps = steps + 1;
                }
                if (uv.x < 0.5) {
                  color = texture(1, uv.x, uv.y) + tint * half(steps);
                } else {
                  color = vec3(half(1), 0, 0);
                }
                """;
        // On the 4 by 2 target, columns 0 and 1 take the left branch and columns 2 and 3 the
        // right.
        BaseGraphics.GraphicsContext ctx = render(source, 4, 2, Map.of("tint", new float[]{1, 0, 0}), textures);
        // Left half: texel 0 (blue) of the uploaded slot plus tint * half(2) = red.
        assertEquals(0xFF00FF, ctx.get(0, 0));
        assertEquals(0xFF00FF, ctx.get(1, 1));
        // Right half: half(1) = 0.5 rounds to 128.
        assertEquals(0x800000, ctx.get(2, 0));
        assertEquals(0x800000, ctx.get(3, 1));
    }

    @Test
    void compilerRejectsBrokenSources() {
        // Each source fails a different check: a vec3 assigned to a float, a vec3 plus a float, an
        // unknown name, an unknown function, sin given color, a float parameter given uv, return
        // at top level, and break outside a loop.
        for (String bad : new String[]{
                "float x = vec3(1, 2, 3);",
                "color = vec3(1, 0, 0) + 1;",
                "color = missing;",
                "color = vec3(nothing(1), 0, 0);",
                "color = vec3(sin(color), 0, 0);",
                "float f(float a) { return a; } color = vec3(f(uv), 0, 0);",
                "return 1;",
                "break;"}) {
            assertThrows(ShaderException.class, () -> ShaderCompiler.compile(bad), bad);
        }
    }

    /** Asserts that the HLPS float expression comes to expected, to within 1e-4, on the VM. */
    private static void assertEvaluates(String expression, double expected) {
        // The comparison is used as the red channel: true renders 0xFF0000 and false 0x000000.
        // expected is spliced in as Java prints a double, such as -2.0 or 0.15625.
        String source = "color = vec3(abs((" + expression + ") - (" + expected + ")) < 0.0001, 0, 0);";
        assertEquals(0xFF0000, render(source, 1, 1, Map.of(), new ShaderTextures()).get(0, 0), expression);
    }

    @Test
    void vmBuiltinsFollowTheirRules() {
        // mod takes the divisor's sign, x - y * floor(x / y). So -1 - 3 * floor(-1/3) = -1 + 3 =
        // 2, and 7 - (-3) * floor(-7/3) = 7 - 9 = -2.
        assertEvaluates("mod(-1, 3)", 2);
        assertEvaluates("mod(7, -3)", -2);
        // step gives 0 below the edge and 1 at it, so the edge itself counts as reached.
        assertEvaluates("step(0.5, 0.4)", 0);
        assertEvaluates("step(0.5, 0.5)", 1);
        // smoothstep clamps t = (x - e0) / (e1 - e0) and returns t * t * (3 - 2t). For x 0.5, t is
        // 0.25, and 0.0625 * 2.5 = 0.15625.
        assertEvaluates("smoothstep(0, 2, 1)", 0.5);
        assertEvaluates("smoothstep(0, 2, 0.5)", 0.15625);
        assertEvaluates("smoothstep(0, 2, 3)", 1);
        String ray = "vec3(0, 0, -5), vec3(0, 0, 1), ";
        // The ray from z -5 along +z meets the unit sphere at z -1, a distance of 4.
        assertEvaluates("intersectSphere(" + ray + "vec3(0, 0, 0), 1)", 4);
        // From the centre, inside the sphere, the exit distance 1 is returned.
        assertEvaluates("intersectSphere(vec3(0, 0, 0), vec3(0, 0, 1), vec3(0, 0, 0), 1)", 1);
        // A sphere beside the ray gives -1 for a miss.
        assertEvaluates("intersectSphere(" + ray + "vec3(3, 0, 0), 1)", -1);
        // The plane sits at y 1. Starting at y 5 and heading down reaches it after 4, while a
        // sideways or upward ray gives -1.
        assertEvaluates("intersectPlane(vec3(0, 5, 0), vec3(0, -1, 0), 1)", 4);
        assertEvaluates("intersectPlane(vec3(0, 5, 0), vec3(1, 0, 0), 1)", -1);
        assertEvaluates("intersectPlane(vec3(0, 5, 0), vec3(0, 1, 0), 1)", -1);
        // The box is given as centre and half-size: half-size 1 puts the near face at z -1, a
        // distance of 4. Raised to y 3, the box misses.
        assertEvaluates("intersectBox(" + ray + "vec3(0, 0, 0), vec3(1, 1, 1))", 4);
        assertEvaluates("intersectBox(" + ray + "vec3(0, 3, 0), vec3(1, 1, 1))", -1);
    }

    @Test
    void texturesWrapUvsOnBothAxes() {
        ShaderTextures textures = new ShaderTextures();
        textures.upload(0, 4, 2, new int[]{1, 2, 3, 4, 5, 6, 7, 8});
        // -0.25 wraps to u 0.75, which is texel x 3. v 0.25 is row 0, so the result is index 3,
        // value 4.
        assertEquals(4, textures.sample(0, -0.25, 0.25));
        // 1.25 wraps to 0.25 on both axes, giving x 1 and row 0, value 2.
        assertEquals(2, textures.sample(0, 1.25, 1.25));
        // v -0.5 wraps to 0.5, which is row 1, so x 0 gives index 4, value 5.
        assertEquals(5, textures.sample(0, 0.0, -0.5));
        // Slot 3 was never uploaded, so sampling it gives 0.
        assertEquals(0, textures.sample(3, 0.5, 0.5));
        // -1e-18 wraps to 1 - 1e-18, which rounds to exactly 1.0 as a double. The resulting texel
        // 4 is held to 3, the last one, rather than wrapping to 0.
        assertEquals(4, textures.sample(0, -1e-18, 0));
    }
}
