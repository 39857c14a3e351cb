// Stand-in for Minecraft's net.minecraft.client.resources.model.ModelManager (plain replacement: only what redstonecircuit calls).
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderType;

/**
 * The baked models. No model files are read here: every named model bakes to a plain unit cube in the cutout layer,
 * made once and kept.
 */
public class ModelManager {
    private final Map<ModelResourceLocation, BakedModel> namedModels = new HashMap<>();

    public BakedModel getModel(ModelResourceLocation name) {
        return namedModels.computeIfAbsent(name, key -> SimpleBakedModel.cube(RenderType.cutout()));
    }
}
