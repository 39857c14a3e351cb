// Stand-in for Sable's main class dev.ryanhcode.sable.Sable (plain replacement: only what redstonecircuit calls).
package dev.ryanhcode.sable;

public final class Sable {
    /** The companion API other mods query. */
    public static final ActiveSableCompanion HELPER = new ActiveSableCompanion();

    private Sable() {
    }
}
