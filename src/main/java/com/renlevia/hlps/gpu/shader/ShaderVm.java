/*
 * Runs compiled shader bytecode on the CPU to fill a graphics context pixel by pixel, using
 * doubles throughout. render splits the frame into horizontal bands of rows and runs each band on
 * a shared daemon pool, or on the caller's thread when the frame is small or only one worker is
 * configured. Each band has its own variable, operand-stack and call-stack arrays and seeds
 * resolution, time and uniforms once. For each pixel it sets uv, clears color, interprets the
 * program with exec, then packs the color slots into an RGB int. A vec3 takes three consecutive
 * stack entries or variable slots, with z highest.
 */
package com.renlevia.hlps.gpu.shader;

import static com.renlevia.hlps.gpu.shader.CompiledShader.*;

import com.renlevia.hlps.gpu.BaseGraphics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Double-based stack bytecode VM.
 */
public final class ShaderVm {
    /**
     * Limit on opcodes per exec call. Once it is passed, exec returns, so a program that loops
     * forever still ends for that pixel.
     */
    private static final int    PER_PIXEL_BUDGET = 60000;
    /**
     * Cap on opcodes summed across all pixels of one band, since the running total is local to
     * renderBand: 60000 × 1000 = 60,000,000. After it is passed, the rest of that band is not
     * written.
     */
    private static final long   FRAME_BUDGET     = PER_PIXEL_BUDGET * 1000L;

    /**
     * Leaves two processors free. For example, 8 cores give 6 threads, and 3 or fewer cores give
     * 1, which makes render take the single-thread path.
     */
    private static final int THREADS = Math.max(1, Runtime.getRuntime().availableProcessors() - 2);

    /**
     * The threads are daemon threads, so the pool never keeps the JVM alive, and they run at a low
     * priority.
     */
    private static final ExecutorService POOL =
        Executors.newFixedThreadPool(THREADS, r -> {
            Thread t = new Thread(r, "tp-shader");
            t.setDaemon(true);
            t.setPriority(3);
            return t;
        });

    private ShaderVm() {}

    public static void render(CompiledShader shader, BaseGraphics.GraphicsContext ctx,
            double time, Map<String, float[]> uniforms,
            ShaderTextures textures) {
        int h = ctx.getHeight();
        // Frames under 16 rows, or a single configured thread, render on the caller's thread with
        // no task overhead.
        if (THREADS <= 1 || h < 16) {
            renderBand(shader, ctx, time, uniforms, textures, 0, h);
            return;
        }
        int bands   = THREADS;
        // Ceiling division, so the bands cover every row. With h=20 and 6 bands, rowsPer is 4 and
        // the sixth band would start at row 20, so the loop stops after five bands.
        int rowsPer = (h + bands - 1) / bands;
        List<Callable<Void>> tasks = new ArrayList<>(bands);
        for (int b = 0; b < bands; b++) {
            final int y0 = b * rowsPer;
            final int y1 = Math.min(h, y0 + rowsPer);
            if (y0 >= y1) break;
            tasks.add(() -> {
                renderBand(shader, ctx, time, uniforms, textures, y0, y1);
                return null;
            });
        }
        try {
            // invokeAll blocks until every band finishes, and get rethrows the first failure it
            // meets in task order.
            for (Future<Void> f : POOL.invokeAll(tasks)) f.get();
        } catch (ExecutionException e) {
            // A band that threw fails the render, as it does on the caller's thread.
            throw e.getCause() instanceof RuntimeException r ? r : new RuntimeException(e.getCause());
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller, then render returns normally, possibly
            // with some bands unfinished.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Renders rows y0 inclusive to y1 exclusive across the full width. Scratch arrays are
     * allocated per call, so concurrent bands share no interpreter state and only write disjoint
     * rows of ctx.
     */
    private static void renderBand(CompiledShader shader, BaseGraphics.GraphicsContext ctx,
            double time, Map<String, float[]> uniforms,
            ShaderTextures textures, int y0, int y1) {
        int w = ctx.getWidth();
        int h = ctx.getHeight();
        double[] vars      = new double[shader.varSlots];
        // Fixed depths of 256 operands and 64 nested calls. exec does no bounds checks, so going
        // deeper throws ArrayIndexOutOfBoundsException and fails the render.
        double[] stack     = new double[256];
        int[]    callStack = new int[64];

        // Resolution is stored as a vec3 (w, h, 0). These slots and time are set once per band,
        // not per pixel.
        vars[shader.resSlot]     = w;
        vars[shader.resSlot + 1] = h;
        vars[shader.resSlot + 2] = 0;
        vars[shader.timeSlot]    = time;

        // A uniform missing from the map is skipped and keeps the 0 from array creation. A vec
        // uniform takes up to three components and pads the rest with 0, so {0.5f} becomes (0.5,
        // 0, 0). Extra components are ignored.
        for (var e : shader.uniformSlots.entrySet()) {
            float[] val = uniforms.get(e.getKey());
            if (val == null) continue;
            int slot = e.getValue();
            if (shader.uniformIsVec.get(e.getKey())) {
                vars[slot]     = val.length > 0 ? val[0] : 0;
                vars[slot + 1] = val.length > 1 ? val[1] : 0;
                vars[slot + 2] = val.length > 2 ? val[2] : 0;
            } else {
                vars[slot] = val.length > 0 ? val[0] : 0;
            }
        }

        long total = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = 0; x < w; x++) {
                // Pixel centres are normalized by the full frame size, not the band. With w=4, x=0
                // gives 0.125 and x=3 gives 0.875.
                vars[shader.uvSlot]     = (x + 0.5) / w;
                vars[shader.uvSlot + 1] = (y + 0.5) / h;
                vars[shader.uvSlot + 2] = 0;
                // Color is cleared so that a program that never writes it yields black rather than
                // the previous pixel's color.
                vars[shader.colorSlot]     = 0;
                vars[shader.colorSlot + 1] = 0;
                vars[shader.colorSlot + 2] = 0;

                total += exec(shader.code, shader.consts, vars, stack, callStack, textures);

                ctx.set(x, y, pack(vars[shader.colorSlot], vars[shader.colorSlot + 1],
                                   vars[shader.colorSlot + 2]));

                // The check comes after the pixel is written, so the pixel that crosses the budget
                // is still stored.
                if (total > FRAME_BUDGET) return;
            }
        }
    }

    /**
     * Starts at pc 0 with an empty stack for each pixel and runs until HALT, an unknown opcode, or
     * the per-pixel budget. It returns the number of opcodes counted. Operands such as slot,
     * constant index or jump target follow their opcode inline in code.
     */
    private static int exec(int[] code, double[] consts, double[] vars,
            double[] stack, int[] callStack, ShaderTextures textures) {
        int sp=0, pc=0, ops=0, csp=0;
        while (true) {
            if (++ops > PER_PIXEL_BUDGET) return ops;
            int op = code[pc++];
            switch (op) {
                case HALT -> { return ops; }

                case PUSHC -> { stack[sp++] = consts[code[pc++]]; }
                case LOADF -> { stack[sp++] = vars[code[pc++]]; }
                // Pushes x, then y, then z, so z ends on top. STOREV pops them in the reverse
                // order.
                case LOADV -> { int s=code[pc++]; stack[sp++]=vars[s]; stack[sp++]=vars[s+1]; stack[sp++]=vars[s+2]; }
                case STOREF -> { int i=code[pc++]; vars[i] = stack[--sp]; }
                case STOREV -> { int s=code[pc++]; vars[s+2]=stack[--sp]; vars[s+1]=stack[--sp]; vars[s]=stack[--sp]; }

                case ADDF -> { double b=stack[--sp]; stack[sp-1] += b; }
                case SUBF -> { double b=stack[--sp]; stack[sp-1] -= b; }
                case MULF -> { double b=stack[--sp]; stack[sp-1] *= b; }
                case DIVF -> { double b=stack[--sp]; stack[sp-1] /= b; }
                case NEGF -> stack[sp-1] = -stack[sp-1];

                // The right-hand vec3 is on top; it is popped and applied in place to the vec3
                // beneath it.
                case ADDV -> { double bz=stack[--sp],by=stack[--sp],bx=stack[--sp]; stack[sp-1]+=bz; stack[sp-2]+=by; stack[sp-3]+=bx; }
                case SUBV -> { double bz=stack[--sp],by=stack[--sp],bx=stack[--sp]; stack[sp-1]-=bz; stack[sp-2]-=by; stack[sp-3]-=bx; }
                case MULV -> { double bz=stack[--sp],by=stack[--sp],bx=stack[--sp]; stack[sp-1]*=bz; stack[sp-2]*=by; stack[sp-3]*=bx; }
                case MULVF -> { double f=stack[--sp]; stack[sp-1]*=f; stack[sp-2]*=f; stack[sp-3]*=f; }
                case DIVVF -> { double f=stack[--sp]; stack[sp-1]/=f; stack[sp-2]/=f; stack[sp-3]/=f; }
                case NEGV -> { stack[sp-1]=-stack[sp-1]; stack[sp-2]=-stack[sp-2]; stack[sp-3]=-stack[sp-3]; }
                // Pops two vec3s and pushes one scalar, so the stack shrinks by five.
                case DOT -> { double bz=stack[--sp],by=stack[--sp],bx=stack[--sp],
                                 az=stack[--sp],ay=stack[--sp],ax=stack[--sp];
                              stack[sp++] = ax*bx+ay*by+az*bz; }
                case CROSS -> { double bz=stack[--sp],by=stack[--sp],bx=stack[--sp],
                                 az=stack[--sp],ay=stack[--sp],ax=stack[--sp];
                              stack[sp++]=ay*bz-az*by; stack[sp++]=az*bx-ax*bz; stack[sp++]=ax*by-ay*bx; }
                case LENGTHV -> { double az=stack[--sp],ay=stack[--sp],ax=stack[--sp];
                              stack[sp++]=Math.sqrt(ax*ax+ay*ay+az*az); }
                case NORMALIZE -> { double az=stack[--sp],ay=stack[--sp],ax=stack[--sp];
                              double len=Math.sqrt(ax*ax+ay*ay+az*az);
                              // A near-zero length gives the zero vector instead of dividing by a
                              // tiny number.
                              if(len>1e-9){ stack[sp++]=ax/len; stack[sp++]=ay/len; stack[sp++]=az/len; }
                              else { stack[sp++]=0; stack[sp++]=0; stack[sp++]=0; } }
                case REFLECT -> { double nz=stack[--sp],ny=stack[--sp],nx=stack[--sp],
                                 iz=stack[--sp],iy=stack[--sp],ix=stack[--sp];
                              double d=2.0*(ix*nx+iy*ny+iz*nz);
                              stack[sp++]=ix-d*nx; stack[sp++]=iy-d*ny; stack[sp++]=iz-d*nz; }
                case SIN -> stack[sp-1] = Math.sin(stack[sp-1]);
                case COS -> stack[sp-1] = Math.cos(stack[sp-1]);
                case TAN -> stack[sp-1] = Math.tan(stack[sp-1]);
                // Negative input is clamped to 0 so the result is 0, not NaN.
                case SQRT -> stack[sp-1] = Math.sqrt(Math.max(0, stack[sp-1]));
                case ABS -> stack[sp-1] = Math.abs(stack[sp-1]);
                case FLOOR -> stack[sp-1] = Math.floor(stack[sp-1]);
                case FRACT -> stack[sp-1] = stack[sp-1] - Math.floor(stack[sp-1]);
                case EXP -> stack[sp-1] = Math.exp(stack[sp-1]);
                case POW -> { double b=stack[--sp]; stack[sp-1]=Math.pow(stack[sp-1],b); }
                // Floor-based modulo whose sign follows b. For a=-1 and b=3: -1 - 3·floor(-0.333)
                // = -1 + 3 = 2.
                case MOD -> { double b=stack[--sp]; double a=stack[sp-1];
                    stack[sp-1]=a-b*Math.floor(a/b); }
                case MINF -> { double b=stack[--sp]; stack[sp-1]=Math.min(stack[sp-1],b); }
                case MAXF -> { double b=stack[--sp]; stack[sp-1]=Math.max(stack[sp-1],b); }
                case CLAMP -> { double hi=stack[--sp]; double lo=stack[--sp];
                    stack[sp-1]=Math.max(lo,Math.min(hi,stack[sp-1])); }
                case MIX -> { double t=stack[--sp]; double b=stack[--sp]; double a=stack[sp-1];
                    stack[sp-1]=a+(b-a)*t; }
                // edge is pushed before x. The result is 0 when x < edge, else 1.
                case STEP -> { double xv=stack[--sp]; double edge=stack[sp-1];
                    stack[sp-1] = xv < edge ? 0.0 : 1.0; }
                // The ratio is clamped to [0,1], then Hermite-smoothed. For e0=0, e1=2 and x=1, t
                // is 0.5 and the result is 0.5.
                case SMOOTHSTEP -> { double xv=stack[--sp]; double e1=stack[--sp]; double e0=stack[sp-1];
                    double t=Math.max(0,Math.min(1,(xv-e0)/(e1-e0)));
                    stack[sp-1]=t*t*(3-2*t); }
                // Comparisons and logic push 1 or 0. JF treats exactly 0 as false and any other
                // value as true.
                case LT -> { double b=stack[--sp]; stack[sp-1] = stack[sp-1]<b  ?1:0; }
                case GT -> { double b=stack[--sp]; stack[sp-1] = stack[sp-1]>b  ?1:0; }
                case LE -> { double b=stack[--sp]; stack[sp-1] = stack[sp-1]<=b ?1:0; }
                case GE -> { double b=stack[--sp]; stack[sp-1] = stack[sp-1]>=b ?1:0; }
                case EQ -> { double b=stack[--sp]; stack[sp-1] = stack[sp-1]==b ?1:0; }
                case NE -> { double b=stack[--sp]; stack[sp-1] = stack[sp-1]!=b ?1:0; }
                case AND -> { double b=stack[--sp]; stack[sp-1] = stack[sp-1]!=0&&b!=0?1:0; }
                case OR -> { double b=stack[--sp]; stack[sp-1] = stack[sp-1]==0&&b==0?0:1; }
                case NOT -> { stack[sp-1] = stack[sp-1]==0?1:0; }

                // Swizzle: replace a vec3 on the stack with one of its components
                case GETX -> { double v=stack[sp-3]; sp-=3; stack[sp++]=v; }
                // With z on top, y sits two entries below the stack pointer.
                case GETY -> { double v=stack[sp-2]; sp-=3; stack[sp++]=v; }
                case GETZ -> { double v=stack[sp-1]; sp-=3; stack[sp++]=v; }

                // The operand is an absolute code index. JMP does not step past it because pc is
                // replaced.
                case JMP -> { pc = code[pc]; }
                case JF -> { int t = code[pc++]; if (stack[--sp] == 0) pc = t; }
                // Saves the index after the operand as the return address, which RET later pops.
                case CALL -> { int t = code[pc++]; callStack[csp++] = pc; pc = t; }
                case RET -> { pc = callStack[--csp]; }

                // Pops v, then u, then a texture slot truncated to int. The sampled 0xRRGGBB is
                // split into three channels in [0,1]; 0xFF8000 gives (1, 0.502, 0).
                case TEX -> { double v=stack[--sp]; double u=stack[--sp]; int slot=(int)stack[--sp];
                    int rgb=textures.sample(slot,u,v);
                    stack[sp++]=((rgb>>16)&0xFF)/255.0;
                    stack[sp++]=((rgb>>8)&0xFF)/255.0;
                    stack[sp++]=(rgb&0xFF)/255.0; }

                // Pops radius, centre, ray direction and ray origin. The half-b quadratic assumes
                // a unit-length direction. It pushes the nearest t above 1e-3, which skips a hit
                // at the ray's own origin, or -1 for a miss. For ro=(0,0,-5), rd=(0,0,1) and r=1
                // at the origin: b=-5, c=24, h=1, so the roots are 4 and 6 and the result is 4.
                case ISECT_SPHERE -> { double r=stack[--sp],cz=stack[--sp],cy=stack[--sp],cx=stack[--sp];
                    double rdz=stack[--sp],rdy=stack[--sp],rdx=stack[--sp],roz=stack[--sp],roy=stack[--sp],rox=stack[--sp];
                    double ocx=rox-cx,ocy=roy-cy,ocz=roz-cz;
                    double b=ocx*rdx+ocy*rdy+ocz*rdz;
                    double c=ocx*ocx+ocy*ocy+ocz*ocz-r*r;
                    double h=b*b-c;
                    double result=-1;
                    if(h>=0){ double sq=Math.sqrt(h); double t0=-b-sq,t1=-b+sq;
                        if(t0>1e-3) result=t0; else if(t1>1e-3) result=t1; }
                    stack[sp++]=result; }

                // A ray with |rd.y| below 1e-4 counts as a miss. For ro.y=2, rd.y=-0.5 and py=0, t
                // is 4.
                case ISECT_PLANE -> { double py=stack[--sp];                          // ray-plane (y = py)
                    double rdz=stack[--sp],rdy=stack[--sp],rdx=stack[--sp],roz=stack[--sp],roy=stack[--sp],rox=stack[--sp];
                    double result=-1;
                    if(Math.abs(rdy)>=1e-4){ double t=(py-roy)/rdy; if(t>1e-3) result=t; }
                    stack[sp++]=result; }

                // Slab test on an axis-aligned box given by centre and half-size. tmax < 0 means
                // the box is behind the ray. From outside, the hit is tmin; from inside, where
                // tmin is at most 1e-3, the exit tmax is used.
                case ISECT_BOX -> { double hsz=stack[--sp],hsy=stack[--sp],hsx=stack[--sp],
                                 cz=stack[--sp],cy=stack[--sp],cx=stack[--sp];
                              double rdz=stack[--sp],rdy=stack[--sp],rdx=stack[--sp],
                                 roz=stack[--sp],roy=stack[--sp],rox=stack[--sp];
                    double lx=rox-cx,ly=roy-cy,lz=roz-cz;
                    double invx=1.0/rdx,invy=1.0/rdy,invz=1.0/rdz;
                    double tx1=(-hsx-lx)*invx,tx2=(hsx-lx)*invx;
                    double ty1=(-hsy-ly)*invy,ty2=(hsy-ly)*invy;
                    double tz1=(-hsz-lz)*invz,tz2=(hsz-lz)*invz;
                    double tmin=Math.max(Math.max(Math.min(tx1,tx2),Math.min(ty1,ty2)),Math.min(tz1,tz2));
                    double tmax=Math.min(Math.min(Math.max(tx1,tx2),Math.max(ty1,ty2)),Math.max(tz1,tz2));
                    double result=-1;
                    if(tmax>=0&&tmin<=tmax){ if(tmin>1e-3) result=tmin; else if(tmax>1e-3) result=tmax; }
                    stack[sp++]=result; }

                // An unknown opcode ends the program the same way HALT does.
                default -> { return ops; }
            }
        }
    }

    /**
     * Clamps each channel, scales it to 0–255 and rounds half up, so 0.5 gives 128. The result is
     * 0xRRGGBB with no alpha byte.
     */
    private static int pack(double r, double g, double b) {
        int ri=(int)(clamp01(r)*255+0.5), gi=(int)(clamp01(g)*255+0.5), bi=(int)(clamp01(b)*255+0.5);
        return (ri<<16)|(gi<<8)|bi;
    }
    /**
     * A NaN channel passes through unchanged here and then becomes 0 when pack casts it to int.
     */
    private static double clamp01(double v) { return v<0?0:Math.min(1,v); }
}
