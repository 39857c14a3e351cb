// Stand-in for NeoForge's net.neoforged.neoforge.client.model.data.ModelData (plain replacement: only what redstonecircuit calls).
package net.neoforged.neoforge.client.model.data;

/** Extra data a block entity may hand to its model; the mod only passes the empty one. */
public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {
    }
}
