package com.renlevia.hlps.client;

import net.minecraft.network.chat.Component;

/**
 * Sink for mouse input aimed at a monitor: button clicks and releases (GLFW button
 * index), scroll direction, leaving the screen, and an info line for display.
 */
public interface MonitorHandler {
    /**
     * Buttons are GLFW indices, e.g. 0 left, 1 right.
     */
    void mouseClick(int glfwButton);
    void mouseRelease(int glfwButton);
    void mouseScroll(int direction);
    void onOffScreen();
    Component infoComponent();
}
