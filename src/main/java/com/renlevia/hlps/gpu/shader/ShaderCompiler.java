/*
 * Compiles shader source text in one pass into a flat int word stream plus a double constant pool
 * for a stack machine. The constructor tokenises the whole source up front into parallel token and
 * number lists and reserves slots for the four built-in variables. run then walks the tokens with
 * a cursor: leading function definitions are emitted behind an initial jump, and the remaining
 * statements form the entry flow. Each expression method emits the words for its operands and
 * operator and returns a flag saying whether the value is a vec3, which callers use to pick float
 * or vec3 opcodes and to reject mismatches. Jump targets not yet known are written as 0 and
 * patched later by index into code.
 */
package com.renlevia.hlps.gpu.shader;

import static com.renlevia.hlps.gpu.shader.CompiledShader.*;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Single-pass compiler for the HLPS shader mini-language: tokenises the source,
 * parses it with a recursive-descent parser, and emits stack-machine bytecode in
 * one go. Every operand pushes a {@code boolean} "is it a vec3" flag so the
 * parser can type-check the result. Operator precedence (low -> high):
 * ||  &&  comparison  +-  * /  unary  postfix(.)  primary.
 */
public final class ShaderCompiler {

    /**
     * These are the two values of the type flag returned by every expression method: false means
     * one float on the stack, true means three.
     */
    private static final boolean FLOAT = false, VEC = true;

    // ---- lexing --------------------------------------------------------------

    private final List<String> tok = new ArrayList<>();
    /**
     * Kept index-aligned with tok: each lexed token adds exactly one entry to both lists, so
     * tokNum.get(pos) describes tok.get(pos).
     */
    private final List<Double> tokNum = new ArrayList<>(); // parsed value when the token is a numeric literal (Double.NaN otherwise)
    /**
     * Cursor into tok, moved only forward by advance, expect, match and primary; peek returns an
     * empty string past the end, so lookahead checks fail instead of throwing.
     */
    private int pos;

    // ---- code layout: words and constants are separate streams -----------------

    private List<Integer> code = new ArrayList<>();
    /**
     * Constant pool indexed by PUSHC operands; addConst appends without deduplication, so each
     * literal occurrence gets its own entry.
     */
    private final List<Double> consts = new ArrayList<>();

    // ---- symbol tables ---------------------------------------------------------

    private final Deque<Map<String, int[]>> scopes = new ArrayDeque<>();
    /**
     * call consults this map before the builtin names, so a user function with a builtin's name
     * takes precedence.
     */
    private final Map<String, FuncInfo> funcs = new HashMap<>();
    /**
     * Maps each uniform name to its first slot and is handed to CompiledShader together with
     * uniformIsVec, which tells whether that uniform spans one slot or three.
     */
    private final Map<String, Integer> uniformSlots = new HashMap<>();
    private final Map<String, Boolean> uniformIsVec = new HashMap<>(); // uniform name -> isVec flag
    /**
     * A fresh list is pushed for each for loop and popped once its exit address is known, so a
     * nested loop's breaks go to its own list.
     */
    private final Deque<List<Integer>> breakStack = new ArrayDeque<>(); // innermost loop on top; 'break' jumps are back-patched here

    /**
     * Null at top level, which is how a return outside a function is detected; functionDef saves
     * and restores it around each body.
     */
    private Boolean currentReturnVec; // expected return type while compiling a function body
    /**
     * Next free variable slot: a float takes one slot and a vec3 three consecutive ones, and the
     * final value is passed to CompiledShader as the slot count.
     */
    private int nextSlot;
    /**
     * Because the constructor declares them first and in this order, color gets slots 0-2, uv 3-5,
     * res 6-8 and time 9.
     */
    private final int colorSlot, uvSlot, resSlot, timeSlot;

    /**
     * entry is the code index a CALL jumps to; paramTypes is compared with the argument flags as a
     * whole list, so both count and order must match.
     */
    private record FuncInfo(int entry, boolean retVec, List<Boolean> paramTypes) {}

    /**
     * Lexing finishes before any parsing, and the global scope has to be pushed before declare
     * runs, since declare writes into scopes.peek().
     */
    private ShaderCompiler(String source) {
        lex(source);
        scopes.push(new HashMap<>());
        colorSlot = declare("color", VEC);
        uvSlot    = declare("uv",    VEC);
        resSlot   = declare("res",   VEC);
        timeSlot  = declare("time",  FLOAT);
    }

    /** One-pass: top-level function definitions (kept out of the entry flow by a
     *  jump) are emitted inline as they are parsed; {@code main}'s statements are
     *  emitted in order as they are parsed and form the entry. */
    public static CompiledShader compile(String source) {
        // Each compile gets a new instance, because the cursor, code buffers and symbol tables are
        // per-instance state.
        return new ShaderCompiler(source).run();
    }

    /**
     * Resulting layout is JMP to main, then each function body, then main's statements, then HALT.
     * With one function whose code is 10 words, the JMP takes words 0-1, the body 2-11, and the
     * operand at index 1 is set to 12.
     */
    private CompiledShader run() {
        emit(JMP, 0);                          // jump over function bodies to main's start

        int mainJump = code.size() - 1;        // jump operand, patched once main's start is known
        boolean mainStarted = false;

        while (!atEnd()) {
            // Definitions are recognised only before the first main statement; after that a line
            // such as float f(...) goes to statement and is parsed as a local declaration.
            if (!mainStarted && isFunctionDef()) {
                functionDef();                 // inline; bodies use global slots
            } else {
                if (!mainStarted) {            // first main statement: patch the jump
                    code.set(mainJump, code.size());
                    mainStarted = true;
                }
                statement();
            }
        }
        if (!mainStarted) code.set(mainJump, code.size()); // no main statements: jump to end

        // HALT is appended after main's last statement, which is also where the initial jump lands
        // when there are no main statements.
        emit(HALT);

        // The boxed lists are copied into primitive arrays for the returned CompiledShader.
        int[] arr = new int[code.size()];
        for (int i = 0; i < arr.length; i++) arr[i] = code.get(i);
        double[] cs = new double[consts.size()];
        for (int i = 0; i < cs.length; i++) cs[i] = consts.get(i);
        return new CompiledShader(arr, cs, nextSlot, colorSlot, uvSlot, resSlot, timeSlot, uniformSlots, uniformIsVec);
    }

    /**
     * Comments and whitespace are dropped, numbers and identifiers are read greedily, six
     * two-character operators are recognised, and any other character becomes a one-character
     * token.
     */
    private void lex(String s) {
        int i = 0, n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) { i++; continue; }
            if (c == '/' && i + 1 < n && s.charAt(i + 1) == '/') {            // // line comment
                while (i < n && s.charAt(i) != '\n') i++;
                continue;
            }
            // Skips ahead to the closing star-slash and then past it.
            if (c == '/' && i + 1 < n && s.charAt(i + 1) == '*') {            // block comment
                i += 2;
                while (i + 1 < n && !(s.charAt(i) == '*' && s.charAt(i + 1) == '/')) i++;
                i += 2;
                continue;
            }
            // A number may start with a digit or with a dot followed by a digit, so .5 is a number
            // while a lone dot stays the swizzle token.
            if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {          // number
                int start = i;
                // Digits, dots and e/E are consumed, plus a sign only directly after e/E, so
                // 1.5e-3 is one token while in 2-1 the minus ends the number; charAt(i - 1) is in
                // range because a number never starts with a sign.
                while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.'
                        || s.charAt(i) == 'e' || s.charAt(i) == 'E'
                        || ((s.charAt(i) == '+' || s.charAt(i) == '-') && (s.charAt(i - 1) == 'e' || s.charAt(i - 1) == 'E')))) i++;
                tok.add(s.substring(start, i));
                tokNum.add(Double.parseDouble(s.substring(start, i)));
                continue;
            }
            // Keywords such as if, for, float and uniform are lexed as identifiers; the parser
            // tells them apart by their text.
            if (Character.isLetter(c) || c == '_') {                       // identifier
                int start = i;
                while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_')) i++;
                tok.add(s.substring(start, i));
                tokNum.add(Double.NaN);
                continue;
            }
            // two-char operators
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
            // Punctuation and unrecognised characters alike become one-character tokens; the
            // parser rejects those it does not expect.
            tok.add(String.valueOf(c));
            tokNum.add(Double.NaN);
            i++;
        }
    }

    private boolean atEnd() { return pos >= tok.size(); }

    private String peek() { return atEnd() ? "" : tok.get(pos); }

    /**
     * A token is numeric exactly when its tokNum entry is not NaN, which is how primary tells
     * literals from names.
     */
    private boolean isNumber() { return !atEnd() && !Double.isNaN(tokNum.get(pos)); }

    /**
     * Unlike peek, advance throws at end of input, so reading a required token past the end gives
     * a ShaderException.
     */
    private String advance() { if (atEnd()) throw new ShaderException("unexpected end of source"); return tok.get(pos++); }

    private void expect(String t) {
        if (!peek().equals(t))
            throw new ShaderException("expected '" + t + "' but found '" + peek() + "'");
        pos++;
    }

    private boolean match(String t) {
        if (peek().equals(t)) { pos++; return true; }
        return false;
    }

    /**
     * Three-token lookahead: a type keyword, a non-numeric token starting with a letter, then an
     * opening parenthesis. For float f( this is true; for float f = it is false because the third
     * token is =; a name starting with an underscore does not match.
     */
    private boolean isFunctionDef() {
        if (!peek().equals("float") && !peek().equals("vec3")) return false;
        return pos + 2 < tok.size() && Double.isNaN(tokNum.get(pos + 1)) && Character.isLetter(tok.get(pos + 1).charAt(0))
                && tok.get(pos + 2).equals("(");
    }

    private void emit(int op) { code.add(op); }

    /**
     * Opcodes and operands share one stream with the operand right after the opcode, which is why
     * patch sites are recorded as code.size() - 1 just after emitting.
     */
    private void emit(int op, int operand) { code.add(op); code.add(operand); }

    private int addConst(double v) { consts.add(v); return consts.size() - 1; }

    // ---- symbol table --------------------------------------------------------

    private int declare(String name, boolean isVec) {
        // Records {slot, 1 for vec3 or 0} in the innermost scope; redeclaring a name there
        // replaces the entry with a new slot. Example: a vec3 declared when nextSlot is 10 gets
        // slot 10 and leaves nextSlot at 13.
        int slot = nextSlot;
        nextSlot += isVec ? 3 : 1;
        scopes.peek().put(name, new int[]{slot, isVec ? 1 : 0});
        return slot;
    }

    /**
     * ArrayDeque iterates from the most recently pushed scope, so function parameters and locals
     * shadow globals with the same name.
     */
    private int[] lookup(String name) {
        for (Map<String, int[]> scope : scopes) {
            int[] v = scope.get(name);
            if (v != null) return v;
        }
        throw new ShaderException("unknown variable '" + name + "'");
    }

    // ---- functions & statements ------------------------------------------------

    private void functionDef() {
        boolean retVec = parseType();
        String name = advance();
        expect("(");
        // This scope holds the parameters and the body's locals and is popped afterwards, but
        // their slots come from the shared nextSlot counter and are not reused.
        scopes.push(new HashMap<>());
        List<Boolean> paramTypes = new ArrayList<>();
        List<int[]> paramVars = new ArrayList<>();                  // {slot, isVec}
        if (!peek().equals(")")) {
            do {
                boolean pv = parseType();
                String pn = advance();
                int slot = declare(pn, pv);
                paramTypes.add(pv);
                paramVars.add(new int[]{slot, pv ? 1 : 0});
            } while (match(","));
        }
        expect(")");

        // Body code is emitted inline, reached only via a call (never sequential
        // fall-through — a function definition is always terminated by a return).
        int entry = code.size();
        // For f(a, b) the caller leaves b on top, so b is stored first and then a.
        for (int i = paramVars.size() - 1; i >= 0; i--) {           // arguments are on the stack, last on top
            int[] p = paramVars.get(i);
            emit(p[1] == 1 ? STOREV : STOREF, p[0]);
        }
        // Saved and restored so return checks inside the body use this function's type, and
        // top-level code goes back to null.
        Boolean savedReturn = currentReturnVec;
        currentReturnVec = retVec;
        expect("{");
        while (!peek().equals("}") && !atEnd()) statement();
        expect("}");
        // implicit zero value if control reaches the end of the body
        if (retVec) {
            // A vec3 zero is three pushes of the same constant index, one per component.
            int z = addConst(0);
            emit(PUSHC, z); emit(PUSHC, z); emit(PUSHC, z);
        } else emit(PUSHC, addConst(0));
        emit(RET);
        currentReturnVec = savedReturn;

        scopes.pop();
        // Registered only after the body is compiled, so while the body is parsed its own name is
        // not yet in funcs.
        funcs.put(name, new FuncInfo(entry, retVec, paramTypes));
    }

    /**
     * Dispatches on the first token; anything that is not a keyword, a type or an opening brace is
     * parsed as name = expression;.
     */
    private void statement() {
        String t = peek();
        if (t.equals("uniform")) {                         // uniform float|vec3 name;
            advance();
            boolean isVec = parseType();
            String name = advance();
            // Uniforms are ordinary slots declared in the current scope and are also recorded by
            // name in both uniform maps.
            int slot = declare(name, isVec);
            uniformSlots.put(name, slot);
            uniformIsVec.put(name, isVec);
            expect(";");
        } else if (t.equals("return")) {
            advance();
            // Checked after the keyword is consumed but before the expression, so a top-level
            // return fails without parsing its value.
            if (currentReturnVec == null) throw new ShaderException("'return' outside a function");
            boolean rv = expression();
            // The expression's words come before RET, so its value is on the stack when RET runs.
            if (rv != currentReturnVec) throw new ShaderException("return type mismatch");
            expect(";");
            emit(RET);
        } else if (t.equals("break")) {
            advance();
            expect(";");
            if (breakStack.isEmpty()) throw new ShaderException("'break' outside a loop");
            // Placeholder target 0, recorded in the innermost loop's list and later set to the
            // loop exit by forStatement.
            emit(JMP, 0);
            breakStack.peek().add(code.size() - 1);
        } else if (t.equals("float") || t.equals("vec3")) { // local declaration
            boolean isVec = parseType();
            String name = advance();
            expect("=");
            boolean exprVec = expression();
            // The initializer is parsed before the name is declared, so in float x = x; the right
            // side refers to an outer x or fails if there is none.
            requireType(name, isVec, exprVec);
            int slot = declare(name, isVec);
            // STOREV stores three floats into a vec3's slots, STOREF stores one float.
            emit(isVec ? STOREV : STOREF, slot);
            expect(";");
        } else if (t.equals("if")) {
            ifStatement();
        } else if (t.equals("for")) {
            forStatement();
        } else if (t.equals("{")) {
            block();
        } else {
            // The semicolon is checked here rather than in assign, since forStatement reuses
            // assign for its update clause, which ends with a parenthesis.
            assign();
            expect(";");
        }
    }

    /**
     * Consumes one token, which must be float or vec3, and returns its type flag.
     */
    private boolean parseType() {
        String t = advance();
        if (t.equals("vec3")) return VEC;
        if (t.equals("float")) return FLOAT;
        throw new ShaderException("expected a type but found '" + t + "'");
    }

    private void requireType(String name, boolean want, boolean got) {
        if (want != got) throw new ShaderException("type mismatch assigning to '" + name + "'");
    }

    /**
     * Assigning to an undeclared name throws from lookup; once the types match, the store opcode
     * follows the variable's type.
     */
    private void assign() {
        String name = advance();
        int[] v = lookup(name);
        expect("=");
        boolean isVec = expression();
        if ((v[1] == 1) != isVec) throw new ShaderException("type mismatch assigning to '" + name + "'");
        emit(v[1] == 1 ? STOREV : STOREF, v[0]);
    }

    /**
     * No scope is pushed, so a declaration inside braces remains visible after the closing brace.
     */
    private void block() {
        expect("{");
        while (!peek().equals("}") && !atEnd()) statement();
        expect("}");
    }

    /**
     * Layout is condition, JF, then-block, JMP, else-part; JF is patched to the start of the
     * else-part and JMP to the end. Without else, only JF is patched, to just after the block.
     */
    private void ifStatement() {
        advance(); // if
        expect("(");
        // Conditions must be floats; a vec3 condition is rejected.
        if (expression()) throw new ShaderException("if condition must be float");
        expect(")");
        emit(JF, 0);                                 // jump if false
        int jf = code.size() - 1;
        block();
        if (peek().equals("else")) {
            advance();
            emit(JMP, 0);
            int jmp = code.size() - 1;
            code.set(jf, code.size());
            // An else-if recurses, so each link of a chain patches its own jumps.
            if (peek().equals("if")) ifStatement();
            else block();
            code.set(jmp, code.size());
        } else {
            code.set(jf, code.size());
        }
    }

    /**
     * Layout is init, condition, JF exit, body, update, JMP condition. Example: if init ends at
     * word 20 and the condition takes 6 words, condAddr is 20, JF occupies 26-27 and the body
     * starts at 28.
     */
    private void forStatement() {
        advance(); // for
        expect("(");
        if (peek().equals("float") || peek().equals("vec3")) {     // inline declaration
            boolean isVec = parseType();
            String name = advance();
            expect("=");
            boolean exprVec = expression();
            requireType(name, isVec, exprVec);
            int slot = declare(name, isVec);
            emit(isVec ? STOREV : STOREF, slot);
        } else {
            assign();
        }
        expect(";");
        int condAddr = code.size();
        if (expression()) throw new ShaderException("for condition must be float");
        emit(JF, 0);
        int jf = code.size() - 1;
        expect(";");
        // Emit the update clause into a separate buffer, then splice it in after the
        // body, before the back-edge.
        List<Integer> saved = code;
        List<Integer> upd = new ArrayList<>();
        // While code points at upd, everything assign emits, including its store, goes into upd;
        // code is restored before the body so the body lands in the main buffer.
        code = upd;
        assign();
        code = saved;
        expect(")");
        // Pushed just before the body, so breaks anywhere in it, including inside if blocks, are
        // recorded in this loop's list.
        breakStack.push(new ArrayList<>());
        block();
        // Splicing upd here runs the update after the body and just before the back-edge.
        code.addAll(upd);
        emit(JMP, condAddr);
        int exit = code.size();
        // Both a false condition and every break land on the word after the back-edge JMP.
        code.set(jf, exit);
        for (int b : breakStack.pop()) code.set(b, exit);  // 'break' jumps land on the loop end
    }

    // ---- expressions -----------------------------------------------------------

    private boolean expression() { return orExpr(); }

    /**
     * Left-associative: a || b || c emits a, b, OR, c, OR. Both operands' code is emitted before
     * OR, so both are evaluated; the result is a float.
     */
    private boolean orExpr() {
        boolean t = andExpr();
        while (peek().equals("||")) {
            advance();
            requireFloat(t, "||");
            requireFloat(andExpr(), "||");
            emit(OR);
            t = FLOAT;
        }
        return t;
    }

    /**
     * Same shape as orExpr one level down, combining operands with AND.
     */
    private boolean andExpr() {
        boolean t = cmpExpr();
        while (peek().equals("&&")) {
            advance();
            requireFloat(t, "&&");
            requireFloat(cmpExpr(), "&&");
            emit(AND);
            t = FLOAT;
        }
        return t;
    }

    /**
     * Comparisons chain left to right, so a < b < c compares the float result of a < b with c.
     */
    private boolean cmpExpr() {
        boolean t = addExpr();
        while (peek().equals("<") || peek().equals(">") || peek().equals("<=") || peek().equals(">=")
                || peek().equals("==") || peek().equals("!=")) {
            String op = advance();
            requireFloat(t, op);
            requireFloat(addExpr(), op);
            switch (op) {
                case "<" -> emit(LT);
                case ">" -> emit(GT);
                case "<=" -> emit(LE);
                case ">=" -> emit(GE);
                case "==" -> emit(EQ);
                default -> emit(NE);
            }
            t = FLOAT;
        }
        return t;
    }

    /**
     * Both sides must share a type, so vec3+vec3 uses ADDV and float+float ADDF; the result keeps
     * that type.
     */
    private boolean addExpr() {
        boolean t = mulExpr();
        while (peek().equals("+") || peek().equals("-")) {
            String op = advance();
            boolean r = mulExpr();
            if (t != r) throw new ShaderException("'" + op + "' needs matching types");
            if (t) emit(op.equals("+") ? ADDV : SUBV);
            else emit(op.equals("+") ? ADDF : SUBF);
        }
        return t;
    }

    /**
     * Multiplication allows float*float, vec3*vec3 and vec3*float with the vec3 first; division
     * allows float/float and vec3/float. Example: v * 2.0 emits MULVF and yields a vec3, while 2.0
     * * v throws.
     */
    private boolean mulExpr() {
        boolean t = unary();
        while (peek().equals("*") || peek().equals("/")) {
            String op = advance();
            boolean r = unary();
            if (op.equals("*")) {
                if (!t && !r) emit(MULF);              // float * float
                else if (t && r) emit(MULV);           // vec3 * vec3, yields a vec3
                else if (t) emit(MULVF);               // vec3 * float
                else throw new ShaderException("use vec*float (vec first), not float*vec");
                // Any vec3 operand makes the product a vec3.
                t = t || r;
            } else {
                if (!t && !r) { emit(DIVF); t = FLOAT; }
                else if (t && !r) { emit(DIVVF); t = VEC; }
                else throw new ShaderException("division must be float/float or vec/float");
            }
        }
        return t;
    }

    /**
     * Prefix operators recurse, so --x and -!x parse; minus keeps its operand's type, while !
     * requires and yields a float.
     */
    private boolean unary() {
        if (match("-")) {
            boolean t = unary();
            // NEGV negates all three components, NEGF a single float.
            emit(t ? NEGV : NEGF);
            return t;
        }
        if (match("!")) {
            // float-only logical NOT
            requireFloat(unary(), "!");
            emit(NOT);
            return FLOAT;
        }
        return postfix();
    }

    /** primary {@code .x | .y | .z} (component swizzle of a vec3). */
    private boolean postfix() {
        // Swizzles chain syntactically, but each one yields a float, so v.x.y is rejected at the
        // second dot.
        boolean t = primary();
        while (peek().equals(".")) {
            advance();
            String comp = advance();
            if (!t) throw new ShaderException("'." + comp + "' on a non-vec3");
            switch (comp) {
                case "x" -> emit(GETX);
                case "y" -> emit(GETY);
                case "z" -> emit(GETZ);
                default -> throw new ShaderException("unknown component '." + comp + "'");
            }
            t = FLOAT;
        }
        return t;
    }

    private boolean primary() {
        if (isNumber()) {
            // The literal's value is read from tokNum before advance moves pos past it.
            emit(PUSHC, addConst(tokNum.get(pos)));
            advance();
            return FLOAT;
        }
        if (match("(")) {
            boolean t = expression();
            expect(")");
            return t;
        }
        // Any other token is treated as a name: a following parenthesis makes it a call, otherwise
        // a load whose opcode follows the variable's stored type.
        String name = advance();
        if (peek().equals("(")) return call(name);
        int[] v = lookup(name);
        boolean isVec = v[1] == 1;
        emit(isVec ? LOADV : LOADF, v[0]);
        return isVec;
    }

    /**
     * Argument code is emitted left to right before the CALL or builtin opcode, so the last
     * argument ends up on top.
     */
    private boolean call(String name) {
        expect("(");
        List<Boolean> args = new ArrayList<>();
        if (!peek().equals(")")) {
            args.add(expression());
            while (match(",")) args.add(expression());
        }
        expect(")");
        if (funcs.containsKey(name)) {
            FuncInfo f = funcs.get(name);
            // List equality on the Boolean flags checks the argument count and each type in one
            // comparison.
            if (!args.equals(f.paramTypes()))
                throw new ShaderException(name + "(): wrong argument count or types");
            emit(CALL, f.entry());
            return f.retVec();
        }
        return builtin(name, args);
    }

    /**
     * Used only when no user function has this name; each case checks argument types with
     * requireArgs, emits one opcode and returns the result type.
     */
    private boolean builtin(String name, List<Boolean> args) {
        switch (name) {
            // vec3(...) emits no opcode: its three float arguments are already on the stack as the
            // three components.
            case "vec3" -> { requireArgs(name, args, FLOAT, FLOAT, FLOAT); return VEC; }
            case "sin"  -> { return unaryFloat(name, args, SIN); }
            case "cos"  -> { return unaryFloat(name, args, COS); }
            case "tan"  -> { return unaryFloat(name, args, TAN); }
            case "sqrt" -> { return unaryFloat(name, args, SQRT); }
            case "abs"  -> { return unaryFloat(name, args, ABS); }
            case "floor"-> { return unaryFloat(name, args, FLOOR); }
            case "fract"-> { return unaryFloat(name, args, FRACT); }
            case "exp"  -> { return unaryFloat(name, args, EXP); }

            case "pow"  -> { requireArgs(name, args, FLOAT, FLOAT); emit(POW); return FLOAT; }
            case "mod"  -> { requireArgs(name, args, FLOAT, FLOAT); emit(MOD); return FLOAT; }
            case "min"  -> { requireArgs(name, args, FLOAT, FLOAT); emit(MINF); return FLOAT; }
            case "max"  -> { requireArgs(name, args, FLOAT, FLOAT); emit(MAXF); return FLOAT; }
            case "step" -> { requireArgs(name, args, FLOAT, FLOAT); emit(STEP); return FLOAT; }

            case "clamp"      -> { requireArgs(name, args, FLOAT, FLOAT, FLOAT); emit(CLAMP); return FLOAT; }
            case "mix"        -> { requireArgs(name, args, FLOAT, FLOAT, FLOAT); emit(MIX); return FLOAT; }
            case "smoothstep" -> { requireArgs(name, args, FLOAT, FLOAT, FLOAT); emit(SMOOTHSTEP); return FLOAT; }

            case "length"    -> { requireArgs(name, args, VEC); emit(LENGTHV); return FLOAT; }
            case "dot"       -> { requireArgs(name, args, VEC, VEC); emit(DOT); return FLOAT; }
            case "cross"     -> { requireArgs(name, args, VEC, VEC); emit(CROSS); return VEC; }
            case "normalize" -> { requireArgs(name, args, VEC); emit(NORMALIZE); return VEC; }
            case "reflect"   -> { requireArgs(name, args, VEC, VEC); emit(REFLECT); return VEC; }

            case "texture" -> { requireArgs(name, args, FLOAT, FLOAT, FLOAT); emit(TEX); return VEC; }

            case "intersectSphere" -> { requireArgs(name, args, VEC, VEC, VEC, FLOAT); emit(ISECT_SPHERE); return FLOAT; }
            case "intersectPlane"  -> { requireArgs(name, args, VEC, VEC, FLOAT);        emit(ISECT_PLANE); return FLOAT; }
            case "intersectBox"    -> { requireArgs(name, args, VEC, VEC, VEC, VEC);    emit(ISECT_BOX); return FLOAT; }

            default -> throw new ShaderException("unknown function '" + name + "'");
        }
    }

    private boolean unaryFloat(String name, List<Boolean> args, int op) {
        requireArgs(name, args, FLOAT);
        emit(op);
        return FLOAT;
    }

    /**
     * The count is checked before any type, and type errors report the 1-based position of the
     * first mismatch.
     */
    private void requireArgs(String name, List<Boolean> args, boolean... types) {
        if (args.size() != types.length) throw new ShaderException(name + "() expects " + types.length + " args");
        for (int i = 0; i < types.length; i++) {
            if (args.get(i) != types[i])
                throw new ShaderException(name + "() argument " + (i + 1) + " has the wrong type");
        }
    }

    /**
     * Throws when the flag marks a vec3; logical, comparison and ! operators call it on every
     * operand.
     */
    private void requireFloat(boolean t, String op) {
        if (t) throw new ShaderException("'" + op + "' requires float operands");
    }
}
