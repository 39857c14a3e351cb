// Stand-in for Mojang DFU's com.mojang.datafixers.types.Type (plain replacement: only what redstonecircuit calls).
package com.mojang.datafixers.types;

// Only named as the data-fixer argument of BlockEntityType.Builder.build(null); never made.
public abstract class Type<A> {
}
