// Stand-in for Minecraft's StateDefinition: here only the builder that collects a block's properties.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

public final class StateDefinition {
    private StateDefinition() {
    }

    public static class Builder<O, S> {
        private final Map<Property<?>, Object> defaults = new HashMap<>();

        /** Each property starts at its first possible value. */
        public Builder<O, S> add(Property<?>... properties) {
            // A repeated property is overwritten here; the game's builder throws on a duplicate.
            for (Property<?> property : properties) defaults.put(property, property.getPossibleValues().get(0));
            return this;
        }

        public Map<Property<?>, Object> defaultValues() {
            return defaults;
        }
    }
}
