// Stand-in for Jade's snownee.jade.impl.WailaClientRegistration: loads the @WailaPlugin classes, records the block
// providers they register and asks them, for a looked-at block, to fill a tooltip.
package snownee.jade.impl;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;
import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;
import snownee.jade.api.config.IPluginConfig;

public final class WailaClientRegistration implements IWailaClientRegistration {
    private record Registered(IBlockComponentProvider provider, Class<? extends Block> blockClass) {
    }

    private static final IPluginConfig CONFIG = new IPluginConfig() {
    };

    private static final WailaClientRegistration INSTANCE = new WailaClientRegistration();

    private final List<Registered> blockProviders = new ArrayList<>();

    /** The registration Jade's tooltips are filled from. */
    public static WailaClientRegistration instance() {
        return INSTANCE;
    }

    /**
     * What Jade does with the plugins it found: each @WailaPlugin class whose required mod (the annotation's value,
     * if any) is loaded is made and registers its client side here.
     */
    public static void loadPlugins(List<String> pluginClasses) {
        for (String className : pluginClasses) {
            try {
                Class<?> type = Class.forName(className);
                String required = type.getAnnotation(WailaPlugin.class).value();
                if (!required.isEmpty() && !ModList.get().isLoaded(required)) {
                    continue;
                }
                ((IWailaPlugin) type.getConstructor().newInstance()).registerClient(INSTANCE);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("could not load Jade plugin " + className, failure);
            }
        }
    }

    /** A registration holding what the plugins registered on their client side. */
    public static WailaClientRegistration of(IWailaPlugin... plugins) {
        WailaClientRegistration registration = new WailaClientRegistration();
        for (IWailaPlugin plugin : plugins) {
            plugin.registerClient(registration);
        }
        return registration;
    }

    @Override
    public void registerBlockComponent(IBlockComponentProvider provider, Class<? extends Block> blockClass) {
        blockProviders.add(new Registered(provider, blockClass));
    }

    /** The providers that apply to the block, in the order they were registered. */
    public List<IBlockComponentProvider> blockProviders(Block block) {
        List<IBlockComponentProvider> found = new ArrayList<>();
        for (Registered registered : blockProviders) {
            if (registered.blockClass().isInstance(block)) {
                found.add(registered.provider());
            }
        }
        return found;
    }

    /** The tooltip lines every applying provider adds for the block at pos. */
    public List<Component> tooltip(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        BlockAccessor accessor = new BlockAccessor() {
            @Override
            public Level getLevel() {
                return level;
            }

            @Override
            public BlockPos getPosition() {
                return pos;
            }

            @Override
            public BlockState getBlockState() {
                return state;
            }
        };
        List<Component> lines = new ArrayList<>();
        ITooltip tooltip = lines::add;
        for (IBlockComponentProvider provider : blockProviders(state.getBlock())) {
            provider.appendTooltip(tooltip, accessor, CONFIG);
        }
        return lines;
    }
}
