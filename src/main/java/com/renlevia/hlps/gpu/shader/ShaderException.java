package com.renlevia.hlps.gpu.shader;

/**
 * Thrown by {@link ShaderCompiler} when a shader source fails to compile.
 */
public class ShaderException extends RuntimeException {
    /**
     * Unchecked, so callers of compile() need not declare it.
     */
    public ShaderException(String message) { super(message); }
}
