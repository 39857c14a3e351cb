// Stand-in for Jade's snownee.jade.api.IWailaClientRegistration (plain replacement: only what redstonecircuit calls).
package snownee.jade.api;

import net.minecraft.world.level.block.Block;

public interface IWailaClientRegistration {
    /** The provider adds lines for every block that is an instance of the class. */
    void registerBlockComponent(IBlockComponentProvider provider, Class<? extends Block> blockClass);
}
