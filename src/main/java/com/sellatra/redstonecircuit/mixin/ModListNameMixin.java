/*
 * Swaps the display name used when a mod list entry is rendered, for this mod only.
 */
package com.sellatra.redstonecircuit.mixin;

import net.minecraft.client.resources.language.I18n;
import net.neoforged.neoforgespi.language.IModInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * 模组列表中本模组的名称改用翻译表里的本地化名；没有该键时仍显示原 displayName，其他模组不受影响。
 */
@Mixin(targets = "net.neoforged.neoforge.client.gui.widget.ModListWidget$ModEntry")
public abstract class ModListNameMixin {

    private static final String NAME_KEY = "redstonecircuit.mod.name";

    /**
     * require = 0 lets the mod list work unchanged if this render signature is not found.
     */
    @Redirect(method = "render(Lnet/minecraft/client/gui/GuiGraphics;IIIIIIIZF)V", at = @At(value = "INVOKE", target = "Lnet/neoforged/neoforgespi/language/IModInfo;getDisplayName()Ljava/lang/String;"), require = 0)
    private String redstonecircuit$localisedName(IModInfo info) {
        // Other mods' entries keep their own display name.
        if (!"redstonecircuit".equals(info.getModId())) {
            return info.getDisplayName();
        }
        // If the key is missing from the active language, the declared display name is shown
        // instead.
        return I18n.exists(NAME_KEY) ? I18n.get(NAME_KEY) : info.getDisplayName();
    }
}
