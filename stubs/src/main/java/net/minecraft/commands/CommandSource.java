// Stand-in for Minecraft's net.minecraft.commands.CommandSource (plain replacement: only what redstonecircuit calls).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Whoever receives a command's feedback: the console, a player, or nobody. */
public interface CommandSource {
    CommandSource NULL = new CommandSource() {
        public void sendSystemMessage(Component message) {}

        public boolean acceptsSuccess() { return false; }

        public boolean acceptsFailure() { return false; }

        public boolean shouldInformAdmins() { return false; }
    };

    void sendSystemMessage(Component message);

    boolean acceptsSuccess();

    boolean acceptsFailure();

    boolean shouldInformAdmins();
}
