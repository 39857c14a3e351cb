/*
 * Drives a running test server and its client through console commands, simulated clicks and key
 * presses, checking the mod's screens, client host cache, overlay rendering, config screen and
 * Jade tooltips against what the server holds. Each test starts a host with TestServer.fresh and
 * builds blocks with console commands. It then acts through a screen or the "client" commands,
 * reads back server block states, "rc structure" output or client-side caches, and stops the host
 * in finally so no world carries over. The private helpers find widgets among a screen's children,
 * click one pixel inside a widget, retype fields character by character and capture drawn text by
 * rendering into a GuiGraphics. Tests that change RCConfig set values back in finally, because
 * RCConfig is reached through static calls shared by every test.
 */
package com.sellatra.redstonecircuit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.sellatra.redstonecircuit.block.LogicIntegratorBlock;
import com.sellatra.redstonecircuit.block.RedstoneStructureBlockEntity;
import com.sellatra.redstonecircuit.block.StructureBlockEntity;
import com.sellatra.redstonecircuit.block.TransformerBlock;
import com.sellatra.redstonecircuit.carrier.CarrierId;
import com.sellatra.redstonecircuit.carrier.CarrierIndex;
import com.sellatra.redstonecircuit.carrier.CarrierPose;
import com.sellatra.redstonecircuit.carrier.CarrierTrace;
import com.sellatra.redstonecircuit.client.ClientHostCache;
import com.sellatra.redstonecircuit.client.LogicIntegratorScreen;
import com.sellatra.redstonecircuit.client.StructureBlockScreen;
import com.sellatra.redstonecircuit.client.StructureProductScreen;
import com.sellatra.redstonecircuit.client.TransformerScreen;
import com.sellatra.redstonecircuit.client.WrenchClientState;
import com.sellatra.redstonecircuit.data.ComponentType;
import com.sellatra.redstonecircuit.data.Slot;
import com.sellatra.redstonecircuit.logic.DeviceKind;
import com.sellatra.redstonecircuit.network.RCNetwork;
import com.sellatra.redstonecircuit.structure.pocket.PocketDimension;

import io.netty.handler.codec.DecoderException;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.gui.widget.ModListWidget;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.standin.Host;
import org.joml.Vector3d;
import snownee.jade.impl.WailaClientRegistration;

/** The client side: device and structure screens, the host cache and overlay, the config screen and Jade. */
class ClientTest {
    /**
     * Text colour the logic integrator screen is expected to give a field whose value the server
     * refused; it is compared against EditBox.getTextColor in the bad-value test.
     */
    private static final int RED = 0xFF5555;

    // ---- the jobs, through the running program ----

    @Test
    void aPlateScreenOpensWithTheServersValuesAndATypedEditReachesTheBlock() {
        // Every test but the dimension-change one passes the same "jade" argument when starting
        // its world.
        Host host = TestServer.fresh("jade");
        try {
            host.console().execute("setblock 0 64 0 minecraft:stone");
            // The redstone block next to the transformer powers it, which is why the screen opens
            // reading input 15.
            host.console().execute("setblock 0 65 -1 minecraft:redstone_block");
            host.console().execute("setblock 0 65 0 redstonecircuit:transformer[mount=down,facing=north]");
            // Using the block opens its screen on the client; the next line fails unless exactly a
            // TransformerScreen is now open.
            host.console().execute("player use 0 65 0 up");
            Screen screen = assertInstanceOf(TransformerScreen.class, Minecraft.getInstance().screen);
            // The first edit box holds the setting and shows the server's current value, 15 here,
            // before any edit.
            EditBox field = fields(screen).get(0);
            assertEquals("15", field.getValue());
            assertTrue(drawn(screen).contains("Input 15, output 15"), drawn(screen).toString());

            // type clicks, clears and retypes the field, so the value becomes exactly 7 rather
            // than 157.
            type(screen, field, "7");
            // Five ticks give the screen's delayed send time to reach the server before the block
            // state is read.
            host.tick(5);
            assertEquals(7, block(host, 0, 65, 0).getValue(TransformerBlock.SETTING));
            // Rendering again shows the screen picked up the new output while the input stays at
            // 15.
            assertTrue(drawn(screen).contains("Input 15, output 7"), drawn(screen).toString());
        } finally {
            host.stop();
        }
    }

    @Test
    void theControllerScreenSendsATypedRegionAndTheProductScreensKeyPressesIt() {
        Host host = TestServer.fresh("jade");
        try {
            host.console().execute("setblock 0 64 0 minecraft:stone");
            host.console().execute("setblock 0 65 0 redstonecircuit:redstone_structure_block");
            host.console().execute("setblock 3 64 0 minecraft:stone");
            host.console().execute("setblock 3 65 0 minecraft:redstone_wire");
            host.console().execute("setblock 6 64 0 minecraft:stone");
            host.console().execute("player use 0 65 0 up");
            Screen screen = assertInstanceOf(StructureBlockScreen.class, Minecraft.getInstance().screen);
            List<EditBox> boxes = fields(screen); // name, offset x y z, size x y z (relative to the controller)
            // Offset 2,-1,-1 from the controller at 0,65,0 puts the region's corner at 2,64,-1,
            // and size 3x3x3 spans x 2..4, y 64..66, z -1..1, covering the wire at 3,65,0 and its
            // stone; the info line checks exactly those numbers.
            String[] region = {"2", "-1", "-1", "3", "3", "3"};
            for (int i = 0; i < region.length; i++) {
                // Index i + 1 skips the name box, so the six values land in offset x, y, z and
                // then size x, y, z.
                type(screen, boxes.get(i + 1), region[i]);
            }
            click(screen, button(screen, "Set region"));
            assertTrue(host.console().execute("rc structure info 0 65 0").get(0)
                    .contains("previewing 3x3x3 at 2,64,-1"));

            // The structure is switched to manual inputs and given one push input on the wire
            // before being pressed, so the product taken out later carries a "push" button.
            host.console().execute("rc structure io 0 65 0 manual");
            host.console().execute("rc structure manual 0 65 0 add g 3 65 0 9 push");
            host.console().execute("rc structure press 0 65 0");
            host.console().execute("rc structure press 0 65 0");
            host.tick(1);
            // Take out is clicked on the still-open controller screen; using the stone at 6 64 0
            // places the product above it, and using 6 65 0 opens the product's screen.
            click(screen, button(screen, "Take out"));
            host.console().execute("player use 6 64 0 up");
            host.console().execute("player use 6 65 0 up");
            screen = assertInstanceOf(StructureProductScreen.class, Minecraft.getInstance().screen);
            // One click of push must record exactly one pulse on the product's block entity, read
            // from the server world.
            click(screen, button(screen, "push"));
            StructureBlockEntity product = (StructureBlockEntity) host.server().overworld()
                    .getBlockEntity(new BlockPos(6, 65, 0));
            assertEquals(1, product.pulses().size());
        } finally {
            host.stop();
        }
    }

    @Test
    void aComponentPutIntoAHostReachesTheClientCacheAndTheGogglesOverlayDrawsIt() {
        BlockPos pos = new BlockPos(0, 64, 0);
        Host host = TestServer.fresh("jade");
        try {
            host.console().execute("setblock 0 64 0 minecraft:stone");
            host.console().execute("player hold minecraft:repeater");
            // Sneak-using stone while holding a repeater puts the repeater into the stone as a
            // hosted component, so the client cache must report a REPEATER slot at the stone.
            host.console().execute("player use 0 64 0 up sneak");
            assertEquals(ComponentType.REPEATER, ClientHostCache.slotAt(Level.OVERWORLD, pos).type);

            host.console().execute("player armour head redstonecircuit:redstone_goggles");
            host.tick(1);
            // With goggles on, one frame of the overworld's hosts must draw the single host with
            // both shell and content quads.
            CarrierTrace.Render frame = CarrierTrace.render(Level.OVERWORLD);
            assertEquals(1, frame.drawn());
            assertTrue(frame.shellQuads() > 0 && frame.contentQuads() > 0, frame.describe());
            // Stopping the host must clear the client cache, so the lookup returns null.
            host.stop();
            assertNull(ClientHostCache.slotAt(Level.OVERWORLD, pos));

            // After restarting on the saved world the repeater is back in the client cache, so
            // hosts loaded from disk reach the client again.
            host = TestServer.restart();
            host.player();
            assertEquals(ComponentType.REPEATER, ClientHostCache.slotAt(Level.OVERWORLD, pos).type);
        } finally {
            host.stop();
        }
    }

    @Test
    void theConfigScreenFromTheModListListsEveryKeyAndWritesAStep() throws IOException {
        Host host = TestServer.fresh("jade");
        try {
            ModContainer mod = ModList.get().getModContainerById(RedstoneCircuit.MOD_ID).orElseThrow();
            Screen screen = mod.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(mod, null);
            Minecraft.getInstance().setScreen(screen);
            List<String> shown = new ArrayList<>();
            // Sixty downward scroll steps gather every page's drawn strings; the count only needs
            // to exceed the number of rows.
            for (int page = 0; page < 60; page++) {
                shown.addAll(drawn(screen));
                screen.mouseScrolled(100, 50, 0, -1);
            }
            for (String key : RCConfig.keys()) {
                Object value = RCConfig.defaultValue(key);
                // Only Boolean, Integer and String keys are expected as "Name: value" rows;
                // scrollTo counts rows with the same filter.
                if (value instanceof Boolean || value instanceof Integer || value instanceof String) {
                    String label = name(key) + ": ";
                    assertTrue(shown.stream().anyMatch(line -> line.startsWith(label)), key);
                }
            }

            scrollTo(screen, "solverSpinWarnPerTick");
            // scrollTo leaves the row at the top, where stepper takes the first two buttons as its
            // arrows; one > step must give 65 and write it to the config file at once.
            click(screen, stepper(screen, "solverSpinWarnPerTick", ">"));
            assertEquals(65, RCConfig.current("solverSpinWarnPerTick"));
            String file = Files.readString(TestServer.GAME_DIR.resolve("config").resolve(RCConfig.FILE_NAME));
            assertTrue(file.contains("\"solverSpinWarnPerTick\": 65"), file);
        } finally {
            // Resets the stepped key even when an assertion failed, so later tests see the
            // default.
            RCConfig.set("solverSpinWarnPerTick", RCConfig.defaultValue("solverSpinWarnPerTick"));
            host.stop();
        }
    }

    @Test
    void jadeAddsLinesForASurfaceDiodeAWeatherDetectorAndAnInnerComponent() {
        Host host = TestServer.fresh("jade");
        try {
            host.console().execute("setblock 0 64 0 minecraft:stone");
            host.console().execute("setblock 0 65 0 redstonecircuit:surface_repeater[mount=down,facing=north,delay=3]");
            host.console().execute("setblock 2 64 0 redstonecircuit:weather_detector");
            host.console().execute("setblock 4 64 0 minecraft:stone");
            host.console().execute("player hold minecraft:repeater");
            host.console().execute("player use 4 64 0 up sneak");
            host.console().execute("player armour head redstonecircuit:redstone_goggles");
            host.tick(2);
            // Lines are compared in order: the surface diode lists its delay then its facing, the
            // weather detector its mode and output, and the hosted component reads "Inside:" with
            // its name and state.
            assertEquals(List.of("Delay: 3", "Facing: north"), jade(0, 65, 0));
            assertEquals(List.of("Mode: clear, output 15"), jade(2, 64, 0));
            assertEquals(List.of("Inside: Redstone Repeater (no output, delay 1)"), jade(4, 64, 0));
        } finally {
            host.stop();
        }
    }

    @Test
    void theStructureScreensOwnCaptureButtonCapturesAndTheFrameDrawsTheProductAndAWire() {
        Host host = TestServer.fresh("jade");
        try {
            host.console().execute("setblock 0 64 0 minecraft:stone");
            host.console().execute("setblock 0 65 0 redstonecircuit:redstone_structure_block");
            host.console().execute("setblock 3 64 0 minecraft:stone");
            host.console().execute("setblock 3 65 0 minecraft:redstone_wire");
            host.console().execute("player use 0 65 0 up");
            String[] region = {"2", "-1", "-1", "3", "3", "3"};
            for (int i = 0; i < region.length; i++) {
                // "client type N value" addresses the field by index, with the same name-skipping
                // offset and region as the earlier controller test.
                host.console().execute("client type " + (i + 1) + " " + region[i]);
            }
            host.console().execute("client click Set region");
            host.tick(1); // the screen relabels its buttons on its tick
            host.console().execute("client click Confirm");
            // Each click is followed by a tick so the next label looked up exists on the
            // relabelled screen.
            host.tick(1);
            host.console().execute("client click Capture #2"); // #1 is the mode switch
            // The second info line reports the held structure once Capture has run.
            assertTrue(host.console().execute("rc structure info 0 65 0").get(1).contains("holding structure"));

            host.tick(1);
            host.console().execute("client click Take out");
            host.console().execute("setblock 6 64 0 minecraft:stone");
            host.console().execute("player use 6 64 0 up");
            host.console().execute("setblock 7 64 0 minecraft:stone");
            host.console().execute("setblock 8 64 0 minecraft:stone");
            // Two surface wires on stone beside the product give the frame a wire to draw next to
            // the structure block.
            host.console().execute("setblock 7 65 0 redstonecircuit:surface_wire[down=true]");
            host.console().execute("setblock 8 65 0 redstonecircuit:surface_wire[down=true]");
            host.tick(2); // without LWJGL's natives the kept miniature fails once, then the cells are drawn
            String frame = host.console().execute("client frame").get(0);
            // Each drawn block appears in the frame as "x, y, z id:" and a number; the patterns
            // require that number to start with 1 to 9, so a block drawn with nothing fails.
            assertTrue(frame.matches(".*6, 65, 0 redstonecircuit:structure: [1-9].*"), frame);
            assertTrue(frame.matches(".*7, 65, 0 redstonecircuit:surface_wire: [1-9].*"), frame);
        } finally {
            host.stop();
        }
    }

    @Test
    void aFittedHelmetsTooltipHasTheGogglesLineAndAPlainOnesHasNot() {
        // The expected line is read from the translation up front so the check follows the active
        // language.
        String fitted = Component.translatable("item.redstonecircuit.redstone_goggles.fitted").getString();
        Host host = TestServer.fresh("jade");
        try {
            host.console().execute("player armour head minecraft:iron_helmet");
            host.tick(1);
            assertFalse(host.console().execute("client tooltip head").get(0).contains(fitted));
            host.player().getItemBySlot(EquipmentSlot.HEAD).set(RCRegistry.GOGGLES.get(), Unit.INSTANCE); // as fitting does
            // One tick after the component is set, the same helmet's tooltip must gain the fitted
            // line.
            host.tick(1);
            String shown = host.console().execute("client tooltip head").get(0);
            assertTrue(shown.contains(fitted), shown);
        } finally {
            host.stop();
        }
    }

    @Test
    void theModListShowsTheModsTranslatedNameThroughTheClientMixin() {
        Host host = TestServer.fresh("jade");
        try {
            String shown = host.console().execute("client mods").get(0);
            assertTrue(shown.contains(Component.translatable("redstonecircuit.mod.name").getString()), shown);
            // Reflection looks for a method ending in $localisedName on ModEntry, which shows the
            // mixin was merged into that class.
            assertTrue(Arrays.stream(ModListWidget.ModEntry.class.getDeclaredMethods())
                    .anyMatch(method -> method.getName().endsWith("$localisedName")), "the client mixin applied");
        } finally {
            host.stop();
        }
    }

    // ---- the rules they rest on ----

    @Test
    void aBadValueStaysRedAndUnsentAFocusedFieldKeepsItAndClosingSendsWhatWaits() {
        Host host = TestServer.fresh("jade");
        try {
            host.console().execute("setblock 0 64 0 redstonecircuit:logic_integrator");
            host.console().execute("player use 0 64 0 up");
            Screen screen = assertInstanceOf(LogicIntegratorScreen.class, Minecraft.getInstance().screen);
            // The X field of a freshly placed logic integrator starts empty.
            EditBox x = fields(screen).get(0);
            assertEquals("", x.getValue());
            type(screen, x, "16");
            host.tick(12); // past the send delay and a probe's reply
            // The server's refusal turns the field RED, and the focused field keeps the typed 16
            // instead of reverting.
            assertEquals(RED, x.getTextColor());
            assertEquals("16", x.getValue());
            assertEquals(16, block(host, 0, 64, 0).getValue(LogicIntegratorBlock.X)); // still unset

            type(screen, x, "3");
            // A valid value restores the normal 0xE0E0E0 text colour at once, before anything is
            // sent.
            assertEquals(0xE0E0E0, x.getTextColor());
            screen.keyPressed(256, 0, 0); // Escape before the send delay ran out
            assertNull(Minecraft.getInstance().screen);
            // Closing sends the waiting value, so the block holds 3 without any tick.
            assertEquals(3, block(host, 0, 64, 0).getValue(LogicIntegratorBlock.X));
        } finally {
            host.stop();
        }
    }

    @Test
    void theServerRefusesAForgedDeviceEditAndStillAnswersInTheNextWorld() {
        BlockPos pos = new BlockPos(0, 65, 0);
        Host host = TestServer.fresh("jade");
        try {
            openTransformer(host);
            // sendToServer throws DecoderException for a setting of -1, so the forged value never
            // takes effect.
            assertThrows(DecoderException.class, () -> sendSetting(pos, -1));
            // Forty ticks separate this edit from the refused one, so the 7 is accepted.
            host.tick(40);
            sendSetting(pos, 7);
            assertEquals(7, block(host, 0, 65, 0).getValue(TransformerBlock.SETTING));
            host.tick(2);
            sendSetting(pos, 0);
            // A second edit only two ticks later is dropped, leaving the setting at 7.
            assertEquals(7, block(host, 0, 65, 0).getValue(TransformerBlock.SETTING));
            host.stop();

            // A new world starts its clock again; the edit throttle must not hold the last world's answers.
            host = TestServer.fresh("jade");
            // Reopening in the new world at the same position must accept the first edit straight
            // away.
            openTransformer(host);
            sendSetting(pos, 9);
            assertEquals(9, block(host, 0, 65, 0).getValue(TransformerBlock.SETTING));
        } finally {
            host.stop();
        }
    }

    @Test
    void closingTheControllerScreenSendsTheEditedRegionAndName() {
        Host host = TestServer.fresh("jade");
        try {
            host.console().execute("setblock 0 64 0 redstonecircuit:redstone_structure_block");
            host.console().execute("player use 0 64 0 up");
            Screen screen = assertInstanceOf(StructureBlockScreen.class, Minecraft.getInstance().screen);
            List<EditBox> boxes = fields(screen);
            type(screen, boxes.get(0), "adder");
            // Box 4 is size x (name, three offsets, then sizes), so typing 2 gives a 2x1x1 region.
            type(screen, boxes.get(4), "2");
            click(screen, button(screen, "Out"));
            // Flipping to the Out page and back to Area rebuilds the fields, and the typed name
            // must survive it.
            click(screen, button(screen, "Area"));
            assertEquals("adder", fields(screen).get(0).getValue(), "a page flip keeps what was typed");
            // Escape closes the screen, which must send both the name and the region with no
            // button pressed.
            screen.keyPressed(256, 0, 0);
            String info = String.join("\n", host.console().execute("rc structure info 0 64 0"));
            // The region starts at the controller itself, 0,64,0, because the offsets were left
            // untouched.
            assertTrue(info.contains("previewing 2x1x1 at 0,64,0"), info);
            assertEquals("adder", ((RedstoneStructureBlockEntity) host.server().overworld()
                    .getBlockEntity(new BlockPos(0, 64, 0))).structureName());
        } finally {
            host.stop();
        }
    }

    @Test
    void aBrokenHostLeavesTheCacheTheOverlayFollowsTheModeAndLogoutForgetsTheWrenchPick() {
        Host host = TestServer.fresh("jade");
        try {
            host.console().execute("setblock 0 64 0 minecraft:stone");
            host.console().execute("setblock 2 64 0 minecraft:stone");
            host.console().execute("player hold minecraft:repeater 2");
            host.console().execute("player use 0 64 0 up sneak");
            host.console().execute("player use 2 64 0 up sneak");
            // Two repeaters go into two stones; breaking the second must drop its slot from the
            // client cache while the first stays for the wrench step.
            host.console().execute("player break 2 64 0");
            assertNull(ClientHostCache.slotAt(Level.OVERWORLD, new BlockPos(2, 64, 0)));

            // No goggles are worn yet, so only ALWAYS may report the overlay gate as active; OFF
            // and GOGGLES must not.
            for (String mode : List.of("ALWAYS", "OFF", "GOGGLES")) {
                RCConfig.set("hostOverlayMode", mode);
                host.tick(1);
                assertEquals(mode.equals("ALWAYS"), CarrierTrace.render(Level.OVERWORLD).gates()
                        .contains("active=true"), mode);
            }

            host.console().execute("player armour head redstonecircuit:redstone_goggles");
            host.console().execute("player hold redstonecircuit:wrench");
            // Using the wrench on a host records it as the client-side selection; stopping the
            // host must clear both that and the cache.
            host.console().execute("player use 0 64 0 up");
            assertEquals(new BlockPos(0, 64, 0), WrenchClientState.selection());
            host.stop();
            assertNull(WrenchClientState.selection());
            assertNull(ClientHostCache.slotAt(Level.OVERWORLD, new BlockPos(0, 64, 0)));
        } finally {
            // Puts the overlay mode back to GOGGLES, the mode the other overlay tests reset to as
            // well.
            RCConfig.set("hostOverlayMode", "GOGGLES");
            host.stop();
        }
    }

    @Test
    void theConfigScreenCyclesIntoItsSetWrapsFlipsAndNeverStepsBelowZero() {
        Host host = TestServer.fresh("jade");
        try {
            ModContainer mod = ModList.get().getModContainerById(RedstoneCircuit.MOD_ID).orElseThrow();
            Screen screen = mod.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(mod, null);
            Minecraft.getInstance().setScreen(screen);
            // Clicking a boolean row flips it, so debugLog reads false afterwards.
            click(screen, row(screen, "debugLog"));
            assertEquals(false, RCConfig.current("debugLog"));

            scrollTo(screen, "solverCascadeLimit");
            RCConfig.set("solverCascadeLimit", 5);
            // The cycle row moves 5 to 8 and wraps 40 round to 1, so it steps through a fixed set
            // of values rather than adding one.
            click(screen, row(screen, "solverCascadeLimit"));
            assertEquals(8, RCConfig.current("solverCascadeLimit"));
            RCConfig.set("solverCascadeLimit", 40);
            click(screen, row(screen, "solverCascadeLimit"));
            assertEquals(1, RCConfig.current("solverCascadeLimit"));

            scrollTo(screen, "hostOverlayMode");
            RCConfig.set("hostOverlayMode", "OFF");
            // The overlay mode row moves from OFF to GOGGLES.
            click(screen, row(screen, "hostOverlayMode"));
            assertEquals("GOGGLES", RCConfig.current("hostOverlayMode"));

            scrollTo(screen, "structureMaxNestingDepth");
            RCConfig.set("structureMaxNestingDepth", 0);
            // At zero the < arrow leaves the value at zero instead of going negative.
            click(screen, stepper(screen, "structureMaxNestingDepth", "<"));
            assertEquals(0, RCConfig.current("structureMaxNestingDepth"));
        } finally {
            for (String key : List.of("debugLog", "solverCascadeLimit", "structureMaxNestingDepth")) {
                RCConfig.set(key, RCConfig.defaultValue(key));
            }
            host.stop();
        }
    }

    @Test
    void theInnerComponentLineNeedsTheGogglesUnlessShownAlwaysAndAComparatorNamesItsMode() {
        Host host = TestServer.fresh("jade");
        try {
            host.console().execute("setblock 0 64 0 minecraft:stone");
            host.console().execute("setblock 0 65 0 redstonecircuit:surface_comparator[mount=down,facing=north,mode=subtract]");
            host.console().execute("setblock 2 64 0 minecraft:stone");
            host.console().execute("player hold minecraft:repeater");
            host.console().execute("player use 2 64 0 up sneak");
            host.tick(1);
            assertEquals(List.of("Mode: subtract", "Facing: north"), jade(0, 65, 0));
            // Without goggles the inner component line is hidden, so the list is empty; switching
            // to ALWAYS shows one line without a tick.
            assertEquals(List.of(), jade(2, 64, 0));
            RCConfig.set("hostOverlayMode", "ALWAYS");
            assertEquals(1, jade(2, 64, 0).size());
        } finally {
            RCConfig.set("hostOverlayMode", "GOGGLES");
            host.stop();
        }
    }

    @Test
    void theHostsOfACarrierNoLongerReportedAreStillDrawnWhereTheyCameFrom() {
        BlockPos origin = new BlockPos(2, 64, 0);
        Host host = TestServer.fresh("jade");
        try {
            host.console().execute("player armour head redstonecircuit:redstone_goggles");
            CarrierId carrier = CarrierId.contraption(UUID.randomUUID());
            // A carrier with a random contraption id is put straight into the client cache,
            // carrying one repeater whose origin is 2,64,0.
            ClientHostCache.applyCarrier(Level.OVERWORLD, carrier, CarrierPose.at(new Vector3d(2, 64, 0)),
                    List.of(new CarrierIndex.CarriedView(carrier, BlockPos.ZERO, origin, origin,
                            new Slot(ComponentType.REPEATER))), List.of());
            // Two ticks past staleTicks the cache drops the carrier, yet the frame must still draw
            // its host at the origin.
            host.tick((int) ClientHostCache.staleTicks() + 2);
            assertEquals(0, ClientHostCache.carrierCount(), "the stale carrier is dropped");
            CarrierTrace.Render frame = CarrierTrace.render(Level.OVERWORLD);
            assertEquals(1, frame.drawn(), frame.describe());
        } finally {
            host.stop();
        }
    }

    // ---- helpers: the mouse and keyboard on a screen ----

    @Test
    void aChangeOfDimensionAndARespawnSendTheClientTheHostsOfItsNewLevel() {
        BlockPos pos = new BlockPos(0, 64, 0);
        // Started without the "jade" argument.
        Host host = TestServer.fresh();
        try {
            host.console().execute("setblock 0 64 0 minecraft:stone");
            host.console().execute("player hold minecraft:redstone");
            host.console().execute("player use 0 64 0 up sneak");
            host.console().execute("player tp redstonecircuit:structure_space 0 64 0");
            // The redstone block beside the hosted wire is placed while the player is in the
            // structure space.
            host.console().execute("setblock 1 64 0 minecraft:redstone_block");
            host.tick(2);
            assertEquals(PocketDimension.STRUCTURE_SPACE, Minecraft.getInstance().level.dimension());
            assertEquals(0, ClientHostCache.slotAt(Level.OVERWORLD, pos).power, "away, the client hears nothing of it");
            host.console().execute("player tp minecraft:overworld 0 64 0");
            // Returning to the overworld must resend its hosts, now at power 15.
            assertEquals(15, ClientHostCache.slotAt(Level.OVERWORLD, pos).power);

            host.console().execute("player tp redstonecircuit:structure_space 0 64 0");
            // Power is removed while away; respawning in the overworld must likewise resend its
            // hosts, now unpowered.
            host.console().execute("setblock 1 64 0 minecraft:air");
            host.tick(2);
            host.console().execute("player respawn");
            assertEquals(Level.OVERWORLD, Minecraft.getInstance().level.dimension());
            assertEquals(0, ClientHostCache.slotAt(Level.OVERWORLD, pos).power);
        } finally {
            host.stop();
        }
    }

    /**
     * Places a transformer at 0 65 0 and opens then closes its screen, leaving the player in reach
     * for sendSetting.
     */
    private static void openTransformer(Host host) {
        host.console().execute("setblock 0 64 0 minecraft:stone");
        host.console().execute("setblock 0 65 0 redstonecircuit:transformer[mount=down,facing=north]");
        host.console().execute("player use 0 65 0 up"); // in reach; its screen is closed, so it sends no probes
        Minecraft.getInstance().screen.keyPressed(256, 0, 0);
    }

    private static void sendSetting(BlockPos pos, int setting) {
        // Sends a transformer edit payload directly, bypassing the screen, with zeros for the
        // factory's remaining arguments.
        PacketDistributor.sendToServer(RCNetwork.DeviceEditPayload.settings(pos, DeviceKind.TRANSFORMER, setting, 0, 0, 0));
    }

    private static BlockState block(Host host, int x, int y, int z) {
        // Reads from the server's overworld, not the client level, so it shows what the server
        // accepted.
        return host.server().overworld().getBlockState(new BlockPos(x, y, z));
    }

    private static List<String> jade(int x, int y, int z) {
        // Asks Jade's client registration for the tooltip at a block in the client level and
        // returns each line as plain text.
        return WailaClientRegistration.instance().tooltip(Minecraft.getInstance().level, new BlockPos(x, y, z))
                .stream().map(Component::getString).toList();
    }

    private static String name(String key) {
        // Config rows are labelled with this translation, then ": " and the current value.
        return Component.translatable("redstonecircuit.configuration." + key).getString();
    }

    /** Scrolls the config list until the key's row is the first shown. */
    private static void scrollTo(Screen screen, String key) {
        // Scrolling up sixty times returns to the top first; one downward step per preceding row
        // then brings the key's row to the top, and an unknown key (indexOf -1) leaves the list at
        // the top.
        for (int i = 0; i < 60; i++) {
            screen.mouseScrolled(100, 50, 0, 1);
        }
        List<String> keys = new ArrayList<>();
        for (String each : RCConfig.keys()) {
            Object value = RCConfig.defaultValue(each);
            // Same type filter as the listing test, so the index matches the row's place on
            // screen.
            if (value instanceof Boolean || value instanceof Integer || value instanceof String) {
                keys.add(each);
            }
        }
        for (int i = 0; i < keys.indexOf(key); i++) {
            screen.mouseScrolled(100, 50, 0, -1);
        }
    }

    /** The button of a toggle or cycle row. */
    private static Button row(Screen screen, String key) {
        // Matches on the label prefix so the value after the colon does not matter; the first
        // match wins.
        return buttons(screen).stream().filter(b -> b.getMessage().getString().startsWith(name(key) + ": "))
                .findFirst().orElseThrow(() -> new AssertionError("no row " + key));
    }

    /** An arrow of the first row, a stepper row scrolled to the top. */
    private static Button stepper(Screen screen, String key, String arrow) {
        // Fails unless the key's row currently shows its value, confirming scrollTo left it on
        // screen before arrows are taken by position.
        assertTrue(drawn(screen).contains(name(key) + ": " + RCConfig.current(key)), drawn(screen).toString());
        // Index 0 is < and 1 is >, since the top stepper row's arrows are the first two buttons
        // among the screen's children.
        return buttons(screen).get(arrow.equals("<") ? 0 : 1);
    }

    private static Button button(Screen screen, String label) {
        // Hidden buttons are skipped, so a same-labelled button on a hidden page is never clicked;
        // the first visible match is used.
        return buttons(screen).stream().filter(b -> b.visible && b.getMessage().getString().equals(label))
                .findFirst().orElseThrow(() -> new AssertionError("no button " + label));
    }

    private static List<Button> buttons(Screen screen) {
        // Keeps the screen's child order, which the index-based lookups rely on.
        return screen.children().stream().filter(Button.class::isInstance).map(Button.class::cast).toList();
    }

    private static List<EditBox> fields(Screen screen) {
        // Keeps child order, so index 0 is the first field the screen added.
        return screen.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).toList();
    }

    private static void click(Screen screen, AbstractWidget widget) {
        // Clicks one pixel inside the widget's top-left corner with mouse button 0 and asserts the
        // screen handled the click.
        assertTrue(screen.mouseClicked(widget.getX() + 1, widget.getY() + 1, 0));
    }

    /** Clicks the field, clears it and types the text. */
    private static void type(Screen screen, EditBox field, String text) {
        click(screen, field);
        // The cursor goes to the end first so the repeated key presses below remove the text from
        // its end; the loop stops once the value is empty, which also covers an already empty
        // field.
        field.moveCursorToEnd();
        while (!field.getValue().isEmpty()) {
            screen.keyPressed(259, 0, 0);
        }
        // Characters go through charTyped one at a time, so the screen's own input handling runs
        // for each.
        for (char typed : text.toCharArray()) {
            screen.charTyped(typed, 0);
        }
    }

    private static List<String> drawn(Screen screen) {
        // Renders the screen once with the pointer at -1,-1 and returns the strings this graphics
        // object recorded.
        GuiGraphics graphics = new GuiGraphics();
        screen.render(graphics, -1, -1, 0.0F);
        return graphics.strings();
    }
}
