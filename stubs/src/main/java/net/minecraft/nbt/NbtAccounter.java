// Stand-in for Minecraft's net.minecraft.nbt.NbtAccounter (plain replacement: only what redstonecircuit calls).
package net.minecraft.nbt;

/** Counts the bytes and the nesting depth read, refusing input beyond the quota. */
public class NbtAccounter {
    private static final int MAX_DEPTH = 512;
    private final long quota;
    private long usage;
    private int depth;

    public NbtAccounter(long quota) { this.quota = quota; }

    public static NbtAccounter create(long quota) { return new NbtAccounter(quota); }

    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE); }

    public void accountBytes(long bytes) {
        usage += bytes;
        if (usage > quota) {
            throw new IllegalStateException("Tried to read NBT tag that was too big; tried to allocate: " + usage
                    + " bytes where max allowed: " + quota);
        }
    }

    public void pushDepth() {
        if (++depth > MAX_DEPTH) throw new IllegalStateException("Tried to read NBT tag with too high complexity, depth > " + MAX_DEPTH);
    }

    public void popDepth() { depth--; }
}
