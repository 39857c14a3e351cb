package com.sellatra.redstonecircuit.structure.pocket;

import com.sellatra.redstonecircuit.RedstoneCircuit;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The dimension materialized structures are placed in.
 */
public final class PocketDimension {

	/**
	 * getLevel returns null when the server has no level under this key, and callers treat that as
	 * "no structure space".
	 */
	public static final ResourceKey<Level> STRUCTURE_SPACE = ResourceKey.create(Registries.DIMENSION,
			RedstoneCircuit.id("structure_space"));

	public static final int PLOT_BASE_Y = 0;

	/** The structure space level, or null without a server or when the server has no such dimension. */
	@Nullable
	public static ServerLevel of(@Nullable MinecraftServer server) {
		// A null server gives null, not an exception.
		return server == null ? null : server.getLevel(STRUCTURE_SPACE);
	}

	private PocketDimension() {
	}
}
