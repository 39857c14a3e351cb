// Stand-in for Minecraft's net.minecraft.world.level.storage.PrimaryLevelData (plain replacement: only what redstonecircuit calls).
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;

/** The overworld's own time and weather, saved in level.dat. */
public class PrimaryLevelData implements ServerLevelData {
    private long gameTime;
    private long dayTime;
    private int clearWeatherTime;
    private int rainTime;
    private int thunderTime;
    private boolean raining;
    private boolean thundering;

    /**
     * Only the time and weather keys are written and read here. The game's level.dat also holds
     * spawn, game rules, world settings and more.
     */
    public CompoundTag createTag() {
        CompoundTag tag = new CompoundTag();
        tag.putLong("Time", gameTime);
        tag.putLong("DayTime", dayTime);
        tag.putInt("clearWeatherTime", clearWeatherTime);
        tag.putInt("rainTime", rainTime);
        tag.putInt("thunderTime", thunderTime);
        tag.putBoolean("raining", raining);
        tag.putBoolean("thundering", thundering);
        return tag;
    }

    public void load(CompoundTag tag) {
        gameTime = tag.getLong("Time");
        dayTime = tag.getLong("DayTime");
        clearWeatherTime = tag.getInt("clearWeatherTime");
        rainTime = tag.getInt("rainTime");
        thunderTime = tag.getInt("thunderTime");
        raining = tag.getBoolean("raining");
        thundering = tag.getBoolean("thundering");
    }

    @Override public long getGameTime() { return gameTime; }
    @Override public void setGameTime(long time) { gameTime = time; }
    @Override public long getDayTime() { return dayTime; }
    @Override public void setDayTime(long time) { dayTime = time; }
    @Override public boolean isRaining() { return raining; }
    @Override public void setRaining(boolean value) { raining = value; }
    @Override public boolean isThundering() { return thundering; }
    @Override public void setThundering(boolean value) { thundering = value; }
    @Override public int getClearWeatherTime() { return clearWeatherTime; }
    @Override public void setClearWeatherTime(int time) { clearWeatherTime = time; }
    @Override public int getRainTime() { return rainTime; }
    @Override public void setRainTime(int time) { rainTime = time; }
    @Override public int getThunderTime() { return thunderTime; }
    @Override public void setThunderTime(int time) { thunderTime = time; }
}
