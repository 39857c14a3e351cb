/*
 * Drives a fresh server through console lines (setblock, player hold, use, break, put, craft and
 * armour, weather, tick) and checks the mod's blocks and items by the block states, signals, store
 * entries and dropped items that result. Each test gets its own host from TestServer.fresh() and
 * stops it in a finally block, so a failed assertion still shuts the server down. The run helper
 * feeds lines to the console in order and returns all the console output, which tests search for
 * chat replies such as a bound channel. Signals are read straight from the overworld with
 * getSignal and getDirectSignal after a set number of ticks, so each tick count carries the timing
 * being checked.
 */
package com.sellatra.redstonecircuit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import com.sellatra.redstonecircuit.block.BlockPlacerBlockEntity;
import com.sellatra.redstonecircuit.block.ClockBlock;
import com.sellatra.redstonecircuit.block.LogicIntegratorBlock;
import com.sellatra.redstonecircuit.block.SurfaceDiodeBlock;
import com.sellatra.redstonecircuit.block.SurfaceRepeaterBlock;
import com.sellatra.redstonecircuit.block.SurfaceWireBlock;
import com.sellatra.redstonecircuit.data.InnerRedstoneStore;
import com.sellatra.redstonecircuit.item.FrequencyTunerItem;
import com.sellatra.redstonecircuit.logic.ClockRule;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.neoforged.standin.Host;

/** The blocks and items of the mod, used as a player uses them: surface parts, plates, torches, placer, helmet, recipe. */
class BlocksTest {

    // ---- one test per job, through the console and the stand-in player ------------------

    @Test
    void wallDustBecomesASheetThatALeverLightsOneWeakerPerHopAndTakesASecondFace() {
        // Stone runs along x = 0 from z = -1 to 2. A lit lever on its east face at z = -1 feeds
        // three dust cells used onto that face at z = 0, 1 and 2, which must read 15, 14 and 13:
        // one less per hop.
        Host host = TestServer.fresh();
        try {
            wall(host, 0, 64, -1, 2);
            run(host, "setblock 1 64 -1 minecraft:lever[face=wall,facing=east,powered=true]",
                    "player hold minecraft:redstone 8",
                    "player use 0 64 0 east", "player use 0 64 1 east", "player use 0 64 2 east", "tick 2");
            assertEquals(List.of(15, 14, 13), List.of(power(host, 1, 64, 0), power(host, 1, 64, 1), power(host, 1, 64, 2)));
            // Both readings come from the last cell, whose power is 13. The reading toward EAST
            // must equal that 13, and the reading toward WEST must stay 0.
            assertEquals(13, level(host).getSignal(new BlockPos(1, 64, 2), Direction.EAST), "the wall it lies on is powered");
            assertEquals(0, level(host).getSignal(new BlockPos(1, 64, 2), Direction.WEST), "nothing leaks out of its plane");

            // A stone at x = 2 gives cell (1, 64, 1) a second face to cover. Superconducting dust
            // used on that face must be refused, so EAST stays unset and the single dust stays in
            // hand.
            run(host, "setblock 2 64 1 minecraft:stone", "player hold redstonecircuit:superconducting_redstone 1",
                    "player use 2 64 1 west");
            assertFalse(state(host, 1, 64, 1).getValue(SurfaceWireBlock.EAST), "the wire types do not mix");
            assertEquals(1, held(host).getCount());
            // Ordinary dust on the same face is accepted, so the cell holds both planes and
            // exactly one of the five dust is spent.
            run(host, "player hold minecraft:redstone 5", "player use 2 64 1 west", "tick 2");
            BlockState cell = state(host, 1, 64, 1);
            assertTrue(cell.getValue(SurfaceWireBlock.WEST) && cell.getValue(SurfaceWireBlock.EAST), cell.toString());
            assertEquals(4, held(host).getCount(), "one dust per face");

            // Breaking the stone at x = 2 takes the backing from the EAST plane only. That plane
            // drops one redstone, and the WEST plane on the x = 0 wall remains.
            run(host, "player hold empty", "player break 2 64 1", "tick 2");
            assertTrue(state(host, 1, 64, 1).getValue(SurfaceWireBlock.WEST), "the face still backed stays");
            assertEquals(1, dropped(host, Items.REDSTONE), "the face that lost its backing gives its dust back");

            // Turning the lever off must bring every cell back to 0 within the same two ticks.
            run(host, "player hold empty", "player use 1 64 -1 east", "tick 2");
            assertEquals(List.of(0, 0, 0), List.of(power(host, 1, 64, 0), power(host, 1, 64, 1), power(host, 1, 64, 2)));
        } finally {
            host.stop();
        }
    }

    @Test
    void aSuperconductingRunKeepsItsStrengthToTheEndAndDropsToZeroWithItsSource() {
        // Four superconducting cells off one lever must all carry 15, with no loss per hop, and
        // all fall to 0 together when the lever goes off.
        Host host = TestServer.fresh();
        try {
            wall(host, 0, 64, -1, 3);
            run(host, "setblock 1 64 -1 minecraft:lever[face=wall,facing=east,powered=true]",
                    "player hold redstonecircuit:superconducting_redstone 8",
                    "player use 0 64 0 east", "player use 0 64 1 east", "player use 0 64 2 east",
                    "player use 0 64 3 east", "tick 2");
            // The last cell must be the superconducting block itself, not the ordinary surface
            // wire.
            assertTrue(state(host, 1, 64, 3).is(RCRegistry.SURFACE_SUPERCONDUCTING_WIRE.get()));
            assertEquals(List.of(15, 15, 15, 15), List.of(power(host, 1, 64, 0), power(host, 1, 64, 1),
                    power(host, 1, 64, 2), power(host, 1, 64, 3)));
            run(host, "player hold empty", "player use 1 64 -1 east", "tick 2");
            assertEquals(List.of(0, 0, 0, 0), List.of(power(host, 1, 64, 0), power(host, 1, 64, 1),
                    power(host, 1, 64, 2), power(host, 1, 64, 3)));

            // This is the reverse of the first test: ordinary dust cannot join a superconducting
            // cell, and the dust is not consumed.
            run(host, "setblock 2 64 1 minecraft:stone", "player hold minecraft:redstone 1", "player use 2 64 1 west");
            assertFalse(state(host, 1, 64, 1).getValue(SurfaceWireBlock.EAST), "the wire types do not mix");
            assertEquals(1, held(host).getCount());
        } finally {
            host.stop();
        }
    }

    @Test
    void aWallRepeaterDelaysLocksFromItsSideCyclesAndTurnsWithTheRod() {
        // The extra stones at (0, 65, 0) and (0, 66, 0) are the wall for the locking diode and for
        // its lever above the repeater.
        Host host = TestServer.fresh();
        try {
            wall(host, 0, 64, -1, 1);
            wall(host, 0, 65, 0, 0);
            wall(host, 0, 66, 0, 0);
            run(host, "setblock 1 64 -1 minecraft:lever[face=wall,facing=east,powered=false]",
                    "player hold minecraft:repeater", "player use 0 64 0 east");
            // Used on the east face of the x = 0 wall, the repeater mounts WEST and takes FACING
            // NORTH, toward the lever cell at z = -1 whose lever drives it.
            BlockPos repeater = new BlockPos(1, 64, 0);
            assertEquals(Direction.WEST, state(host, 1, 64, 0).getValue(SurfaceDiodeBlock.MOUNT));
            assertEquals(Direction.NORTH, state(host, 1, 64, 0).getValue(SurfaceDiodeBlock.FACING));

            // At its starting delay the repeater is still off one tick after the lever turns on
            // and is on after the second tick; the two checks pin down that step.
            run(host, "player hold empty", "player use 1 64 -1 east", "tick 1");
            assertFalse(state(host, 1, 64, 0).getValue(SurfaceDiodeBlock.POWERED), "one step is two ticks");
            run(host, "tick 1");
            assertTrue(state(host, 1, 64, 0).getValue(SurfaceDiodeBlock.POWERED));
            // The front reading must be 15 both as a weak and as a direct signal, while the
            // opposite direction stays 0.
            assertEquals(15, level(host).getSignal(repeater, Direction.NORTH), "it drives the cell in front");
            assertEquals(15, level(host).getDirectSignal(repeater, Direction.NORTH), "strongly");
            assertEquals(0, level(host).getSignal(repeater, Direction.SOUTH));

            // A diode above, pointing down into its side, locks it: the lever going off changes nothing.
            run(host, "setblock 1 65 0 redstonecircuit:surface_repeater[mount=west,facing=up]",
                    "setblock 1 66 0 minecraft:lever[face=wall,facing=east,powered=true]", "tick 3");
            // Three ticks after the upper diode and its lit lever appear, the repeater is LOCKED.
            // Turning its own lever off and waiting four ticks still leaves POWERED true.
            assertTrue(state(host, 1, 64, 0).getValue(SurfaceRepeaterBlock.LOCKED));
            run(host, "player use 1 64 -1 east", "tick 4");
            assertTrue(state(host, 1, 64, 0).getValue(SurfaceDiodeBlock.POWERED), "frozen while locked");
            // Once the upper lever is off and six ticks have passed, the lock is gone and the
            // repeater matches its input, which is now off.
            run(host, "player use 1 66 0 east", "tick 6");
            assertFalse(state(host, 1, 64, 0).getValue(SurfaceRepeaterBlock.LOCKED));
            assertFalse(state(host, 1, 64, 0).getValue(SurfaceDiodeBlock.POWERED), "unlocked, it follows its input");

            // An empty-hand use steps DELAY to 2. The rotation rod then turns FACING from NORTH to
            // DOWN while MOUNT stays WEST, and the console reply is kept for the failure message.
            run(host, "player use 1 64 0 east");
            assertEquals(2, state(host, 1, 64, 0).getValue(SurfaceRepeaterBlock.DELAY));
            List<String> turned = run(host, "player hold redstonecircuit:rotation_rod", "player use 1 64 0 east");
            assertEquals(Direction.DOWN, state(host, 1, 64, 0).getValue(SurfaceDiodeBlock.FACING), turned.toString());
            assertEquals(Direction.WEST, state(host, 1, 64, 0).getValue(SurfaceDiodeBlock.MOUNT));

            // A comparator placed on the wall at z = 1 and then used with an empty hand must be in
            // subtract mode.
            run(host, "player hold minecraft:comparator", "player use 0 64 1 east", "player hold empty",
                    "player use 1 64 1 east");
            assertEquals("subtract", state(host, 1, 64, 1).getValue(BlockStateProperties.MODE_COMPARATOR).getSerializedName());
        } finally {
            host.stop();
        }
    }

    @Test
    void aTorchUsedUnderABlockHangsThereAndGoesOutWhenItsBlockIsPowered() {
        // The torch is used on the bottom face of the stone at y = 65, so it hangs beneath it at y
        // = 64. The floor lever on top of that stone is how the stone gets powered.
        Host host = TestServer.fresh();
        try {
            run(host, "setblock 0 65 0 minecraft:stone", "setblock 0 66 0 minecraft:lever[face=floor,facing=north]",
                    "player hold minecraft:redstone_torch", "player use 0 65 0 down", "tick 2");
            BlockPos torch = new BlockPos(0, 64, 0);
            assertTrue(state(host, 0, 64, 0).is(RCRegistry.SURFACE_TORCH.get()));
            assertTrue(state(host, 0, 64, 0).getValue(BlockStateProperties.LIT));
            // When lit, the torch gives nothing back into its stone, 15 sideways, and a direct 15
            // toward the cell under it.
            assertEquals(0, level(host).getSignal(torch, Direction.DOWN), "not into the block it hangs from");
            assertEquals(15, level(host).getSignal(torch, Direction.NORTH));
            assertEquals(15, level(host).getDirectSignal(torch, Direction.UP), "strongly into the block below");

            // With the lever on, the torch is still lit after one tick and out after two, and its
            // north side then reads 0. Turning the lever off relights it within two ticks.
            run(host, "player hold empty", "player use 0 66 0 up", "tick 1");
            assertTrue(state(host, 0, 64, 0).getValue(BlockStateProperties.LIT), "a torch waits two ticks");
            run(host, "tick 1");
            assertFalse(state(host, 0, 64, 0).getValue(BlockStateProperties.LIT));
            assertEquals(0, level(host).getSignal(torch, Direction.NORTH));
            run(host, "player use 0 66 0 up", "tick 2");
            assertTrue(state(host, 0, 64, 0).getValue(BlockStateProperties.LIT));
        } finally {
            host.stop();
        }
    }

    @Test
    void aWallPressurePlatePowersEverySideWhileThePlayerStandsInItAndLetsGoAfterwards() {
        Host host = TestServer.fresh();
        try {
            // Used on the east face of stone, the plate becomes the surface stone plate at (1, 64,
            // 0), and it gives no signal while empty.
            run(host, "setblock 0 64 0 minecraft:stone", "player hold minecraft:stone_pressure_plate",
                    "player use 0 64 0 east");
            BlockPos plate = new BlockPos(1, 64, 0);
            assertTrue(state(host, 1, 64, 0).is(RCRegistry.SURFACE_STONE_PRESSURE_PLATE.get()));
            assertEquals(0, level(host).getSignal(plate, Direction.UP));

            // The player is moved straight into the plate's cell, without walking, and one tick is
            // enough to press the plate. All six directions must then read 15.
            host.player().moveTo(1.5, 64.0, 0.5);
            run(host, "tick 1");
            for (Direction side : Direction.values()) {
                assertEquals(15, level(host).getSignal(plate, side), side.toString());
            }
            // After the player is moved away, 25 ticks must be enough for the plate to release.
            host.player().moveTo(5.5, 64.0, 5.5);
            run(host, "tick 25");
            assertEquals(0, level(host).getSignal(plate, Direction.UP), "released once nobody is in it");
        } finally {
            host.stop();
        }
    }

    @Test
    void theTriggerTogglesItsBackOnEachRisingEdgeOnTheFloorAndOnAWall() {
        Host host = TestServer.fresh();
        try {
            // Two triggers get the same setup: one on the floor at (0, 64, 0) and one on the east
            // face of a stone at x = 5. Each has a lever in the cell to its north.
            run(host, "setblock 0 63 0 minecraft:stone", "setblock 0 64 -1 minecraft:lever[face=floor,facing=north]",
                    "player hold redstonecircuit:trigger 2", "player use 0 63 0 up");
            wall(host, 5, 64, -1, 0);
            run(host, "setblock 6 64 -1 minecraft:lever[face=wall,facing=east]", "player use 5 64 0 east");
            assertTrue(state(host, 0, 64, 0).is(RCRegistry.TRIGGER.get()));
            assertTrue(state(host, 6, 64, 0).is(RCRegistry.SURFACE_TRIGGER.get()));

            // Each lever: on, off, on. Back answers 15, 15, 0: only rising edges count.
            List<Integer> floor = new ArrayList<>();
            List<Integer> wall = new ArrayList<>();
            run(host, "player hold empty");
            // Both levers flip together three times, and each trigger's north side is sampled
            // after two ticks. Off to on sets the back to 15, on to off leaves it at 15, and the
            // second off to on clears it, giving 15, 15, 0.
            for (int i = 0; i < 3; i++) {
                run(host, "player use 0 64 -1 up", "player use 6 64 -1 east", "tick 2");
                floor.add(level(host).getSignal(new BlockPos(0, 64, 0), Direction.NORTH));
                wall.add(level(host).getSignal(new BlockPos(6, 64, 0), Direction.NORTH));
            }
            assertEquals(List.of(15, 15, 0), floor);
            assertEquals(List.of(15, 15, 0), wall);
            // After the toggles, the floor trigger's south side must still read 0.
            assertEquals(0, level(host).getSignal(new BlockPos(0, 64, 0), Direction.SOUTH), "nothing out of its front");
        } finally {
            host.stop();
        }
    }

    @Test
    void theClockPlateEmitsOnItsBackForThePulseInEachPeriodFromASettingInTheStore() {
        Host host = TestServer.fresh();
        try {
            // A clock used on the top of stone lands at (0, 64, 0), and the store holds
            // ClockRule.Setting.DEFAULT for that position.
            run(host, "setblock 0 63 0 minecraft:stone", "player hold redstonecircuit:clock", "player use 0 63 0 up");
            ServerLevel level = level(host);
            BlockPos clock = new BlockPos(0, 64, 0);
            assertEquals(ClockRule.Setting.DEFAULT, InnerRedstoneStore.get(level).clockAt(clock));
            // The clock block's state count is fixed, so adding or widening a property makes this
            // check fail.
            assertEquals(72, RCRegistry.CLOCK.get().getStateDefinition().getPossibleStates().size());
            // With the default setting the north side reads 15 while game time mod 20 is 0 or 1,
            // and 0 otherwise: two ticks on in every twenty. The loop covers two full periods, and
            // the south side stays 0 throughout.
            for (int i = 0; i < 40; i++) {
                run(host, "tick 1");
                long time = level.getGameTime();
                int expected = time % 20 < 2 ? 15 : 0;
                assertEquals(expected, level.getSignal(clock, Direction.NORTH), "game time " + time);
                assertEquals(0, level.getSignal(clock, Direction.SOUTH));
            }

            // applySettings must return true, leave the same block in place, and store the setting
            // exactly as given.
            BlockState before = level.getBlockState(clock);
            assertTrue(ClockBlock.applySettings(level, clock, new ClockRule.Setting(0, 10, 7, 3)));
            assertEquals(before.getBlock(), level.getBlockState(clock).getBlock());
            assertEquals(new ClockRule.Setting(0, 10, 7, 3), InnerRedstoneStore.get(level).clockAt(clock));
            // With Setting(0, 10, 7, 3) the period is 10 ticks. The north side reads 7 while game
            // time mod 10 is 0, 1 or 2, and 0 on the other seven ticks.
            for (int i = 0; i < 20; i++) {
                run(host, "tick 1");
                assertEquals(level.getGameTime() % 10 < 3 ? 7 : 0, level.getSignal(clock, Direction.NORTH));
            }
        } finally {
            host.stop();
        }
    }

    @Test
    void theTransformerGateExtenderControllerAndIntegratorAnswerByTheirRules() {
        Host host = TestServer.fresh();
        try {
            // A row of stone at y = 63 under x = 0 to 6 is the floor for the chain placed on it.
            for (int x = 0; x <= 6; x++) {
                run(host, "setblock " + x + " 63 0 minecraft:stone");
            }
            // lever -> transformer (9) -> gate main input; a side lever opens the gate -> extender -> controller (>= 9 gives 4)
            run(host, "setblock 0 64 0 minecraft:lever[face=floor,facing=north]",
                    "setblock 1 64 0 redstonecircuit:transformer[mount=down,facing=west,setting=9]",
                    "setblock 2 64 0 redstonecircuit:transmission_gate[facing=west]",
                    "setblock 2 64 1 minecraft:lever[face=floor,facing=north]",
                    "setblock 3 64 0 redstonecircuit:extender[mount=down,facing=west]",
                    "setblock 4 64 0 redstonecircuit:controller[mount=down,facing=west,main=greater,sub=equal,x=9,y=4]",
                    "player hold empty", "player use 0 64 0 up", "tick 2");
            ServerLevel level = level(host);
            // With only the main lever on, the transformer gives out its setting of 9 rather than
            // the lever's 15. The gate passes nothing, so the controller stays at 0.
            assertEquals(9, level.getSignal(new BlockPos(1, 64, 0), Direction.WEST), "transformer gives its setting");
            assertEquals(0, level.getSignal(new BlockPos(2, 64, 0), Direction.WEST), "no side input, the gate is shut");
            assertEquals(0, level.getSignal(new BlockPos(4, 64, 0), Direction.WEST));

            // One powered side, from the lever at (2, 64, 1), opens the gate. The 9 passes through
            // the gate and the extender, and the controller, seeing 9 against its x of 9, answers
            // with its y of 4.
            run(host, "player use 2 64 1 up", "tick 2");
            assertEquals(9, level.getSignal(new BlockPos(2, 64, 0), Direction.WEST), "one side input lets the 9 through");
            assertEquals(9, level.getSignal(new BlockPos(3, 64, 0), Direction.WEST), "the extender echoes it");
            assertEquals(4, level.getSignal(new BlockPos(4, 64, 0), Direction.WEST), "9 >= 9: the controller gives 4");

            // With the main lever off, the gate drops to 0 at once while the extender keeps giving
            // 9. Only after 20 more ticks does the extender fall, taking the controller to 0.
            run(host, "player use 0 64 0 up", "tick 2");
            assertEquals(0, level.getSignal(new BlockPos(2, 64, 0), Direction.WEST));
            assertEquals(9, level.getSignal(new BlockPos(3, 64, 0), Direction.WEST), "the extender holds");
            run(host, "tick 20");
            assertEquals(0, level.getSignal(new BlockPos(3, 64, 0), Direction.WEST), "for one second");
            assertEquals(0, level.getSignal(new BlockPos(4, 64, 0), Direction.WEST));

            // Two side inputs shut the gate again.
            run(host, "player use 0 64 0 up", "setblock 2 65 0 minecraft:redstone_block", "tick 2");
            // The main lever is back on and the side lever is still on, but with a redstone block
            // added above the gate it gives 0.
            assertEquals(0, level.getSignal(new BlockPos(2, 64, 0), Direction.WEST));

            // The integrator: AND, x=15, y=7, front east; two levers on its sides.
            run(host, "setblock 10 63 0 minecraft:stone", "setblock 10 63 1 minecraft:stone", "setblock 10 63 -1 minecraft:stone",
                    "setblock 10 64 0 redstonecircuit:logic_integrator[facing=east,mode=and,x=15,y=7]",
                    "setblock 10 64 1 minecraft:lever[face=floor,facing=north]",
                    "setblock 10 64 -1 minecraft:lever[face=floor,facing=north]",
                    "player use 10 64 1 up", "tick 1");
            // Three stones floor the integrator and its levers at z = 1 and -1. With one lever on,
            // the output is 0; with both on, each giving 15, the output is 7, the integrator's y,
            // and the east reading stays 0.
            BlockPos gate = new BlockPos(10, 64, 0);
            assertEquals(0, level.getSignal(gate, Direction.WEST), "one input off: AND is silent");
            run(host, "player use 10 64 -1 up", "tick 1");
            assertEquals(7, level.getSignal(gate, Direction.WEST), "both at 15: the front answers 7");
            assertEquals(0, level.getSignal(gate, Direction.EAST));
        } finally {
            host.stop();
        }
    }

    @Test
    void theWeatherDetectorAnswersTheSkyAndWornAsAHelmetItsBonusFollowsIt() {
        Host host = TestServer.fresh();
        try {
            // Used on the east face of stone, the detector mounts WEST at (1, 64, 0). After one
            // tick in clear weather, in its starting mode, it reads 15.
            run(host, "setblock 0 64 0 minecraft:stone", "player hold redstonecircuit:weather_detector",
                    "player use 0 64 0 east", "tick 1");
            ServerLevel level = level(host);
            BlockPos detector = new BlockPos(1, 64, 0);
            assertEquals(Direction.WEST, state(host, 1, 64, 0).getValue(com.sellatra.redstonecircuit.block.WeatherDetectorBlock.MOUNT));
            assertEquals(15, level.getSignal(detector, Direction.UP), "clear sky, clear mode");
            // Rain plus 20 ticks bring it to 0. An empty-hand use cycles its mode to rain, after
            // which it reads 15 again with no change in weather.
            run(host, "weather rain", "tick 20");
            assertEquals(0, level.getSignal(detector, Direction.UP));
            List<String> said = run(host, "player hold empty", "player use 1 64 0 east");
            assertEquals(15, level.getSignal(detector, Direction.UP), "cycled to rain: " + said);

            // The base attack and health are read before the helmet goes on, so each later check
            // compares against the player's own values.
            ServerPlayer player = host.player();
            double attack = player.getAttributeValue(Attributes.ATTACK_DAMAGE);
            double health = player.getAttributeValue(Attributes.MAX_HEALTH);
            // Worn while it is still raining, the helmet adds 4 to max health and nothing to
            // attack after ten ticks. Clearing the sky swaps this to 4 attack and no extra health,
            // and taking it off removes the attack bonus with no tick in between.
            run(host, "player armour head redstonecircuit:weather_detector", "tick 10");
            assertEquals(attack, player.getAttributeValue(Attributes.ATTACK_DAMAGE));
            assertEquals(health + 4, player.getAttributeValue(Attributes.MAX_HEALTH), "rain: +4 health");
            run(host, "weather clear", "tick 10");
            assertEquals(attack + 4, player.getAttributeValue(Attributes.ATTACK_DAMAGE), "clear: +4 attack");
            assertEquals(health, player.getAttributeValue(Attributes.MAX_HEALTH));
            run(host, "player armour head empty");
            assertEquals(attack, player.getAttributeValue(Attributes.ATTACK_DAMAGE), "off the head, no bonus");

            // With an iron helmet already on, a right-click with the detector does not consume the
            // action or replace the helmet. The stack still reports that it can go on the head and
            // not on the chest.
            run(host, "player armour head minecraft:iron_helmet", "player hold redstonecircuit:weather_detector");
            ItemStack hand = player.getMainHandItem();
            assertFalse(hand.getItem().use(level, player, InteractionHand.MAIN_HAND).getResult().consumesAction());
            assertTrue(player.getItemBySlot(EquipmentSlot.HEAD).is(Items.IRON_HELMET), "a right-click does not put it on");
            assertTrue(hand.canEquip(EquipmentSlot.HEAD, player));
            assertFalse(hand.canEquip(EquipmentSlot.CHEST, player));
        } finally {
            host.stop();
        }
    }

    @Test
    void aHelmetWearersHitInAThunderstormCallsLightningOnTheMobButNotUnderAClearSky() {
        Host host = TestServer.fresh();
        try {
            // With the detector worn during a thunderstorm, one attack on the cow at (3, 64, 0)
            // leaves exactly one lightning bolt inside the counting box.
            run(host, "summon minecraft:cow 3 64 0", "player armour head redstonecircuit:weather_detector",
                    "weather thunder", "player attack 3 64 0");
            assertEquals(1, bolts(host));
            // Five ticks later the sky is cleared and the cow is hit again. A count of 0 shows
            // that the first bolt is gone and that a clear-sky hit calls no new one.
            run(host, "tick 5", "weather clear", "player attack 3 64 0");
            assertEquals(0, bolts(host));
        } finally {
            host.stop();
        }
    }

    @Test
    void syncTorchesOnOneChannelLightTogetherAndTheTunerBindsCopiesAndClears() {
        Host host = TestServer.fresh();
        try {
            // Two sync torches stand on stone at x = 0 and 4. One tuner used on both binds them to
            // channel 1, and the reply is read from the console output.
            run(host, "setblock 0 63 0 minecraft:stone", "setblock 4 63 0 minecraft:stone",
                    "player hold redstonecircuit:sync_torch 2", "player use 0 63 0 up", "player use 4 63 0 up",
                    "player hold redstonecircuit:frequency_tuner");
            List<String> bound = run(host, "player use 0 64 0 up", "player use 4 64 0 up");
            assertTrue(bound.contains("[to Player] Bound to channel 1"), bound.toString());
            // A lit lever is placed beside the first torch only. Three ticks later both torches
            // are lit, and the far one also gives 15 on its north side.
            run(host, "setblock 0 64 1 minecraft:lever[face=floor,facing=north,powered=true]", "tick 3");
            assertTrue(state(host, 0, 64, 0).getValue(BlockStateProperties.LIT));
            assertTrue(state(host, 4, 64, 0).getValue(BlockStateProperties.LIT), "the far one lights with it");
            assertEquals(15, level(host).getSignal(new BlockPos(4, 64, 0), Direction.NORTH));

            // A fresh tuner used on the far torch copies channel 1 into the tuner. A sneaking use
            // on the stone under that torch then clears the tuner's channel to null.
            run(host, "player hold redstonecircuit:frequency_tuner");
            List<String> copied = run(host, "player use 4 64 0 up");
            assertEquals(1, FrequencyTunerItem.channelOf(held(host)).number(), copied.toString());
            List<String> cleared = run(host, "player use 4 63 0 up sneak");
            assertEquals(null, FrequencyTunerItem.channelOf(held(host)), cleared.toString());

            // A sneaking use with the cleared tuner on the far torch unbinds it. Two ticks later
            // it follows its own unpowered input and goes dark, while the first torch, still
            // beside the lever, stays lit.
            run(host, "player use 4 64 0 up sneak", "tick 2");
            assertFalse(state(host, 4, 64, 0).getValue(BlockStateProperties.LIT), "unbound, it follows its own input");
            assertTrue(state(host, 0, 64, 0).getValue(BlockStateProperties.LIT));
        } finally {
            host.stop();
        }
    }

    @Test
    void theBlockPlacerPlacesItsFirstBlockIntoTheCellInFrontOnARisingEdge() {
        Host host = TestServer.fresh();
        try {
            // The placer sits on stone at (0, 64, 0) with a lever to its east, and its front cell
            // turns out to be (0, 64, -1). Dirt goes into box slot 2 and stone into slot 5 through
            // player put.
            run(host, "setblock 0 63 0 minecraft:stone", "player hold redstonecircuit:block_placer",
                    "player use 0 63 0 up", "setblock 1 64 0 minecraft:lever[face=floor,facing=north]",
                    "player hold minecraft:dirt 2", "player use 0 64 0 up", "player put 2",
                    "player hold minecraft:stone 2", "player put 5");
            BlockPlacerBlockEntity box = (BlockPlacerBlockEntity) level(host).getBlockEntity(new BlockPos(0, 64, 0));
            assertNotNull(box);
            assertTrue(held(host).isEmpty(), "the hand's stack went into the box");
            // Turning the lever on gives a rising edge. Three ticks later the front cell holds
            // dirt, and slot 2, the lowest filled slot, is down to 1.
            run(host, "player hold empty", "player use 1 64 0 up", "tick 3");
            assertTrue(state(host, 0, 64, -1).is(Blocks.DIRT), state(host, 0, 64, -1).toString());
            assertEquals(1, box.getItem(2).getCount());
            // The front cell is cleared while the lever stays on, and five ticks later it is still
            // air: a held signal places no second block.
            run(host, "setblock 0 64 -1 minecraft:air", "tick 5");
            assertTrue(state(host, 0, 64, -1).isAir(), "a signal that stays on places one block");
            // Off then on is a new edge, which places the last dirt from slot 2 and empties it,
            // while slot 5 still holds both stone.
            run(host, "player use 1 64 0 up", "player use 1 64 0 up", "tick 3");
            assertTrue(state(host, 0, 64, -1).is(Blocks.DIRT));
            assertTrue(box.getItem(2).isEmpty());
            assertEquals(2, box.getItem(5).getCount());
            // Destroying the placer spills its box, and the first line of the inspect reply for
            // its position must mention 2 minecraft:stone.
            run(host, "setblock 0 64 0 minecraft:air destroy");
            assertTrue(run(host, "inspect 0 64 0").get(0).contains("2 minecraft:stone"), "what it held falls out");

            // A placer facing up at (5, 64, 0) is given a repeater in slot 0. On the lever's
            // rising edge, the cell above must hold a repeater.
            run(host, "setblock 5 64 0 redstonecircuit:block_placer[facing=up]",
                    "setblock 6 64 0 minecraft:lever[face=floor,facing=north]", "player hold minecraft:repeater",
                    "player use 5 64 0 up", "player put 0", "player hold empty", "player use 6 64 0 up", "tick 3");
            assertTrue(state(host, 5, 65, 0).is(Blocks.REPEATER), "facing up, it places a block that faces a side");
        } finally {
            host.stop();
        }
    }

    @Test
    void aHelmetAndTheGogglesCraftIntoTheSameHelmetWithTheGoggles() {
        Host host = TestServer.fresh();
        try {
            // Goggles and a diamond helmet in the grid yield, in the hand, a diamond helmet that
            // carries the GOGGLES component. The same two items with a stone added yield nothing.
            run(host, "player craft air redstonecircuit:redstone_goggles air minecraft:diamond_helmet air air air air air");
            ItemStack result = held(host);
            assertTrue(result.is(Items.DIAMOND_HELMET) && result.has(RCRegistry.GOGGLES.get()), result.toString());
            List<String> wrong = run(host, "player hold empty", "player craft minecraft:diamond_helmet minecraft:stone "
                    + "redstonecircuit:redstone_goggles air air air air air air");
            assertTrue(held(host).isEmpty(), wrong.toString());

            // Matching through the recipe manager on a 2 by 1 grid shows that the result keeps the
            // helmet's damage of 5, and that a helmet already fitted with goggles matches no
            // recipe.
            ServerLevel level = level(host);
            ItemStack helmet = new ItemStack(Items.DIAMOND_HELMET);
            helmet.setDamageValue(5);
            CraftingInput grid = CraftingInput.of(2, 1, List.of(helmet, new ItemStack(RCRegistry.REDSTONE_GOGGLES.get())));
            Optional<RecipeHolder<CraftingRecipe>> match = level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, grid, level);
            assertEquals(5, match.orElseThrow().value().assemble(grid, level.registryAccess()).getDamageValue());
            CraftingInput again = CraftingInput.of(2, 1, List.of(result, new ItemStack(RCRegistry.REDSTONE_GOGGLES.get())));
            assertTrue(level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, again, level).isEmpty(),
                    "a fitted helmet takes no second pair");
        } finally {
            host.stop();
        }
    }

    @Test
    void theGogglesUsedInTheAirAreWornAndLetThePlayerAdjustAnInnerRepeater() {
        Host host = TestServer.fresh();
        try {
            // A repeater is used on the stone's north face while sneaking. A stick used at nothing
            // then stays in hand and leaves the head slot empty.
            run(host, "setblock 0 64 0 minecraft:stone", "player hold minecraft:repeater",
                    "player use 0 64 0 north sneak", "player hold minecraft:stick", "player use");
            ServerPlayer player = host.player();
            assertTrue(player.getItemBySlot(EquipmentSlot.HEAD).isEmpty() && held(host).is(Items.STICK),
                    "a stick is not worn");
            // Goggles used at nothing are worn and leave the hand. With them on, a use on the same
            // stone face reports the repeater set to 2.
            run(host, "player hold redstonecircuit:redstone_goggles", "player use");
            assertTrue(RCRegistry.isWearingGoggles(player) && held(host).isEmpty());
            List<String> said = run(host, "player use 0 64 0 north");
            assertTrue(said.contains("[to Player] Redstone Repeater set to 2"), said.toString());
        } finally {
            host.stop();
        }
    }

    @Test
    void miningOneFaceOfATwoFaceWireLeavesTheOther() {
        Host host = TestServer.fresh();
        try {
            // Stones at x = 0 and 2 give cell (1, 64, 0) two planes. Breaking the cell aimed east
            // leaves only EAST set, and a second break aimed west leaves air.
            run(host, "setblock 0 64 0 minecraft:stone", "setblock 2 64 0 minecraft:stone", "player hold minecraft:redstone 2",
                    "player use 0 64 0 east", "player use 2 64 0 west", "player break 1 64 0 east");
            BlockState sheet = state(host, 1, 64, 0);
            assertTrue(sheet.getValue(SurfaceWireBlock.EAST) && !sheet.getValue(SurfaceWireBlock.WEST), sheet.toString());
            run(host, "player break 1 64 0 west");
            assertTrue(state(host, 1, 64, 0).isAir(), "the last face breaks the block");
        } finally {
            host.stop();
        }
    }

    @Test
    void aHoneyPistonKeepsItsHeadOutAndDragsBackWhatItReachedIntoAirFor() {
        Host host = TestServer.fresh();
        try {
            // The honey piston at x = 0 faces east, with stone at x = 2. The lever at (0, 64, 1)
            // sends the head into x = 1, and a stone placed above the head afterwards does not
            // pull it back.
            run(host, "setblock 0 64 0 redstonecircuit:honey_piston[facing=east]", "setblock 2 64 0 minecraft:stone",
                    "setblock 0 64 1 minecraft:lever[face=wall,facing=south]", "player use 0 64 1 south", "tick 2",
                    "setblock 1 65 0 minecraft:stone", "tick 2");
            assertTrue(state(host, 1, 64, 0).is(RCRegistry.HONEY_PISTON_HEAD.get()), state(host, 1, 64, 0).toString());
            // When the lever goes off, the head cell becomes stone and x = 2 becomes air, so
            // retracting pulled the block from x = 2 back by one cell.
            run(host, "player use 0 64 1 south", "tick 2");
            assertTrue(state(host, 1, 64, 0).is(Blocks.STONE) && state(host, 2, 64, 0).isAir());
        } finally {
            host.stop();
        }
    }

    @Test
    void aBlockPlacedTakesItsFacingFromWhereThePlayerLooks() {
        Host host = TestServer.fresh();
        try {
            // Looking west, the integrator gets FACING EAST, the opposite way. Looking down, the
            // gate gets FACING UP.
            run(host, "setblock 0 63 0 minecraft:stone", "setblock 0 63 2 minecraft:stone",
                    "player look west", "player hold redstonecircuit:logic_integrator", "player use 0 63 0 up",
                    "player look down", "player hold redstonecircuit:transmission_gate", "player use 0 63 2 up");
            assertEquals(Direction.EAST, state(host, 0, 64, 0).getValue(LogicIntegratorBlock.FACING));
            assertEquals(Direction.UP, state(host, 0, 64, 2).getValue(BlockStateProperties.FACING));
        } finally {
            host.stop();
        }
    }

    // ---- the rules the jobs rest on ------------------------------------------------------

    @Test
    void theRetainingRepeaterPassesOnItsInputAndTheDoubleOneWaitsTwiceAsLong() {
        Host host = TestServer.fresh();
        try {
            // Walls run along z = -1 to 3 and z = 6 to 10. The first run is a lever, two dust
            // cells and the retaining repeater; the second is a double repeater at z = 8 with its
            // lever at z = 7.
            wall(host, 0, 64, -1, 3);
            wall(host, 0, 64, 6, 10);
            run(host, "setblock 1 64 -1 minecraft:lever[face=wall,facing=east,powered=true]",
                    "player hold minecraft:redstone 2", "player use 0 64 0 east", "player use 0 64 1 east",
                    "player hold redstonecircuit:retaining_repeater", "player use 0 64 2 east",
                    "player hold redstonecircuit:double_repeater", "player use 0 64 8 east",
                    "setblock 1 64 7 minecraft:lever[face=wall,facing=east]", "tick 4");
            assertTrue(state(host, 1, 64, 2).is(RCRegistry.SURFACE_RETAINING_REPEATER.get()));
            // The second dust cell is at 14, and the retaining repeater gives out that same 14,
            // not a renewed 15.
            assertEquals(14, power(host, 1, 64, 1));
            assertEquals(14, level(host).getSignal(new BlockPos(1, 64, 2), Direction.NORTH), "the 14 it was given");

            // The double repeater is still off three ticks after its lever turns on and is on
            // after four, twice the two ticks of a plain step. Its front then reads 15.
            run(host, "player hold empty", "player use 1 64 7 east", "tick 3");
            assertFalse(state(host, 1, 64, 8).getValue(SurfaceDiodeBlock.POWERED), "double: not after 3 ticks");
            run(host, "tick 1");
            assertTrue(state(host, 1, 64, 8).getValue(SurfaceDiodeBlock.POWERED), "but after 4");
            assertEquals(15, level(host).getSignal(new BlockPos(1, 64, 8), Direction.NORTH));
        } finally {
            host.stop();
        }
    }

    @Test
    void surfacePartsFallWithTheirSupportAndGiveTheVanillaItemBack() {
        Host host = TestServer.fresh();
        try {
            // Stones at (0, 64, 0) and (2, 64, 0) give cell (1, 64, 0) two planes. The torch hangs
            // under the stone at y = 66, so it sits at y = 65, just above the wall.
            wall(host, 0, 64, 0, 0);
            run(host, "setblock 2 64 0 minecraft:stone", "setblock 0 66 0 minecraft:stone",
                    "player hold minecraft:redstone 2", "player use 0 64 0 east", "player use 2 64 0 west",
                    "player hold minecraft:redstone_torch", "player use 0 66 0 down",
                    "player hold empty", "player use 1 64 0 east");
            // The empty-hand use aimed east strips the WEST plane and leaves EAST, and that
            // plane's dust drops as an item.
            BlockState sheet = state(host, 1, 64, 0);
            assertTrue(sheet.getValue(SurfaceWireBlock.EAST) && !sheet.getValue(SurfaceWireBlock.WEST),
                    "a click on a face strips that plane: " + sheet);
            // Breaking the x = 2 stone drops the last plane, and breaking the y = 66 stone drops
            // the torch. That gives two redstone in all, one stripped and one fallen, plus one
            // redstone torch.
            run(host, "player break 2 64 0", "player break 0 66 0");
            assertTrue(state(host, 1, 64, 0).isAir(), "the last plane falls with its wall");
            assertTrue(state(host, 0, 65, 0).isAir(), "the torch falls with its block");
            assertEquals(2, dropped(host, Items.REDSTONE), "a plane stripped, a plane fallen");
            assertEquals(1, dropped(host, Items.REDSTONE_TORCH));
        } finally {
            host.stop();
        }
    }

    @Test
    void aClockSettingIsHeldInRangeAndAZeroPeriodIsOff() {
        Host host = TestServer.fresh();
        try {
            run(host, "setblock 0 63 0 minecraft:stone", "setblock 0 64 0 redstonecircuit:clock[mount=down,facing=north]");
            ServerLevel level = level(host);
            BlockPos clock = new BlockPos(0, 64, 0);
            // Each field out of range is brought back into range: 99999 to MAX_SECONDS, 99 to
            // MAX_TICKS, 99 to 15, and the zero last field to 1.
            ClockBlock.applySettings(level, clock, new ClockRule.Setting(99999, 99, 99, 0));
            assertEquals(new ClockRule.Setting(ClockRule.MAX_SECONDS, ClockRule.MAX_TICKS, 15, 1),
                    InnerRedstoneStore.get(level).clockAt(clock));
            // With Setting(0, 0, -4, 5), strength is raised to 1. A period of zero seconds and
            // zero ticks keeps the north side at 0 for all five ticks.
            ClockBlock.applySettings(level, clock, new ClockRule.Setting(0, 0, -4, 5));
            assertEquals(1, InnerRedstoneStore.get(level).clockAt(clock).strength(), "an on clock gives at least 1");
            for (int i = 0; i < 5; i++) {
                run(host, "tick 1");
                assertEquals(0, level.getSignal(clock, Direction.NORTH), "period 0 is off");
            }
            // Replacing the clock with air removes its entry, so clockAt returns null.
            run(host, "setblock 0 64 0 minecraft:air");
            assertEquals(null, InnerRedstoneStore.get(level).clockAt(clock), "the setting goes with the block");
        } finally {
            host.stop();
        }
    }

    @Test
    void aChannelEveryTorchLeftIsHandedOutAgain() {
        Host host = TestServer.fresh();
        try {
            // The first tuner binds the torch at x = 0 to channel 1. A fresh tuner on the torch at
            // x = 4 must be given channel 2, because channel 1 is in use.
            run(host, "setblock 0 63 0 minecraft:stone", "setblock 4 63 0 minecraft:stone",
                    "player hold redstonecircuit:sync_torch 2", "player use 0 63 0 up", "player use 4 63 0 up",
                    "player hold redstonecircuit:frequency_tuner", "player use 0 64 0 up");
            run(host, "player hold redstonecircuit:frequency_tuner");
            List<String> second = run(host, "player use 4 64 0 up");
            assertTrue(second.contains("[to Player] Bound to channel 2"), "channel 1 is taken: " + second);
            // A sneaking use unbinds the x = 0 torch, so no torch is left on channel 1. A third
            // torch at x = 8, bound with a fresh tuner, is given channel 1 again.
            run(host, "player use 0 64 0 up sneak", "player hold redstonecircuit:frequency_tuner");
            run(host, "setblock 8 63 0 minecraft:stone", "setblock 8 64 0 redstonecircuit:sync_torch");
            List<String> third = run(host, "player use 8 64 0 up");
            assertTrue(third.contains("[to Player] Bound to channel 1"), "channel 1 was left by all: " + third);
        } finally {
            host.stop();
        }
    }

    @Test
    void thePlacerBoxTakesOnlyBlocksAndATakenCellCostsNothing() {
        Host host = TestServer.fresh();
        try {
            // The placer faces north, a dirt block already fills its front cell, and a lever
            // stands to its east.
            run(host, "setblock 0 64 0 redstonecircuit:block_placer[facing=north]", "setblock 0 64 -1 minecraft:dirt",
                    "setblock 1 64 0 minecraft:lever[face=floor,facing=north]");
            BlockPlacerBlockEntity box = (BlockPlacerBlockEntity) level(host).getBlockEntity(new BlockPos(0, 64, 0));
            // canPlaceItem refuses an iron ingot and accepts stone in slot 0, and an empty box
            // reports -1 as its first filled slot.
            assertFalse(box.canPlaceItem(0, new ItemStack(Items.IRON_INGOT)), "an ingot is no block");
            assertTrue(box.canPlaceItem(0, new ItemStack(Items.STONE)));
            assertEquals(-1, box.firstFilledSlot());
            // With three stone in slot 4 and a rising edge, the dirt stays and slot 4 still holds
            // all three, so a blocked front costs nothing.
            run(host, "player hold minecraft:stone 3", "player use 0 64 0 up", "player put 4",
                    "player use 1 64 0 up", "tick 3");
            assertTrue(state(host, 0, 64, -1).is(Blocks.DIRT));
            assertEquals(3, box.getItem(4).getCount());
            // Breaking the placer with an empty hand drops the three stone from its box and one
            // placer item.
            run(host, "player hold empty", "player break 0 64 0");
            assertEquals(3, dropped(host, Items.STONE), "the box spills when the machine is broken");
            assertEquals(1, dropped(host, RCRegistry.BLOCK_PLACER_ITEM.get()));
        } finally {
            host.stop();
        }
    }

    @Test
    void everyBlockOfTheModDropsItsItemAndTheMineableTagsLoad() {
        Host host = TestServer.fresh();
        try {
            ServerLevel level = level(host);
            List<String> wrong = new ArrayList<>();
            // The loop walks the whole block registry and keeps only blocks under the mod's id
            // that have an item. Each must drop exactly one stack of its own item; any that do not
            // are collected with their drops, so one failure shows them all.
            for (Block block : BuiltInRegistries.BLOCK) {
                var id = BuiltInRegistries.BLOCK.getKey(block);
                Item item = block.asItem();
                if (!id.getNamespace().equals(RedstoneCircuit.MOD_ID) || item == Items.AIR) {
                    continue;
                }
                // Drops come from the default state at the origin, with no block entity and no
                // tool.
                List<ItemStack> drops = Block.getDrops(block.defaultBlockState(), level, BlockPos.ZERO, null);
                if (drops.size() != 1 || !drops.get(0).is(item)) {
                    wrong.add(id + " -> " + drops);
                }
            }
            assertEquals(List.of(), wrong);
            // The surface trigger is checked on its own: its single drop must be the trigger item.
            List<ItemStack> trigger = Block.getDrops(RCRegistry.SURFACE_TRIGGER.get().defaultBlockState(), level, BlockPos.ZERO, null);
            assertTrue(trigger.size() == 1 && trigger.get(0).is(RCRegistry.TRIGGER_ITEM.get()), trigger.toString());

            BlockState integrator = RCRegistry.LOGIC_INTEGRATOR.get().defaultBlockState();
            BlockState structure = RCRegistry.STRUCTURE.get().defaultBlockState();
            // The integrator is mineable with a pickaxe and drops for a wooden one. The structure
            // block needs a diamond tool, so a wooden pickaxe is wrong for it and a diamond
            // pickaxe is right.
            assertTrue(integrator.is(BlockTags.MINEABLE_WITH_PICKAXE));
            assertTrue(structure.is(BlockTags.NEEDS_DIAMOND_TOOL));
            assertTrue(new ItemStack(Items.WOODEN_PICKAXE).isCorrectToolForDrops(integrator));
            assertFalse(new ItemStack(Items.WOODEN_PICKAXE).isCorrectToolForDrops(structure));
            assertTrue(new ItemStack(Items.DIAMOND_PICKAXE).isCorrectToolForDrops(structure));
        } finally {
            host.stop();
        }
    }

    // ---- helpers ---------------------------------------------------------------------------

    private static List<String> run(Host host, String... lines) {
        // Each line runs in turn through the host console, and all output is gathered in order, so
        // callers can search the whole reply or print it in a failure message.
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            out.addAll(host.console().execute(line));
        }
        return out;
    }

    /** A column of stone at x, y along z from z0 to z1: the wall the surface parts hang on. */
    private static void wall(Host host, int x, int y, int z0, int z1) {
        // Both bounds are inclusive: equal bounds place one stone, and a z1 below z0 places
        // nothing.
        for (int z = z0; z <= z1; z++) {
            run(host, "setblock " + x + " " + y + " " + z + " minecraft:stone");
        }
    }

    private static ServerLevel level(Host host) {
        // All reads and block checks go to the server's overworld.
        return host.server().overworld();
    }

    private static BlockState state(Host host, int x, int y, int z) {
        return level(host).getBlockState(new BlockPos(x, y, z));
    }

    /**
     * Returns -1 when the state has no POWER property, as with air or another block. A missing
     * wire then fails a list comparison instead of throwing from getValue.
     */
    private static int power(Host host, int x, int y, int z) {
        BlockState state = state(host, x, y, z);
        Property<Integer> power = SurfaceWireBlock.POWER;
        return state.hasProperty(power) ? state.getValue(power) : -1;
    }

    private static ItemStack held(Host host) {
        return host.player().getMainHandItem();
    }

    private static int bolts(Host host) {
        // Counts lightning bolts in a box from -20 to 20 on x and z and from 0 to 200 on y, which
        // covers every position these tests use.
        return level(host).getEntitiesOfClass(LightningBolt.class, new AABB(-20, 0, -20, 20, 200, 20)).size();
    }

    private static int dropped(Host host, Item item) {
        int count = 0;
        // Sums stack sizes rather than entities over the same box, so one entity carrying two
        // items counts as 2.
        for (ItemEntity entity : level(host).getEntitiesOfClass(ItemEntity.class, new AABB(-20, 0, -20, 20, 200, 20))) {
            if (entity.getItem().is(item)) {
                count += entity.getItem().getCount();
            }
        }
        return count;
    }
}
