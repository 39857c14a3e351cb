// Stand-in for Minecraft's net.minecraft.client.resources.language.I18n (plain replacement: only what redstonecircuit calls).
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

/** The client's translation lookups, over the loaded language table. */
public final class I18n {
    private I18n() {
    }

    public static String get(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    public static boolean exists(String key) {
        return Language.getInstance().has(key);
    }
}
