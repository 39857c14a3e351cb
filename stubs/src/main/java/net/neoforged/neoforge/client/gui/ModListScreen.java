// Stand-in for NeoForge's net.neoforged.neoforge.client.gui.ModListScreen (plain replacement: only what the host's
// "client mods" uses): the mods screen, drawing the list of loaded mods.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.gui.widget.ModListWidget;

import org.jetbrains.annotations.Nullable;

/** The mods screen: its {@link ModListWidget} holds an entry for each loaded mod. */
public class ModListScreen extends Screen {
    @Nullable
    private final Screen parentScreen;
    private ModListWidget modList;

    public ModListScreen(@Nullable Screen parentScreen) {
        super(Component.translatable("fml.menu.mods.title"));
        this.parentScreen = parentScreen;
    }

    @Override
    protected void init() {
        modList = new ModListWidget(ModList.get().getMods());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        modList.render(graphics, mouseX, mouseY, partialTick);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parentScreen);
    }
}
