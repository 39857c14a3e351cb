// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer (plain replacement: only what redstonecircuit calls).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

/** The player this client plays as; it joins its client level when made. */
public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, GameProfile profile, BlockPos pos) {
        super(level, pos, 0.0F, profile);
        level.addFreshEntity(this);
    }
}
