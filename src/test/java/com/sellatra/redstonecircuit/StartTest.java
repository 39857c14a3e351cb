/*
 * Boots a fresh host server for each test and checks that the mod starts and that its console
 * works. The first test confirms that the mod is loaded and its config file exists under the game
 * directory. It checks that several RCRegistry entries are the very objects the built-in
 * registries hold under the mod's ids, that the host_slot payload is registered and that an "rc"
 * root command exists. The second drives vanilla commands through the console and reads back the
 * tick report and signal text. Each test stops its host in a finally block, so a failed assertion
 * still shuts the server down.
 */
package com.sellatra.redstonecircuit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.standin.Host;

class StartTest {
    @Test
    void theHostConstructsTheModWithItsConfigRegistriesPayloadsAndCommands() {
        Host host = TestServer.fresh();
        try {
            assertTrue(ModList.get().isLoaded(RedstoneCircuit.MOD_ID));
            assertTrue(Files.isRegularFile(TestServer.GAME_DIR.resolve("config").resolve(RCConfig.FILE_NAME)));
            // assertSame, not assertEquals: the RCRegistry entry and the registry lookup must be
            // one instance, not merely equal ones.
            assertSame(RCRegistry.CLOCK.get(), BuiltInRegistries.BLOCK.get(RedstoneCircuit.id("clock")));
            assertSame(RCRegistry.STRUCTURE_ITEM.get(), BuiltInRegistries.ITEM.get(RedstoneCircuit.id("structure")));
            assertSame(RCRegistry.SURFACE_WIRE_ENTITY.get(),
                    BuiltInRegistries.BLOCK_ENTITY_TYPE.get(RedstoneCircuit.id("surface_wire")));
            assertSame(RCRegistry.GOGGLES.get(), BuiltInRegistries.DATA_COMPONENT_TYPE.get(RedstoneCircuit.id("goggles")));
            assertSame(RCRegistry.GOGGLE_FITTING_SERIALIZER.get(),
                    BuiltInRegistries.RECIPE_SERIALIZER.get(RedstoneCircuit.id("goggle_fitting")));
            assertNotNull(PayloadRegistrar.registration(RedstoneCircuit.id("host_slot")));
            // Only the dispatcher root's direct children are searched, so this proves "rc" is a
            // top-level literal and says nothing of its subcommands.
            assertTrue(host.server().getCommands().getDispatcher().getRoot().getChildren().stream()
                    .anyMatch(node -> node.getName().equals("rc")));
        } finally {
            host.stop();
        }
    }

    @Test
    void theConsolePlacesABlockAdvancesTicksAndPrintsStateAndSignal() {
        Host host = TestServer.fresh();
        try {
            host.console().execute("setblock 0 64 0 minecraft:redstone_block");
            List<String> ticked = host.console().execute("tick 3");
            // Game time 3 after three ticks holds only if the fresh host begins at 0.
            assertEquals(List.of("Ran 3 tick(s); game time 3"), ticked);
            String inspected = host.console().execute("inspect 0 64 0").get(0);
            assertTrue(inspected.startsWith("0, 64, 0: "), inspected);
            assertTrue(inspected.contains("redstone_block"), inspected);
            // A vanilla redstone block gives a weak signal of 15 on every side but no direct
            // power, so "signal" reads 15 while "direct down" reads 0.
            assertTrue(inspected.contains("signal down=15 up=15"), inspected);
            assertTrue(inspected.contains("direct down=0"), inspected);
        } finally {
            host.stop();
        }
    }
}
