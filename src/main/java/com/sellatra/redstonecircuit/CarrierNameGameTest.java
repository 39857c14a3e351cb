package com.sellatra.redstonecircuit;

import com.sellatra.redstonecircuit.carrier.CarrierMessages;
import com.sellatra.redstonecircuit.data.ComponentType;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The names a carrier shows for components are checked: each has to be the translation key of the item the
 * component turns back into, so a player is never shown a raw key.
 */
@GameTestHolder("redstonecircuit")
@PrefixGameTestTemplate(false)
public final class CarrierNameGameTest {

    /**
     * Every component type is named by the description id of its own item, and that id is an item or block
     * translation key.
     */
    @GameTest(template = "empty") public void everyComponentIsNamedByItsOwnItem(GameTestHelper helper) {
        // Every enum value is checked, so a newly added component type is covered without touching
        // this test.
        for (ComponentType type : ComponentType.values()) {
            String id = HostRules.itemFor(type).getItem().getDescriptionId();
            helper.assertTrue(id.startsWith("item.") || id.startsWith("block."),
                    type + ": a name has to be an item or block translation key, got " + id);
            // An exact match is required. A key that merely has the right prefix but names another
            // item still fails.
            helper.assertTrue(id.equals(CarrierMessages.itemKey(type)),
                    type + ": the wrench shows '" + CarrierMessages.itemKey(type) + "' where the item it turns back into is registered as '" + id + "' - a player would be shown the raw key");
        }
        helper.succeed();
    }
}
