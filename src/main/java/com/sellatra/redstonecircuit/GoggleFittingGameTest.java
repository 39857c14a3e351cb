/*
 * A game test for the crafting recipe that fits goggles into a helmet in a 2×2 grid. For each of
 * five vanilla helmets with a damage value set, it finds the matching recipe and assembles it. It
 * checks that the result is the same single helmet with its damage kept, and that it carries the
 * GOGGLES component, which RCRegistry.isGoggles also recognises. It then checks that no recipe
 * matches a helmet already fitted with goggles, a non-helmet item, or two helmets with no goggles.
 */
package com.sellatra.redstonecircuit;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Unit;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * 护目镜的穿法：合成格里一顶头盔加护目镜，交出穿了护目镜的同一顶头盔。
 *
 * 结果必须保留头盔原有的组件（如损坏值），只多一条护目镜组件；
 * 少了护目镜或少了头盔都不匹配。
 */
@GameTestHolder("redstonecircuit")
@PrefixGameTestTemplate(false)
public final class GoggleFittingGameTest {

    @GameTest(template = "empty")
    public void anyHelmetTakesTheGogglesInTheSmallestGrid(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        HolderLookup.Provider registries = level.registryAccess();
        ItemStack goggles = new ItemStack(RCRegistry.REDSTONE_GOGGLES.get());

        // 五种头盔，每一顶都得穿得上。
        for (Item armour : List.of(Items.IRON_HELMET, Items.DIAMOND_HELMET, Items.CHAINMAIL_HELMET,
                Items.GOLDEN_HELMET, Items.NETHERITE_HELMET)) {
            // 损坏值得原样留下来。
            ItemStack helmet = new ItemStack(armour);
            // A nonzero damage value, so a result that dropped the helmet's existing components
            // would fail the damage check.
            helmet.setDamageValue(7);

            CraftingInput grid = grid(helmet, goggles);
            Optional<RecipeHolder<CraftingRecipe>> match =
                    level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, grid, level);
            helper.assertTrue(match.isPresent(), "the inventory's 2x2 grid has to fit goggles into " + armour);

            // The recipe only matches here; assemble then builds the actual output from the same
            // grid, using the level's registries.
            ItemStack result = match.get().value().assemble(grid, registries);
            helper.assertTrue(result.is(armour), "the helmet itself comes back, got " + result);
            helper.assertTrue(result.getCount() == 1, "one helmet at a time, got " + result.getCount());
            helper.assertTrue(result.getDamageValue() == 7,
                    "its damage is the player's and has to survive the fitting, got " + result.getDamageValue());
            helper.assertTrue(result.has(RCRegistry.GOGGLES.get()), "with the goggles inside it");
            helper.assertTrue(RCRegistry.isGoggles(result),
                    "and that one answer is what makes every ability gate see them");
        }

        // 已经戴着护目镜的头盔不匹配 - 不让它穿第二遍。
        ItemStack fitted = new ItemStack(Items.IRON_HELMET);
        // GOGGLES holds no data, so Unit.INSTANCE just marks the helmet as already fitted.
        fitted.set(RCRegistry.GOGGLES.get(), Unit.INSTANCE);
        helper.assertTrue(level.getRecipeManager()
                        .getRecipeFor(RecipeType.CRAFTING, grid(fitted, goggles), level).isEmpty(),
                "a helmet that already carries the goggles must not match anything");

        // 非头盔进格子不匹配；两顶头盔也不匹配。
        helper.assertTrue(level.getRecipeManager()
                        .getRecipeFor(RecipeType.CRAFTING, grid(new ItemStack(Items.IRON_INGOT), goggles), level).isEmpty(),
                "only headwear takes them");

        helper.assertTrue(level.getRecipeManager()
                        .getRecipeFor(RecipeType.CRAFTING, grid(new ItemStack(Items.IRON_HELMET),
                                new ItemStack(Items.DIAMOND_HELMET)), level).isEmpty(),
                "two helmets and no goggles is not this recipe");
        helper.succeed();
    }

    private static CraftingInput grid(ItemStack first, ItemStack second) {
        // Row-major 2×2: first goes top-left, second top-right, and the bottom row stays empty,
        // the size of the player's inventory grid.
        return CraftingInput.of(2, 2, List.of(first, second, ItemStack.EMPTY, ItemStack.EMPTY));
    }
}
