// Stand-in for Minecraft's net.minecraft.util.Mth (plain replacement: only what redstonecircuit calls).
package net.minecraft.util;

public final class Mth {
    private Mth() {}
    public static int floor(double v) { return (int) Math.floor(v); }
    public static int floor(float v) { return (int) Math.floor(v); }
    public static int ceil(float v) { return (int) Math.ceil(v); }
    public static int clamp(int v, int lo, int hi) { return Math.min(Math.max(v, lo), hi); }
    public static float clamp(float v, float lo, float hi) { return v < lo ? lo : Math.min(v, hi); }
}
