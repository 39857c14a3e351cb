// Stand-in for Mojang brigadier's com.mojang.brigadier.arguments.ArgumentType (plain replacement: only what redstonecircuit calls).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Reads one typed argument from the command line. */
public interface ArgumentType<T> {
    /**
     * Unlike brigadier's, there are no default listSuggestions or getExamples methods.
     */
    T parse(StringReader reader) throws CommandSyntaxException;
}
