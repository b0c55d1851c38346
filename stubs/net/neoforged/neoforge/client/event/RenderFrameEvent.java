// Stand-in for NeoForge's RenderFrameEvent: posted on NeoForge.EVENT_BUS each frame.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class RenderFrameEvent extends Event {

    /** Before the frame is drawn. */
    public static class Pre extends RenderFrameEvent {
    }
}
