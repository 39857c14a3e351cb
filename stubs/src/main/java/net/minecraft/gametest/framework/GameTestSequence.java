// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTestSequence (plain replacement: only what redstonecircuit calls).
package net.minecraft.gametest.framework;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Steps run in order by the helper's tick. Each delay counts from the tick the previous step finished; a step whose
 * assertion fails is retried on the next tick (until the test times out).
 */
public class GameTestSequence {
    private record Step(int delay, Runnable action, boolean succeed) {
    }

    private final GameTestHelper helper;
    private final Deque<Step> steps = new ArrayDeque<>();
    private long lastTick;

    GameTestSequence(GameTestHelper helper) {
        this.helper = helper;
        this.lastTick = helper.getTick();
    }

    public GameTestSequence thenIdle(int ticks) {
        steps.add(new Step(ticks, () -> { }, false));
        return this;
    }

    public GameTestSequence thenExecute(Runnable action) {
        return thenExecuteAfter(0, action);
    }

    public GameTestSequence thenExecuteAfter(int ticks, Runnable action) {
        steps.add(new Step(ticks, action, false));
        return this;
    }

    public GameTestSequence thenWaitUntil(Runnable condition) {
        return thenExecute(condition);
    }

    public void thenSucceed() {
        steps.add(new Step(0, () -> { }, true));
    }

    void tick(long tick) {
        while (!steps.isEmpty() && !helper.isDone()) {
            Step step = steps.peek();
            if (tick < lastTick + step.delay) {
                return;
            }
            try {
                step.action.run();
            } catch (GameTestAssertException notYet) {
                helper.noteWaiting(notYet);
                return;
            }
            steps.poll();
            lastTick = tick;
            if (step.succeed) {
                helper.succeed();
            }
        }
    }
}
