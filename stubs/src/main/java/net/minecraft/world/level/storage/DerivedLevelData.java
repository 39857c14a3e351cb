// Stand-in for Minecraft's net.minecraft.world.level.storage.DerivedLevelData (plain replacement: only what redstonecircuit calls).
package net.minecraft.world.level.storage;

/** What a non-overworld dimension sees: the overworld's time and weather, read-only as in Minecraft. */
public class DerivedLevelData implements ServerLevelData {
    private final ServerLevelData wrapped;

    public DerivedLevelData(ServerLevelData wrapped) {
        this.wrapped = wrapped;
    }

    @Override public long getGameTime() { return wrapped.getGameTime(); }
    @Override public void setGameTime(long time) { }
    @Override public long getDayTime() { return wrapped.getDayTime(); }
    @Override public void setDayTime(long time) { }
    @Override public boolean isRaining() { return wrapped.isRaining(); }
    @Override public void setRaining(boolean value) { }
    @Override public boolean isThundering() { return wrapped.isThundering(); }
    @Override public void setThundering(boolean value) { }
    @Override public int getClearWeatherTime() { return wrapped.getClearWeatherTime(); }
    @Override public void setClearWeatherTime(int time) { }
    @Override public int getRainTime() { return wrapped.getRainTime(); }
    @Override public void setRainTime(int time) { }
    @Override public int getThunderTime() { return wrapped.getThunderTime(); }
    @Override public void setThunderTime(int time) { }
}
