// Stand-in for NeoForge's net.neoforged.neoforge.client.gui.IConfigScreenFactory (plain replacement: only what redstonecircuit calls).
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.IExtensionPoint;
import net.neoforged.fml.ModContainer;

/** The extension point behind the mod list's config button: makes the mod's config screen over the list. */
@FunctionalInterface
public interface IConfigScreenFactory extends IExtensionPoint {
    Screen createScreen(ModContainer container, Screen modListScreen);
}
