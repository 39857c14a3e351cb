/*
 * Adds Jade tooltip lines on the client for this mod's blocks. Four providers read block-state
 * properties directly: repeater delay, weather mode and power, surface diode delay or mode with
 * facing, and the faces a surface wire sits on. The inner-component provider is registered for
 * every block and takes its data from ClientHostCache. If carried lookup is enabled, it tries a
 * cell on a carried carrier before the world coordinate, then formats the slot according to its
 * InnerComponentLine kind. Its static fields hold the throttle state for the debug trace it writes
 * about carried hosts.
 */
package com.sellatra.redstonecircuit.compat.jade;

import com.sellatra.redstonecircuit.HostRules;
import com.sellatra.redstonecircuit.RCConfig;
import com.sellatra.redstonecircuit.RCRegistry;
import com.sellatra.redstonecircuit.block.SurfaceComparatorBlock;
import com.sellatra.redstonecircuit.block.SurfaceDiodeBlock;
import com.sellatra.redstonecircuit.block.SurfaceRepeaterBlock;
import com.sellatra.redstonecircuit.block.SurfaceWireBlock;
import com.sellatra.redstonecircuit.block.VariableRepeaterBlock;
import com.sellatra.redstonecircuit.block.WeatherDetectorBlock;
import com.sellatra.redstonecircuit.carrier.CarrierIndex;
import com.sellatra.redstonecircuit.client.ClientHostCache;
import com.sellatra.redstonecircuit.client.InnerComponentLine;
import com.sellatra.redstonecircuit.data.ComponentType;
import com.sellatra.redstonecircuit.data.Slot;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RepeaterBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ComparatorMode;

import org.jetbrains.annotations.Nullable;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;
import snownee.jade.api.config.IPluginConfig;

/**
 * Jade 悬浮信息提供者集合，由 {@link WailaPlugin} 入口注册。
 */
@WailaPlugin("redstonecircuit")
public class RedstoneCircuitJadePlugin implements IWailaPlugin {

    /**
     * Each provider returns its own identifier from getUid, and Jade keys that provider's entry by
     * it.
     */
    private static final ResourceLocation REPEATER_DELAY =
        ResourceLocation.fromNamespaceAndPath("redstonecircuit", "repeater_delay");
    private static final ResourceLocation WEATHER_DETECTOR =
        ResourceLocation.fromNamespaceAndPath("redstonecircuit", "weather_detector");
    /** 读取 {@link com.sellatra.redstonecircuit.client.ClientHostCache}，包括正被携带的载体里的部件。 */
    private static final ResourceLocation INNER_COMPONENT =
        ResourceLocation.fromNamespaceAndPath("redstonecircuit", "inner_component");
    private static final ResourceLocation SURFACE_DIODE =
        ResourceLocation.fromNamespaceAndPath("redstonecircuit", "surface_diode");
    private static final ResourceLocation SURFACE_WIRE =
        ResourceLocation.fromNamespaceAndPath("redstonecircuit", "surface_wire");

    /**
     * Translation keys used by state() to format one readout per component kind; the on and off
     * words reuse the switch message keys.
     */
    private static final String K_DUST = "jade.redstonecircuit.inner.dust";
    private static final String K_REPEATER = "jade.redstonecircuit.inner.repeater";
    private static final String K_COMPARATOR = "jade.redstonecircuit.inner.comparator";
    private static final String K_LIT = "jade.redstonecircuit.inner.lit";
    private static final String K_UNLIT = "jade.redstonecircuit.inner.unlit";
    private static final String K_LEVER = "jade.redstonecircuit.inner.lever";
    private static final String K_BUTTON = "jade.redstonecircuit.inner.button";
    private static final String K_PLATE = "jade.redstonecircuit.inner.pressure_plate";
    private static final String K_CONTROLLER = "jade.redstonecircuit.inner.controller";
    private static final String K_TRANSFORMER = "jade.redstonecircuit.inner.transformer";
    private static final String K_CLOCK = "jade.redstonecircuit.inner.clock";
    private static final String K_EXTENDER = "jade.redstonecircuit.inner.extender";
    private static final String K_SYNC_TORCH = "jade.redstonecircuit.inner.sync_torch";
    private static final String K_SYNC_TORCH_OFF = "jade.redstonecircuit.inner.sync_torch.off";
    private static final String K_ON = "message.redstonecircuit.switch.on";
    private static final String K_OFF = "message.redstonecircuit.switch.off";
    private static final String K_OUTPUT = "jade.redstonecircuit.inner.output";
    private static final String K_NO_OUTPUT = "jade.redstonecircuit.inner.no_output";
    private static final String K_MODE_COMPARE = "jade.redstonecircuit.inner.mode.compare";
    private static final String K_MODE_SUBTRACT = "jade.redstonecircuit.inner.mode.subtract";

    @Override
    public void registerClient(IWailaClientRegistration registration) {
        // Registration by class also covers subclasses, and each provider still checks the block
        // type itself before reading properties, except the weather provider.
        registration.registerBlockComponent(new RepeaterDelayProvider(), VariableRepeaterBlock.class);
        registration.registerBlockComponent(new WeatherModeProvider(), WeatherDetectorBlock.class);
        registration.registerBlockComponent(new SurfaceDiodeProvider(), SurfaceDiodeBlock.class);
        // 注册到所有方块上：内侧元件提示来自 ClientHostCache。
        registration.registerBlockComponent(new InnerComponentProvider(), Block.class);
        registration.registerBlockComponent(new SurfaceWireProvider(), SurfaceWireBlock.class);
    }

    /** 列出 {@link SurfaceWireBlock} 贴靠的各个面。 */
    private static final class SurfaceWireProvider implements IBlockComponentProvider {

        @Override
        public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
            BlockState state = accessor.getBlockState();
            if (!(state.getBlock() instanceof SurfaceWireBlock)) {
                return;
            }
            // Adds one line per face returned for the state. The mount key uses the opposite side,
            // so a face of north produces the key suffix south.
            for (Direction face : SurfaceWireBlock.faces(state)) {
                tooltip.add(Component.translatable("jade.redstonecircuit.surface_wire.mount",
                        Component.translatable("jade.redstonecircuit.mount." + face.getOpposite().getName()))
                    .withStyle(ChatFormatting.GRAY));
            }
        }

        @Override
        public ResourceLocation getUid() {
            return SURFACE_WIRE;
        }
    }

    /** 显示 {@link SurfaceDiodeBlock} 的延迟或模式，以及朝向。 */
    private static final class SurfaceDiodeProvider implements IBlockComponentProvider {

        @Override
        public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
            BlockState state = accessor.getBlockState();
            // Same type guard as the other providers, so the property reads below only run on a
            // surface diode state.
            if (!(state.getBlock() instanceof SurfaceDiodeBlock)) {
                return;
            }
            // The repeater test comes first. A diode that is neither a repeater nor a comparator
            // gets only the facing line.
            if (state.getBlock() instanceof SurfaceRepeaterBlock) {
                tooltip.add(Component.translatable("jade.redstonecircuit.surface_repeater.delay",
                        state.getValue(SurfaceRepeaterBlock.DELAY)).withStyle(ChatFormatting.WHITE));
            } else if (state.getBlock() instanceof SurfaceComparatorBlock) {
                // Only the SUBTRACT mode shows the subtract word; any other mode shows compare.
                boolean subtract = state.getValue(SurfaceComparatorBlock.MODE) == ComparatorMode.SUBTRACT;
                tooltip.add(Component.translatable("jade.redstonecircuit.surface_comparator.mode",
                        Component.translatable(subtract ? K_MODE_SUBTRACT : K_MODE_COMPARE))
                    .withStyle(ChatFormatting.WHITE));
            }
            // The facing line is always added last, in dark grey, after any delay or mode line.
            tooltip.add(Component.translatable("jade.redstonecircuit.surface_diode.facing",
                    state.getValue(SurfaceDiodeBlock.FACING).getName()).withStyle(ChatFormatting.DARK_GRAY));
        }

        @Override
        public ResourceLocation getUid() {
            return SURFACE_DIODE;
        }
    }

    private static final class RepeaterDelayProvider implements IBlockComponentProvider {
        @Override
        public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
            BlockState state = accessor.getBlockState();
            // Returns nothing unless the block is a RepeaterBlock, because DELAY is read from
            // RepeaterBlock's property.
            if (!(state.getBlock() instanceof RepeaterBlock)) {
                return;
            }
            tooltip.add(Component.translatable("jade.redstonecircuit.repeater",
                    state.getValue(RepeaterBlock.DELAY)).withStyle(ChatFormatting.GRAY));
        }

        @Override
        public ResourceLocation getUid() { return REPEATER_DELAY; }
    }

    private static final class WeatherModeProvider implements IBlockComponentProvider {
        @Override
        public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
            BlockState state = accessor.getBlockState();
            // No type check here, so this relies on the provider being registered only for
            // WeatherDetectorBlock, whose state carries both WEATHER and ACTIVE.
            var mode = Component.translatable(
                    "jade.redstonecircuit.weather." + state.getValue(WeatherDetectorBlock.WEATHER).key());
            // Shows a fixed 15 when ACTIVE is set and 0 otherwise. This is derived from the state
            // flag and does not read the world's signal.
            var power = Component.literal(state.getValue(WeatherDetectorBlock.ACTIVE) ? "15" : "0");
            tooltip.add(Component.translatable("jade.redstonecircuit.weather", mode, power)
                    .withStyle(ChatFormatting.GRAY));
        }

        @Override
        public ResourceLocation getUid() { return WEATHER_DETECTOR; }
    }

    /**
     * 显示方块里装着的部件的状态，数据来自本地的 {@link ClientHostCache}。
     *
     * <p>开启携带查询时先查**正被携带的载体**里的单元，查不着再按世界坐标查。
     *
     * <p>是否显示取决于配置的覆盖层模式。
     */
    private static final class InnerComponentProvider implements IBlockComponentProvider {

        /** Minimum game ticks between two carried trace lines outside verbose mode. */
        private static final int JADE_LOG_INTERVAL_TICKS = 20;

        /** The signature that was last traced. */
        @Nullable
        private static String lastCarriedLine;

        @Override
        public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
            // Checked first, so when the overlay mode hides the line no cache lookups happen at
            // all.
            if (!visibleTo(Minecraft.getInstance().player)) {
                return;
            }
            BlockPos pos = accessor.getPosition();
            ResourceKey<Level> dimension = accessor.getLevel().dimension();
            // A carried match wins and returns even when its slot is null. An empty carried cell
            // therefore shows nothing and skips the world-coordinate lookup.
            if (RCConfig.carriedJade()) {
                CarrierIndex.CarriedView host = ClientHostCache.carriedHostAtLocal(dimension, pos);
                if (host != null) {
                    // Passes the level's game time so the trace can be throttled in ticks.
                    noteCarried(dimension, host, accessor.getLevel().getGameTime());
                    if (host.slot() != null) {
                        tooltip.add(slotLine(host.slot()));
                    }
                    return;
                }
            }
            // 否则按世界坐标查本地缓存。
            Slot slot = ClientHostCache.slotAt(dimension, pos);
            // A position with no cached slot adds no line.
            if (slot != null) {
                tooltip.add(slotLine(slot));
            }
        }

        @Override
        public ResourceLocation getUid() {
            return INNER_COMPONENT;
        }

        /**
         * One grey line made of the hover name of the item for the slot's type, followed by the
         * formatted state, which may be empty.
         */
        private static Component slotLine(Slot slot) {
            return Component.translatable(
                    "jade.redstonecircuit.inner_component",
                    HostRules.itemFor(slot.type).getHoverName(),
                    state(slot)
            ).withStyle(ChatFormatting.GRAY);
        }

        /**
         * Game time of the last carried trace line; {@link #carriedEverWritten} tells
         * whether any line has been written yet.
         */
        private static long lastCarriedTick = Long.MIN_VALUE;
        /**
         * Needed because lastCarriedTick starts at Long.MIN_VALUE. At tick 100, 100 minus
         * Long.MIN_VALUE overflows to a negative number below 20, which would block the first line
         * forever. The interval check is therefore only applied after one line has been written.
         */
        private static boolean carriedEverWritten;

        /**
         * Writes a debug trace about a carried host. It does nothing unless debug logging is on,
         * and it is throttled by signature and game time using the shared static fields.
         */
        private static void noteCarried(ResourceKey<Level> dimension, CarrierIndex.CarriedView host, long now) {
            // Checked first so the trace costs nothing when off.
            if (!RCConfig.debugLog()) {
                return;
            }
            // The signature holds the carrier, the cell inside it, the dimension and
            // the readout; it is not keyed by world coordinate.
            String carried = host.carrier().shortId()
                    + "/" + host.localPos().asLong()
                    + "/" + dimension.location()
                    + "/" + stateText(host.slot());

            // Outside verbose mode, once a line has been written, the next one needs
            // both a changed signature and at least the interval in game ticks since
            // the last one.
            boolean verbose = now < 0 || RCConfig.verboseRenderLog();
            // With an interval of 20 and a last write at tick 100: the same signature at tick 130
            // is suppressed, a changed one at tick 110 is suppressed, and a changed one at tick
            // 125 is written.
            if (!verbose
                    && carriedEverWritten
                    && (carried.equals(lastCarriedLine)
                    || now - lastCarriedTick < JADE_LOG_INTERVAL_TICKS)) {
                return;
            }
            // The signature is only recorded once a line passes the throttle, so suppressed
            // lookups never reset the comparison.
            lastCarriedLine = carried;
            carriedEverWritten = true;
            // Only non-negative times are stored, so a write made with a negative time leaves the
            // throttle clock where it was.
            if (now >= 0) {
                lastCarriedTick = now;
            }
            // The logged line carries the carrier short id, the dimension and the readout text,
            // but not the block coordinate.
            RCConfig.LOGGER.info("[redstonecircuit] jade: carried host {} in {} -> {}"
                            + " (the block is a physicalised block, so the world host sync has nothing at its own"
                            + " coordinate and this line comes from the carrier payload; the coordinate itself is"
                            + " left to the /rc diagnostics, never printed here)",
                    host.carrier().shortId(), dimension.location(), stateText(host.slot()));
        }

        private static boolean visibleTo(Player player) {
            // OFF hides the line, ALWAYS shows it, and GOGGLES shows it only while RCRegistry
            // reports the player wearing goggles.
            return switch (RCConfig.overlayMode()) {
                case OFF -> false;
                case GOGGLES -> RCRegistry.isWearingGoggles(player);
                case ALWAYS -> true;
            };
        }

        /**
         * Plain-text form of the slot's readout, used by the carried trace to tell a
         * changed signature from a repeated one.
         */
        private static String stateText(@Nullable Slot slot) {
            InnerComponentLine line = InnerComponentLine.of(slot);
            // A slot with no readout line is written as a hyphen, so all such slots share one
            // signature value.
            return line == null ? "-" : line.describe();
        }

        private static MutableComponent state(Slot slot) {
            InnerComponentLine line = InnerComponentLine.of(slot);
            // With no readout line the state part is empty, while the slot line still shows the
            // item name.
            if (line == null) {
                return Component.empty();
            }
            // A switch expression over the enum must be exhaustive, so every new kind needs a case
            // here.
            return switch (line.kind()) {
                case STRENGTH -> Component.translatable(K_DUST, line.power());
                // Repeaters show an output or no-output word plus the delay. Comparators show the
                // same word plus their mode word.
                case REPEATER -> Component.translatable(K_REPEATER, output(line), line.delay());
                case COMPARATOR ->
                        Component.translatable(K_COMPARATOR, output(line), Component.translatable(line.subtrahend() ? K_MODE_SUBTRACT : K_MODE_COMPARE));
                // Torches show only lit or unlit, with no power value.
                case TORCH ->
                        Component.translatable(line.hasOutput() ? K_LIT : K_UNLIT);
                // Only LEVER uses the lever key; every other switch type is formatted with the
                // button key.
                case SWITCH ->
                        Component.translatable(line.type() == ComponentType.LEVER ? K_LEVER : K_BUTTON, switchWord(line));
                case PLATE ->
                        Component.translatable(K_PLATE, line.power());
                // These kinds show their power when they have output. Otherwise they show the
                // shared no-output key, except the sync torch, which has its own off key.
                case CONTROLLER -> line.hasOutput() ? Component.translatable(K_CONTROLLER, line.power()) : Component.translatable(K_NO_OUTPUT);
                case TRANSFORMER -> line.hasOutput() ? Component.translatable(K_TRANSFORMER, line.power()) : Component.translatable(K_NO_OUTPUT);
                case CLOCK -> line.hasOutput() ? Component.translatable(K_CLOCK, line.power()) : Component.translatable(K_NO_OUTPUT);
                case EXTENDER -> line.hasOutput() ? Component.translatable(K_EXTENDER, line.power()) : Component.translatable(K_NO_OUTPUT);
                case SYNC_TORCH -> line.hasOutput() ? Component.translatable(K_SYNC_TORCH, line.power()) : Component.translatable(K_SYNC_TORCH_OFF);
            };
        }

        private static MutableComponent output(InnerComponentLine line) {
            // The word is chosen by hasOutput alone, not by the power value.
            return Component.translatable(line.hasOutput() ? K_OUTPUT : K_NO_OUTPUT);
        }

        private static MutableComponent switchWord(InnerComponentLine line) {
            // On or off follows the line's powered flag.
            return Component.translatable(line.powered() ? K_ON : K_OFF);
        }
    }
}
