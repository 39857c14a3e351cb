// Stand-in for Mojang brigadier's com.mojang.brigadier.Message (plain replacement: only what redstonecircuit calls).
package com.mojang.brigadier;

/** A text shown to whoever ran a command. */
public interface Message {
    String getString();
}
