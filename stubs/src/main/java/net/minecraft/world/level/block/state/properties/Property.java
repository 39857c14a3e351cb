// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.Property (plain replacement: only what redstonecircuit calls).
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

// A named block-state property with a fixed, ordered list of possible values.
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;

    protected Property(String name, Class<T> clazz) { this.name = name; this.clazz = clazz; }

    public String getName() { return name; }
    public Class<T> getValueClass() { return clazz; }
    public abstract Collection<T> getPossibleValues();
    public abstract String getName(T value);
    public abstract Optional<T> getValue(String name);

    @Override public String toString() { return getClass().getSimpleName() + "{name=" + name + ", values=" + getPossibleValues() + "}"; }
}
