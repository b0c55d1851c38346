// Stand-in for Minecraft's CompoundTag: named values, kept in the order they were put.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public class CompoundTag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    /** 0 or false where the key is missing or holds another type, as the game's tag answers. */
    public boolean getBoolean(String key) {
        return values.get(key) instanceof Boolean b && b;
    }

    public int getInt(String key) {
        // Only a value put as an int reads back; the game's tag converts any numeric tag.
        return values.get(key) instanceof Integer i ? i : 0;
    }

    public long getLong(String key) {
        return values.get(key) instanceof Long l ? l : 0L;
    }

    public double getDouble(String key) {
        return values.get(key) instanceof Double d ? d : 0.0;
    }

    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        copy.values.putAll(values);
        return copy;
    }

    @Override
    public String toString() {
        // Prints Java map syntax such as {key=1}, where the game's tag prints SNBT.
        return values.toString();
    }
}
