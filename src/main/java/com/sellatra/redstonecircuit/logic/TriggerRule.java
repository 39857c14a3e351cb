/*
 * Pure toggle logic for a custom trigger, with no world access, so the rising-edge rule can be
 * tested on its own.
 */
package com.sellatra.redstonecircuit.logic;

/**
 * 自定义触发器的逻辑内核——纯计算。
 *
 * <p>动作：收到<b>激活上升沿</b>即切换开/关；开时输出15，关时输出0。输入只识别“强度>0”为激活、“=0”为不激活，强度大小不参与。
 */
public final class TriggerRule {

    private TriggerRule() {
    }

    public static final int ON = 15, OFF = 0;

    /** 一步：给定上次参考输入、当前输入与上次动作态，产出参考输入的新记录与新动作态。 */
    public record Step(boolean powered, boolean input) {
    }

    /**
     * 激活上升沿（不激活→激活）即翻转动作态；其余情况动作态不变。新记录的参考输入就是当前输入。
     */
    public static Step step(boolean lastInput, boolean input, boolean powered) {
        // Only a false-to-true change of input flips the state. For example, lastInput false,
        // input true and powered false give Step(true, true), so output is 15. Note that Step
        // stores powered first, but step takes it last.
        boolean rising = input && !lastInput;
        return new Step(rising ? !powered : powered, input);
    }

    /** 强度>0 即激活，否则不激活。 */
    public static boolean live(int neighborSignal) {
        return neighborSignal > 0;
    }

    public static int output(boolean powered) {
        return powered ? ON : OFF;
    }
}
