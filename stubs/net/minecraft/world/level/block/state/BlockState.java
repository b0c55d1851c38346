// Stand-in for Minecraft's BlockState: a block with a value for each of its properties; immutable.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Object> values;

    public BlockState(Block block, Map<Property<?>, Object> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() {
        return block;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Property<T> property) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("no property " + property.getName());
        return (T) values.get(property);
    }

    public <T, V extends T> BlockState setValue(Property<T> property, V value) {
        Map<Property<?>, Object> changed = new HashMap<>(values);
        // A new unchecked state each call; the game returns a shared state and throws for unknown
        // properties.
        changed.put(property, value);
        return new BlockState(block, changed);
    }
}
