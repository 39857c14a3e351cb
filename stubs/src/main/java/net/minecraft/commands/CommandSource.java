// Stand-in for Minecraft's net.minecraft.commands.CommandSource (plain replacement: only what redstonecircuit calls).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Whoever receives a command's feedback: the console, a player, or nobody. */
public interface CommandSource {
    void sendSystemMessage(Component message);

    boolean acceptsSuccess();

    boolean acceptsFailure();

    boolean shouldInformAdmins();
}
