package com.sellatra.redstonecircuit.client;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * ModMenu integration.
 *
 * <p>Exposes a config-screen factory so the mod's config screen can be opened
 * from ModMenu's mod list.
 */
@Environment(EnvType.CLIENT)
public final class RedstoneCircuitModMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // ModMenu passes the screen that was open when the button was pressed; it becomes the
        // config screen's parent.
        return parent -> new ConfigScreen(parent);
    }
}
