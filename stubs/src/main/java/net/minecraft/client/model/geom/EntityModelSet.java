// Stand-in for Minecraft's net.minecraft.client.model.geom.EntityModelSet (plain replacement: no entity models are baked).
package net.minecraft.client.model.geom;

public class EntityModelSet {
}
