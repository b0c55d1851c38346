// Stand-in for NeoForge's InputEvent: mouse input, posted on NeoForge.EVENT_BUS before the game acts on it.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {

    public abstract static class MouseButton extends InputEvent {
        private final int button;
        private final int action;

        protected MouseButton(int button, int action) {
            this.button = button;
            this.action = action;
        }

        /** The GLFW button index. */
        public int getButton() {
            return button;
        }

        /** GLFW_PRESS, GLFW_RELEASE or GLFW_REPEAT. */
        public int getAction() {
            return action;
        }

        /** Cancelled, the game does not act on the click. */
        public static class Pre extends MouseButton implements ICancellableEvent {
            public Pre(int button, int action) {
                super(button, action);
            }
        }
    }

    /** Cancelled, the game does not act on the scroll. */
    public static class MouseScrollingEvent extends InputEvent implements ICancellableEvent {
        private final double scrollDeltaY;

        /**
         * Only the vertical delta here; the game's event also carries the horizontal delta, cursor
         * position and held buttons.
         */
        public MouseScrollingEvent(double scrollDeltaY) {
            this.scrollDeltaY = scrollDeltaY;
        }

        public double getScrollDeltaY() {
            return scrollDeltaY;
        }
    }
}
