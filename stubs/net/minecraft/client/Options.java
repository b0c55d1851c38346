// Stand-in for Minecraft's Options: here only the use key, on the right mouse button by default.
package net.minecraft.client;

import org.lwjgl.glfw.GLFW;

public class Options {
    public final KeyMapping keyUse = new KeyMapping(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
}
