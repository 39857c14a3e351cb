// Stand-in for NeoForge's net.neoforged.neoforge.client.gui.widget.ModListWidget (plain replacement: only what
// redstonecircuit's ModListNameMixin targets and the mods screen draws).
package net.neoforged.neoforge.client.gui.widget;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforgespi.language.IModInfo;

/** The list of mods on the mods screen, one entry per mod. */
public class ModListWidget {
    private final List<ModEntry> entries = new ArrayList<>();

    public ModListWidget(List<IModInfo> mods) {
        for (IModInfo mod : mods) {
            entries.add(new ModEntry(mod));
        }
    }

    /** Draws every entry, one row under the other. */
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Fixed 24-pixel rows from the top with no scrolling; NeoForge's list scrolls.
        for (int i = 0; i < entries.size(); i++) {
            entries.get(i).render(graphics, i, i * 24, 0, 200, 24, mouseX, mouseY, false, partialTick);
        }
    }

    public static class ModEntry {
        private final IModInfo modInfo;

        ModEntry(IModInfo modInfo) {
            this.modInfo = modInfo;
        }

        /** One row: the mod's display name. */
        public void render(GuiGraphics graphics, int index, int top, int left, int width, int height, int mouseX,
                int mouseY, boolean hovering, float partialTick) {
            Component name = Component.literal(modInfo.getDisplayName());
            graphics.drawString(Minecraft.getInstance().font, name, left + 3, top + 2, 0xFFFFFF);
        }
    }
}
