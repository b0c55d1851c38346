/*
 * Holds a shader in compiled form: a flat int array of opcodes and operands, a pool of double
 * constants, the count of variable slots, and the slot numbers of the built-in color, uv,
 * resolution and time variables and of each user uniform. Every field is final and set once by the
 * constructor, and the opcode constants list the values that may appear in code. The instance
 * keeps the given arrays and maps by reference, so changing them after construction changes this
 * shader.
 */
package com.renlevia.hlps.gpu.shader;

import java.util.Map;

/** A compiled shader: bytecode, a constant pool, and where the renderer applies its inputs. */
public final class CompiledShader {

    // opcodes
    public static final int HALT = 0x00;
    /**
     * With HALT at 0x00, the opcodes run without gaps up to ISECT_BOX at 0x39, which makes 58
     * distinct values.
     */
    public static final int PUSHC = 0x01;
    public static final int LOADF = 0x02;
    public static final int LOADV = 0x03;
    public static final int STOREF = 0x04;
    public static final int STOREV = 0x05;
    public static final int ADDF = 0x06;
    public static final int SUBF = 0x07;
    public static final int MULF = 0x08;
    public static final int DIVF = 0x09;
    public static final int NEGF = 0x0A;
    public static final int ADDV = 0x0B;
    public static final int SUBV = 0x0C;
    public static final int MULV = 0x0D;
    public static final int MULVF = 0x0E;
    public static final int DIVVF = 0x0F;
    public static final int NEGV = 0x10;
    public static final int DOT = 0x11;
    public static final int CROSS = 0x12;
    public static final int LENGTHV = 0x13;
    public static final int NORMALIZE = 0x14;
    public static final int REFLECT = 0x15;
    public static final int SIN = 0x16;
    public static final int COS = 0x17;
    public static final int TAN = 0x18;
    public static final int SQRT = 0x19;
    public static final int ABS = 0x1A;
    public static final int FLOOR = 0x1B;
    public static final int FRACT = 0x1C;
    public static final int EXP = 0x1D;
    public static final int POW = 0x1E;
    public static final int MOD = 0x1F;
    public static final int MINF = 0x20;
    public static final int MAXF = 0x21;
    public static final int CLAMP = 0x22;
    public static final int MIX = 0x23;
    public static final int STEP = 0x24;
    public static final int SMOOTHSTEP = 0x25;
    public static final int LT = 0x26;
    public static final int GT = 0x27;
    public static final int LE = 0x28;
    public static final int GE = 0x29;
    public static final int EQ = 0x2A;
    public static final int NE = 0x2B;
    public static final int AND = 0x2C;
    public static final int OR = 0x2D;
    public static final int NOT = 0x2E;
    public static final int GETX = 0x2F;
    public static final int GETY = 0x30;
    public static final int GETZ = 0x31;
    public static final int JMP = 0x32;
    public static final int JF = 0x33;
    public static final int CALL = 0x34;
    public static final int RET = 0x35;
    public static final int TEX = 0x36;
    public static final int ISECT_SPHERE = 0x37;
    public static final int ISECT_PLANE = 0x38;
    public static final int ISECT_BOX = 0x39;

    /**
     * Public and uncopied, so whoever holds the shader shares this array with the code that built
     * it.
     */
    public final int[] code;
    public final double[] consts;
    public final int varSlots;
    /**
     * Slot numbers of the built-in color, uv, resolution and time variables, kept apart from the
     * user uniforms in uniformSlots.
     */
    public final int colorSlot, uvSlot, resSlot, timeSlot;
    /** Shader {@code uniform}s -> their slot. */
    public final Map<String, Integer> uniformSlots;
    /** Shader {@code uniform}s -> whether each is a {@code vec3} (else a {@code float}). */
    public final Map<String, Boolean> uniformIsVec;

    /**
     * Stores each argument as given, with no checks; the two maps describe the same uniforms, one
     * by slot and one by type.
     */
    public CompiledShader(int[] code, double[] consts, int varSlots, int colorSlot, int uvSlot, int resSlot,
                   int timeSlot, Map<String, Integer> uniformSlots, Map<String, Boolean> uniformIsVec) {
        this.code = code;
        this.consts = consts;
        this.varSlots = varSlots;
        this.colorSlot = colorSlot;
        this.uvSlot = uvSlot;
        this.resSlot = resSlot;
        this.timeSlot = timeSlot;
        this.uniformSlots = uniformSlots;
        this.uniformIsVec = uniformIsVec;
    }
}
