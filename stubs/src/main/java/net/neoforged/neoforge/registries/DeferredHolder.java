// Stand-in for NeoForge's DeferredHolder: a named entry that a DeferredRegister fills during registration.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceLocation id;
    private T value;

    protected DeferredHolder(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation getId() {
        return id;
    }

    @Override
    public T get() {
        if (value == null) {
            throw new IllegalStateException("registry entry " + id + " is not registered yet");
        }
        return value;
    }

    /**
     * Here DeferredRegister sets this; NeoForge's holder looks the value up.
     */
    void bind(T value) {
        this.value = value;
    }
}
