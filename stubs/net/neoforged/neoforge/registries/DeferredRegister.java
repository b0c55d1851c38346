// Stand-in for NeoForge's DeferredRegister: entries named now and made when the register is registered
// with the mod bus, in the order they were named, as registration does.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    private final List<Runnable> entries = new ArrayList<>();

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registry, String namespace) {
        return new DeferredRegister<>();
    }

    /** The holder gives the entry once this register is registered; before that, null. */
    public <I extends T> Supplier<I> register(String name, Supplier<? extends I> factory) {
        AtomicReference<I> entry = new AtomicReference<>();
        entries.add(() -> entry.set(factory.get()));
        return entry::get;
    }

    public void register(IEventBus modBus) {
        // Entries are made at once and go into no game registry, ignoring the bus, while NeoForge
        // waits for the registry event.
        entries.forEach(Runnable::run);
    }
}
