/*
 * A screen for the structure block at one position. It re-reads the StructureBlockEntity from the
 * client level on every use, so it always shows the live entity and copes with the entity being
 * gone. In manual IO mode, init lays out one page of buttons, one per manual entry. Pressing a
 * button sends that entry's index to the server. Turning the page changes the page field and
 * rebuilds the widgets, which runs init again. render draws the name, size, key count and page
 * over the widgets.
 */
package com.sellatra.redstonecircuit.client;

import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.block.StructureBlockEntity;
import com.sellatra.redstonecircuit.network.RCNetwork;
import com.sellatra.redstonecircuit.structure.ActivationTable;
import com.sellatra.redstonecircuit.structure.IoMode;
import com.sellatra.redstonecircuit.structure.PanelGrid;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Shows a structure product and, in manual mode, a button for each of its keys
 * that pulses that key.
 */
@OnlyIn(Dist.CLIENT)
public final class StructureProductScreen extends Screen {
	/**
	 * Layout in GUI pixels, relative to the panel's top-left corner; the panel is WIDTH by HEIGHT.
	 */
	private static final int WIDTH = 340;
	private static final int HEIGHT = 240;
	private static final int GRID_X = 8;
	private static final int GRID_Y = 52;
	private static final int COLUMN_PITCH = 54;
	private static final int ROW_PITCH = 20;
	private static final int CELL_WIDTH = 50;
	private static final int CELL_HEIGHT = 18;
	private static final int ARROWS_Y = 28;

	private final BlockPos pos;
	/**
	 * Set in init so that the panel sits centred on the screen.
	 */
	private int left;
	private int top;
	/**
	 * Can point past the last page once entries shrink; page(count) clamps it where it is read.
	 */
	private int page;

	public StructureProductScreen(BlockPos pos) {
		super(Component.translatable("redstonecircuit.structure.product.title"));
		this.pos = pos;
	}

	/**
	 * Null when there is no level or when the block at pos is not a StructureBlockEntity; every
	 * caller checks for this.
	 */
	private StructureBlockEntity product() {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.level == null) {
			return null;
		}
		return minecraft.level.getBlockEntity(pos) instanceof StructureBlockEntity found ? found : null;
	}

	private List<ActivationTable.ManualEntry> entries() {
		StructureBlockEntity found = product();
		return found == null ? List.of() : found.manual();
	}

	@Override
	protected void init() {
		left = (width - WIDTH) / 2;
		top = (height - HEIGHT) / 2;
		List<ActivationTable.ManualEntry> entries = entries();
		int count = entries.size();
		// This local shadows the field and holds the clamped page.
		int page = page(count);
		if (manualKeys()) {
			// The page arrows appear only when the entries need more than one page.
			if (PanelGrid.pages(count) > 1) {
				addRenderableWidget(Button.builder(Component.literal("<"), button -> turn(-1))
						.bounds(left + 292, top + ARROWS_Y, 18, 16).build());
				addRenderableWidget(Button.builder(Component.literal(">"), button -> turn(1))
						.bounds(left + 314, top + ARROWS_Y, 18, 16).build());
			}
			int first = PanelGrid.firstIndex(page);
			int shown = PanelGrid.count(count, page);
			// Cells fill the page row by row: the column is cell % COLUMNS and the row is cell /
			// COLUMNS. So the third column starts at left + 8 + 2 * 54.
			for (int cell = 0; cell < shown; cell++) {
				int index = first + cell;
				ActivationTable.ManualEntry entry = entries.get(index);
				// index is a fresh local on each pass, so each button's press handler sends its
				// own entry's index. Labels are cut to CELL_WIDTH - 6 = 44 pixels.
				Button button = Button.builder(Component.literal(fit(displayName(entry), CELL_WIDTH - 6)),
								pressed -> pressEntry(index))
						.bounds(left + GRID_X + (cell % PanelGrid.COLUMNS) * COLUMN_PITCH,
								top + GRID_Y + (cell / PanelGrid.COLUMNS) * ROW_PITCH,
								CELL_WIDTH, CELL_HEIGHT)
						.build();
				// The tooltip counts from one, while index counts from zero.
				button.setTooltip(Tooltip.create(Component.literal((index + 1) + ". " + displayName(entry)
						+ " -> " + entry.localPos().toShortString() + "@" + entry.strength())));
				addRenderableWidget(button);
			}
		}
		// Centred with (340 - 96) / 2 = 122, and 24 pixels up from the bottom edge.
		addRenderableWidget(Button.builder(Component.translatable("redstonecircuit.structure.screen.close"),
						button -> onClose())
				.bounds(left + (WIDTH - 96) / 2, top + HEIGHT - 24, 96, 18).build());
	}

	private boolean manualKeys() {
		StructureBlockEntity found = product();
		return found != null && found.ioMode() == IoMode.MANUAL;
	}

	private int page(int count) {
		// Clamps only downward, to the last page; it does not raise a negative value.
		return Math.min(page, PanelGrid.pages(count) - 1);
	}

	private void turn(int delta) {
		// Starts from the clamped page, applies the delta and keeps the result within 0 to pages -
		// 1. rebuildWidgets then runs init again, so the grid shows the new page.
		page = Math.max(0, Math.min(page(entries().size()) + delta, PanelGrid.pages(entries().size()) - 1));
		rebuildWidgets();
	}

	/** Sends the pressed key's index to the server. */
	private void pressEntry(int index) {
		StructureBlockEntity found = product();
		// The list is checked again because it may have shrunk since init built this button.
		if (found == null || index >= found.manual().size()) {
			return;
		}
		ActivationTable.ManualEntry entry = found.manual().get(index);
		// Only the position and index go to the server; the entry itself is read here just for the
		// debug line.
		PacketDistributor.sendToServer(new RCNetwork.ManualTriggerPayload(pos, index));
		if (RCConfig.debugLog()) {
			RCConfig.LOGGER.info("[redstonecircuit] product screen pressed entry {} ({}) on the "
					+ "structure at {}", index, entry.key(), pos.toShortString());
		}
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		// The widgets are drawn first, so the text below lands on top of them.
		super.render(graphics, mouseX, mouseY, partialTick);
		StructureBlockEntity found = product();
		int nameColour = 0xA0A0A0;
		graphics.drawString(font, Component.translatable("redstonecircuit.structure.screen.name"),
				left + 4, top + 8, nameColour);
		String name = found == null ? "" : found.structureName();
		graphics.drawString(font, name, left + 46, top + 8, 0xE0E0E0);
		if (found != null) {
			graphics.drawString(font, found.size().getX() + "x" + found.size().getY() + "x"
					+ found.size().getZ(), left + 200, top + 8, 0x808080);
		}
		List<ActivationTable.ManualEntry> entries = entries();
		int count = entries.size();
		// Shows the key count, the configured entry limit, the one-based current page and the page
		// total.
		graphics.drawString(font,
				Component.translatable("redstonecircuit.structure.product.keys",
						count, RCConfig.structureManualEntryLimit(),
						page(count) + 1, PanelGrid.pages(count)),
				left + 4, top + ARROWS_Y, 0xA0A0A0);
	}

	private static String displayName(ActivationTable.ManualEntry entry) {
		// An empty label falls back to the entry's key.
		return entry.label().isEmpty() ? entry.key() : entry.label();
	}

	private String fit(String text, int maxWidth) {
		if (font.width(text) <= maxWidth) {
			return text;
		}
		// Leaves room for the "..." suffix, floored at zero so that a tiny budget still yields a
		// valid width.
		return font.plainSubstrByWidth(text, Math.max(0, maxWidth - font.width("..."))) + "...";
	}

	@Override
	public boolean isPauseScreen() {
		// The game keeps running while this screen is open.
		return false;
	}
}
