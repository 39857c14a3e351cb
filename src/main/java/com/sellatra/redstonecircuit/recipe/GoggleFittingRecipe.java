package com.sellatra.redstonecircuit.recipe;

import com.sellatra.redstonecircuit.RCRegistry;

import net.minecraft.core.HolderLookup;
import net.minecraft.util.Unit;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * Fits the goggle lenses into a helmet: one bare helmet together with the redstone goggles
 * in any two slots of the grid, producing the helmet with the lenses applied.
 * <p>
 * Which helmets count as bare is decided by {@code RCRegistry.isBareHelmet}.
 */
public class GoggleFittingRecipe extends CustomRecipe {
	/**
	 * Built with a crafting book category only; the result depends on the placed helmet, so there
	 * is no fixed ingredient list.
	 */
	public GoggleFittingRecipe(CraftingBookCategory category) {
		super(category);
	}

	@Override
	public boolean matches(CraftingInput input, Level level) {
		return bareHelmetOf(input) != null;
	}

	@Override
	public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
		ItemStack helmet = bareHelmetOf(input);
		if (helmet == null) return ItemStack.EMPTY;

		// The copy has a count of 1, so a stacked helmet still yields a single fitted helmet.
		ItemStack fitted = helmet.copyWithCount(1);
		fitted.set(RCRegistry.GOGGLES.get(), Unit.INSTANCE);

		return fitted;
	}

	@Override
	public boolean canCraftInDimensions(int width, int height) {
		// Any grid of at least two cells can hold the two items, including a 2x1 strip.
		return width * height >= 2;
	}

	@Override
	public ItemStack getResultItem(HolderLookup.Provider registries) {
		// Empty because the result is the placed helmet itself, which is only known in assemble.
		return ItemStack.EMPTY;
	}

	@Override
	public boolean isSpecial() {
		return true;
	}

	@Override
	public RecipeSerializer<?> getSerializer() {
		return RCRegistry.GOGGLE_FITTING_SERIALIZER.get();
	}

	/**
	 * The helmet to fit, or null when the grid does not hold exactly one bare helmet and the
	 * redstone goggles and nothing else.
	 */
	private static ItemStack bareHelmetOf(CraftingInput input) {
		ItemStack helmet = ItemStack.EMPTY;
		boolean lenses = false;
		int placed = 0;

		for (int slot = 0; slot < input.size(); slot++) {
			ItemStack stack = input.getItem(slot);
			if (stack.isEmpty()) continue;

			// Counted before the item is classified, so any third item ends the match at once.
			if (++placed > 2) return null;

			if (stack.is(RCRegistry.REDSTONE_GOGGLES.get())) {
				// A second pair of goggles is refused rather than ignored.
				if (lenses) return null;
				lenses = true;
				continue;
			}

			if (!RCRegistry.isBareHelmet(stack)) return null;
			if (!helmet.isEmpty()) return null;
			helmet = stack;
		}

		return lenses && !helmet.isEmpty() ? helmet : null;
	}
}
