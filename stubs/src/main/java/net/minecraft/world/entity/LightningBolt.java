// Stand-in for Minecraft's net.minecraft.world.entity.LightningBolt (plain replacement: only what redstonecircuit calls).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A bolt that lasts a few ticks and then goes away; it burns and hurts nothing here. */
public class LightningBolt extends Entity {
    private int life = 2;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        if (--life < 0) {
            discard();
        }
    }
}
