// Stand-in for Minecraft's net.minecraft.network.chat.Component (plain replacement: only what redstonecircuit calls).
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

/** A chat text: literal or translated contents, followed by its siblings. */
public interface Component extends Message {
    /** The plain text: contents (translations resolved) then siblings, without formatting. */
    String getString();

    MutableComponent copy();

    static MutableComponent literal(String text) { return new MutableComponent(text, null, new Object[0]); }

    static MutableComponent translatable(String key) { return new MutableComponent(null, key, new Object[0]); }

    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args); }

    static MutableComponent empty() { return literal(""); }
}
