// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager (plain replacement: only what redstonecircuit calls).
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** The server's data: files under data/NAMESPACE/PATH. */
public interface ResourceManager {
    Optional<Resource> getResource(ResourceLocation id);

    /** Data read from the class path, as the mod jar (its built-in data pack) ships it. */
    static ResourceManager fromClassPath() {
        return id -> {
            String path = "data/" + id.getNamespace() + "/" + id.getPath();
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            URL url = loader == null ? ClassLoader.getSystemResource(path) : loader.getResource(path);
            if (url == null) {
                return Optional.empty();
            }
            return Optional.of(new Resource(id.getNamespace(), url::openStream));
        };
    }
}
