/*
 * Turns HLPS fragment shader source into one GLSL 1.50 fragment shader by lexing the whole source
 * into tokens up front, then running a recursive-descent parser that writes GLSL text directly as
 * it goes, with no syntax tree. Function definitions accepted before the first top-level statement
 * go to funcs, and all later statements go to main; out points at whichever builder is being
 * written. run then wraps both with fixed uniforms, the declared uniforms and samplers, the ray
 * intersection helpers and a main() that clamps and writes the color. Every value is a float or
 * vec3, and conditions and logic results are floats where 0.0 means false.
 */
package com.renlevia.hlps.gpu.shader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Transpiles an HLPS fragment shader into a single GLSL 1.50 (ShaderToy-style) fragment source. Fresh per call. */
public final class GlslTranspiler {

    /** The GLSL {@code .frag} source, the {@code uniform}s it declares, and its sampler count. */
    public record Result(String fragmentSource, Map<String, Boolean> uniforms, int textureCount) {}

    /**
     * Parallel to tokNum: entry i in both lists describes the same token.
     */
    private final List<String> tok = new ArrayList<>();
    /**
     * Holds the parsed value for number tokens and NaN for every other token, which is how
     * isNumber and isFunctionDef tell numbers apart.
     */
    private final List<Double> tokNum = new ArrayList<>();
    private int pos;

    private final StringBuilder funcs = new StringBuilder();
    private final StringBuilder main = new StringBuilder();
    /**
     * Switched to a function body's builder while functionDef runs, then restored to main.
     */
    private StringBuilder out;
    /**
     * Insertion order is kept so the uniforms are declared in source order; declaring the same
     * name twice keeps its first position but takes the later type.
     */
    private final Map<String, Boolean> uniforms = new LinkedHashMap<>();
    /**
     * One more than the highest texture slot used, so slots 0 and 3 declare four samplers, uTex0
     * to uTex3.
     */
    private int textureCount;

    /**
     * Lexing happens here, so a malformed number makes construction throw before any parsing.
     */
    private GlslTranspiler(String source) {
        lex(source);
        this.out = main;
    }

    /**
     * Each call builds a new instance because tokens, builders and uniforms accumulate state.
     */
    public static Result translate(String source) {
        return new GlslTranspiler(source).run();
    }

    private Result run() {
        // functions first; statements after are top-level
        boolean mainStarted = false;
        while (!atEnd()) {
            // Once any statement has run, a later line shaped like a function definition reaches
            // statement() as a declaration and fails at expect("=") on the "(".
            if (!mainStarted && isFunctionDef()) functionDef();
            else {
                mainStarted = true;
                statement();
            }
        }

        // assemble the fragment source
        StringBuilder sb = new StringBuilder();
        sb.append("#version 150\n");
        sb.append("uniform float time;\n");
        sb.append("uniform vec2 uResolution;\n");
        sb.append("uniform float uBrightness;\n");
        for (Map.Entry<String, Boolean> e : uniforms.entrySet())
            sb.append("uniform ").append(e.getValue() ? "vec3 " : "float ").append(e.getKey()).append(";\n");
        // One sampler is declared for every slot below textureCount, including slots the shader
        // never reads.
        for (int i = 0; i < textureCount; i++) sb.append("uniform sampler2D uTex").append(i).append(";\n");
        sb.append("in vec2 vUv;\n");
        sb.append("out vec4 fragColor;\n\n");
        sb.append(RAYTRACE_HELPERS);
        sb.append(funcs);
        sb.append("void main() {\n");
        // The vec2 inputs are widened with z = 0.0 because HLPS source only has float and vec3
        // types.
        sb.append("  vec3 uv = vec3(vUv, 0.0);\n");
        sb.append("  vec3 res = vec3(uResolution, 0.0);\n");
        sb.append("  vec3 color = vec3(0.0, 0.0, 0.0);\n");
        sb.append(main);
        // The shader's color is scaled by uBrightness and clamped to 0..1, so with brightness 2.0
        // a color of 0.6 becomes 1.0.
        sb.append("  fragColor = vec4(clamp(color * uBrightness, 0.0, 1.0), 1.0);\n");
        sb.append("}\n");
        return new Result(sb.toString(), uniforms, textureCount);
    }

    // ------------------------------------------------------------------ lexer

    private void lex(String s) {
        int i = 0, n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            // The newline that ends a line comment is left for the whitespace branch to skip.
            if (c == '/' && i + 1 < n && s.charAt(i + 1) == '/') {
                while (i < n && s.charAt(i) != '\n') i++;
                continue;
            }
            if (c == '/' && i + 1 < n && s.charAt(i + 1) == '*') {
                i += 2;
                while (i + 1 < n && !(s.charAt(i) == '*' && s.charAt(i + 1) == '/')) i++;
                i += 2;
                continue;
            }
            // A number may start with a digit or with a dot followed by a digit, so ".5" is a
            // number but "v.x" gives a "." token.
            if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
                int start = i;
                // A sign belongs to the number only right after e or E, so "1.5e-3" is one token
                // while "1-2" gives "1", "-", "2".
                while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.' || s.charAt(i) == 'e'
                        || s.charAt(i) == 'E' || ((s.charAt(i) == '+' || s.charAt(i) == '-')
                        && (s.charAt(i - 1) == 'e' || s.charAt(i - 1) == 'E')))) i++;
                tok.add(s.substring(start, i));
                tokNum.add(Double.parseDouble(s.substring(start, i)));
                continue;
            }
            if (Character.isLetter(c) || c == '_') {
                int start = i;
                while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_')) i++;
                tok.add(s.substring(start, i));
                tokNum.add(Double.NaN);
                continue;
            }
            // Two-character operators are checked before the single-character fallback so "<=" is
            // not split into "<" and "=".
            if (i + 1 < n) {
                String two = s.substring(i, i + 2);
                if (two.equals("<=") || two.equals(">=") || two.equals("==") || two.equals("!=")
                        || two.equals("&&") || two.equals("||")) {
                    tok.add(two);
                    tokNum.add(Double.NaN);
                    i += 2;
                    continue;
                }
            }
            // Any other character, known or not, becomes a one-character token, and the parser
            // reports it if it fits nowhere.
            tok.add(String.valueOf(c));
            tokNum.add(Double.NaN);
            i++;
        }
    }

    private boolean atEnd() {
        return pos >= tok.size();
    }

    private String peek() {
        // Returns "" at the end instead of throwing, so the equals tests in the parser just fail
        // there.
        return atEnd() ? "" : tok.get(pos);
    }

    private boolean isNumber() {
        return !atEnd() && !Double.isNaN(tokNum.get(pos));
    }

    private String advance() {
        if (atEnd()) throw new ShaderException("unexpected end of source");
        return tok.get(pos++);
    }

    private void expect(String t) {
        if (!peek().equals(t))
            throw new ShaderException("expected '" + t + "' but found '" + peek() + "'");
        pos++;
    }

    private boolean match(String t) {
        if (peek().equals(t)) {
            pos++;
            return true;
        }
        return false;
    }

    // ------------------------------------------------------------------ definitions

    private boolean isFunctionDef() {
        if (!(peek().equals("float") || peek().equals("vec3"))) return false;
        // Requires type, identifier starting with a letter, then "(", which separates "float f("
        // from "float x =".
        return pos + 2 < tok.size() && Double.isNaN(tokNum.get(pos + 1))
                && Character.isLetter(tok.get(pos + 1).charAt(0)) && tok.get(pos + 2).equals("(");
    }

    private String typeStr() {
        String t = advance();
        if (!t.equals("vec3") && !t.equals("float"))
            throw new ShaderException("expected a type but found '" + t + "'");
        return t;
    }

    private void functionDef() {
        String ret = typeStr();
        String name = advance();
        expect("(");
        StringBuilder sig = new StringBuilder(ret + " " + name + "(");
        // Parameters are comma-separated "type name" pairs, and an empty "()" skips the loop
        // entirely.
        boolean first = true;
        if (!peek().equals(")")) {
            do {
                String pt = typeStr();
                String pn = advance();
                if (!first) sig.append(", ");
                sig.append(pt).append(" ").append(pn);
                first = false;
            } while (match(","));
        }
        expect(")");
        sig.append(") {\n");

        StringBuilder body = new StringBuilder();
        // The body goes to its own builder so statements in it do not land in main.
        StringBuilder saved = out;
        out = body;
        expect("{");
        while (!peek().equals("}") && !atEnd()) statement();
        expect("}");
        out = saved;

        funcs.append(sig).append(body);
        // A default return is appended after the body, so a vec3 function whose body falls through
        // returns vec3(0.0) and a float one returns 0.0.
        funcs.append("  return ").append(ret.equals("vec3") ? "vec3(0.0)" : "0.0").append(";\n");
        funcs.append("}\n\n");
    }

    // ------------------------------------------------------------------ statements

    private void statement() {
        String t = peek();
        if (t.equals("uniform")) {
            // A uniform declared anywhere, even inside a function body, only registers a global
            // uniform and writes no GLSL at that point.
            advance();
            boolean isVec = typeStr().equals("vec3");
            String name = advance();
            uniforms.put(name, isVec);
            expect(";");
            return;
        }
        if (t.equals("return")) {
            advance();
            String e = expression();
            expect(";");
            out.append("  return ").append(e).append(";\n");
            return;
        }
        if (t.equals("break")) {
            advance();
            expect(";");
            out.append("  break;\n");
            return;
        }
        // A local declaration must have an initializer, since "=" is required.
        if (t.equals("float") || t.equals("vec3")) {
            String type = typeStr();
            String name = advance();
            expect("=");
            String e = expression();
            expect(";");
            out.append("  ").append(type).append(" ").append(name).append(" = ").append(e).append(";\n");
            return;
        }
        if (t.equals("if")) {
            ifStatement();
            return;
        }
        if (t.equals("for")) {
            forStatement();
            return;
        }
        if (t.equals("{")) {
            block();
            return;
        }
        // Anything else must be a plain assignment "name = expr;", with no check that the first
        // token is an identifier.
        String name = advance();
        expect("=");
        String e = expression();
        expect(";");
        out.append("  ").append(name).append(" = ").append(e).append(";\n");
    }

    private void block() {
        expect("{");
        out.append("  {\n");
        while (!peek().equals("}") && !atEnd()) statement();
        expect("}");
        out.append("  }\n");
    }

    private void ifStatement() {
        advance();
        expect("(");
        String cond = expression();
        expect(")");
        // The condition is a float, so nonzero means true, e.g. "x > 1" becomes if ((float((x) >
        // (1.0))) != 0.0).
        out.append("  if ((").append(cond).append(") != 0.0)\n");
        // Braces are required after if and else, since block() expects "{".
        block();
        if (peek().equals("else")) {
            advance();
            out.append("  else\n");
            // An "else if" chain is written as an if statement nested under the "else" line.
            if (peek().equals("if")) ifStatement();
            else block();
        }
    }

    private void forStatement() {
        advance();
        expect("(");
        String init;
        if (peek().equals("float") || peek().equals("vec3")) {
            String type = typeStr();
            String name = advance();
            expect("=");
            init = type + " " + name + " = " + expression();
        } else {
            String name = advance();
            expect("=");
            init = name + " = " + expression();
        }
        expect(";");
        String cond = expression();
        expect(";");
        // The update must also be "name = expr"; there is no increment operator.
        String un = advance();
        expect("=");
        String update = un + " = " + expression();
        expect(")");
        out.append("  for (").append(init).append("; (").append(cond).append(") != 0.0; ").append(update).append(")\n");
        block();
    }

    // ------------------------------------------------------------------ expressions

    private String expression() {
        // Precedence from loosest to tightest runs or, and, comparison, add and subtract, multiply
        // and divide, unary, member access, primary; each loop groups left to right.
        return orExpr();
    }

    private String orExpr() {
        String t = andExpr();
        while (peek().equals("||")) {
            advance();
            String r = andExpr();
            // GLSL's || needs bool operands, so each side is tested against 0.0 and the result is
            // turned back into a 1.0 or 0.0 float.
            t = "float((" + t + ") != 0.0 || (" + r + ") != 0.0)";
        }
        return t;
    }

    private String andExpr() {
        String t = cmpExpr();
        while (peek().equals("&&")) {
            advance();
            String r = cmpExpr();
            t = "float((" + t + ") != 0.0 && (" + r + ") != 0.0)";
        }
        return t;
    }

    private String cmpExpr() {
        String t = addExpr();
        while (peek().equals("<") || peek().equals(">") || peek().equals("<=") || peek().equals(">=")
                || peek().equals("==") || peek().equals("!=")) {
            String op = advance();
            String r = addExpr();
            // Comparisons chain left to right, so "a < b < c" compares the 0.0 or 1.0 result of "a
            // < b" against c.
            t = "float((" + t + ") " + op + " (" + r + "))";
        }
        return t;
    }

    private String addExpr() {
        String t = mulExpr();
        while (peek().equals("+") || peek().equals("-")) {
            String op = advance();
            String r = mulExpr();
            // Each binary result is wrapped in parentheses so GLSL keeps the parser's grouping,
            // e.g. "a - b - c" becomes ((a - b) - c).
            t = "(" + t + " " + op + " " + r + ")";
        }
        return t;
    }

    private String mulExpr() {
        String t = unary();
        while (peek().equals("*") || peek().equals("/")) {
            String op = advance();
            String r = unary();
            t = "(" + t + " " + op + " " + r + ")";
        }
        return t;
    }

    private String unary() {
        if (match("-")) return "(-(" + unary() + "))";
        // Logical not maps 0.0 to 1.0 and any nonzero value to 0.0.
        if (match("!")) return "float((" + unary() + ") == 0.0)";
        return postfix();
    }

    private String postfix() {
        String t = primary();
        while (peek().equals(".")) {
            advance();
            String comp = advance();
            // The component name is copied verbatim, so any swizzle GLSL accepts, such as ".xy",
            // passes through.
            t = "(" + t + ")." + comp;
        }
        return t;
    }

    private String primary() {
        if (isNumber()) return glslNumber(advance());
        if (match("(")) {
            String t = expression();
            expect(")");
            return "(" + t + ")";
        }
        String name = advance();
        // An identifier followed by "(" is a call, which is also how vec3(...) constructors pass
        // through.
        if (peek().equals("(")) return call(name);
        return name;
    }

    private String call(String name) {
        expect("(");
        List<String> args = new ArrayList<>();
        if (!peek().equals(")")) {
            args.add(expression());
            while (match(",")) args.add(expression());
        }
        expect(")");

        if (name.equals("texture")) {
            // texture(slot, u, v) samples sampler uTex<slot> at vec2(u, v) and yields the rgb part
            // as a vec3.
            if (args.size() != 3) throw new ShaderException("texture() expects 3 args");
            int slot = textureSlot(args.get(0));
            textureCount = Math.max(textureCount, slot + 1);
            return "texture(uTex" + slot + ", vec2(" + args.get(1) + ", " + args.get(2) + ")).rgb";
        }
        if (name.equals("intersectSphere") || name.equals("intersectPlane") || name.equals("intersectBox")) {
            // The intersect calls map onto the prepended helpers, e.g. intersectBox becomes
            // hlpsIntersectBox; each returns the hit distance along the ray or -1.0 on a miss,
            // ignoring hits within 0.001 of the origin.
            String helperName = "hlpsIntersect" + name.substring("intersect".length());
            return helperName + "(" + String.join(", ", args) + ")";
        }
        // Any other name is emitted unchanged, so GLSL built-ins and user functions share one
        // path.
        return name + "(" + String.join(", ", args) + ")";
    }

    /**
     * The argument is already translated GLSL text, so a literal 2 arrives as "2.0" and a grouped
     * one as "(2.0)"; outer parentheses are stripped before parsing, and the cast truncates, so
     * "1.9" gives slot 1.
     */
    private int textureSlot(String arg) {
        String s = arg.trim();
        while (s.startsWith("(") && s.endsWith(")")) s = s.substring(1, s.length() - 1).trim();
        try {
            return (int) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new ShaderException("texture() slot must be a constant number");
        }
    }

    /** A numeric literal as a valid GLSL float literal — "3" -> "3.0" ("3" would be an int in GLSL). */
    private static String glslNumber(String t) {
        // Exponent forms such as "1e3" are left as they are because GLSL already reads them as
        // floats.
        if (t.indexOf('.') < 0 && t.indexOf('e') < 0 && t.indexOf('E') < 0) return t + ".0";
        return t;
    }

    /** GLSL ray intersection helpers prepended to every generated source. */
    private static final String RAYTRACE_HELPERS =
            "float hlpsIntersectSphere(vec3 ro, vec3 rd, vec3 center, float radius) {\n"
            + "  vec3 oc = ro - center;\n"
            + "  float b = dot(oc, rd);\n"
            + "  float c = dot(oc, oc) - radius * radius;\n"
            + "  float h = b * b - c;\n"
            + "  if (h < 0.0) return -1.0;\n"
            + "  float sh = sqrt(h);\n"
            + "  float t0 = -b - sh;\n"
            + "  float t1 = -b + sh;\n"
            + "  if (t0 > 0.001) return t0;\n"
            + "  if (t1 > 0.001) return t1;\n"
            + "  return -1.0;\n"
            + "}\n\n"
            + "float hlpsIntersectPlane(vec3 ro, vec3 rd, float planeY) {\n"
            + "  if (abs(rd.y) < 0.0001) return -1.0;\n"
            + "  float t = (planeY - ro.y) / rd.y;\n"
            + "  return t > 0.001 ? t : -1.0;\n"
            + "}\n\n"
            + "float hlpsIntersectBox(vec3 ro, vec3 rd, vec3 center, vec3 halfSize) {\n"
            + "  vec3 l = ro - center;\n"
            + "  vec3 invRd = 1.0 / rd;\n"
            + "  vec3 t1 = (-halfSize - l) * invRd;\n"
            + "  vec3 t2 = (halfSize - l) * invRd;\n"
            + "  vec3 tmin3 = min(t1, t2);\n"
            + "  vec3 tmax3 = max(t1, t2);\n"
            + "  float tmin = max(max(tmin3.x, tmin3.y), tmin3.z);\n"
            + "  float tmax = min(min(tmax3.x, tmax3.y), tmax3.z);\n"
            + "  if (tmax < 0.0 || tmin > tmax) return -1.0;\n"
            + "  if (tmin > 0.001) return tmin;\n"
            + "  if (tmax > 0.001) return tmax;\n"
            + "  return -1.0;\n"
            + "}\n\n";
}
