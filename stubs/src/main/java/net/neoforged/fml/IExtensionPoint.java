// Stand-in for FML's IExtensionPoint marker (e.g. the config-screen factory a mod hands to the mod list).
package net.neoforged.fml;

public interface IExtensionPoint {
}
