/*
 * Moves value toward target as a mass-spring-damper, integrated with semi-implicit Euler in
 * substeps of at most 1/240 s. A delayed target is parked in pendingTarget and delayLeft; update
 * spends the delay first and then integrates the remaining time. animate measures elapsed time
 * itself, capped at MAX_DT, while callers of update supply their own dt.
 */
package yun.shan.musicplayer.music;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * 阻尼弹簧（质量-弹簧-阻尼器）动画。两种用法：
 * {@link #animate(double)} 自己用 System.nanoTime 计时；或由调用方 {@link #update(double)} 步进、{@link #getValue()} 取值。
 */
@Environment(EnvType.CLIENT)
public class SpringAnim {
    /**
     * Caps one animate step so a long pause between calls advances at most 0.05 s instead of
     * jumping.
     */
    private static final double MAX_DT = 0.05;
    private static final double SUB_STEP = 1.0 / 240.0;

    private double mass, damping, stiffness;
    private double value, velocity, target;
    private double pendingTarget, delayLeft;
    private long lastNs;

    public SpringAnim(double mass, double damping, double stiffness) {
        setParams(mass, damping, stiffness);
    }

    /** 质量为 1；注意参数顺序与三参构造不同。 */
    public SpringAnim(double stiffness, double damping) {
        // Reorders the arguments, so (stiffness, damping) becomes mass 1, damping, stiffness.
        this(1.0, damping, stiffness);
    }

    public void setParams(double mass, double damping, double stiffness) {
        this.mass = mass;
        this.damping = damping;
        this.stiffness = stiffness;
    }

    /** 直接跳到该值并停住。 */
    public void setValue(double v) {
        value = v;
        target = v;
        velocity = 0;
        // Also drops any pending delayed target, which would otherwise take over later.
        delayLeft = 0;
    }

    public void setTargetPosition(double target) {
        this.target = target;
        // Cancels a pending delayed target; pendingTarget is then ignored.
        delayLeft = 0;
    }

    /** 过 delaySeconds 秒后才开始奔向 target（逐行错开）。 */
    public void setTargetPosition(double target, double delaySeconds) {
        // Zero or negative delay applies at once; otherwise the current target stays in force
        // until the delay runs out.
        if (delaySeconds <= 0) { setTargetPosition(target); return; }
        pendingTarget = target;
        delayLeft = delaySeconds;
    }

    /** 最近一次设定的目标（含尚在延迟中的）。 */
    public double getTargetPosition() {
        return delayLeft > 0 ? pendingTarget : target;
    }

    public double getValue() {
        return value;
    }

    /** 自计时地朝 target 走一步，返回当前值。 */
    public double animate(double target) {
        setTargetPosition(target);
        return animate();
    }

    /** 自计时地朝当前目标走一步，返回当前值。 */
    public double animate() {
        long now = System.nanoTime();
        // The first call only starts the clock, with dt 0.
        double dt = lastNs == 0 ? 0 : (now - lastNs) / 1e9;
        lastNs = now;
        update(Math.min(dt, MAX_DT));
        return value;
    }

    /** 手动步进 dt 秒。 */
    public void update(double dt) {
        if (dt <= 0) return;
        if (delayLeft > 0) {
            // If the delay ends inside this step, the leftover time is integrated, e.g. delayLeft
            // 0.02 and dt 0.05 switch the target and simulate 0.03 s.
            delayLeft -= dt;
            if (delayLeft > 0) dt = 0;
            else { target = pendingTarget; dt = -delayLeft; delayLeft = 0; }
        }
        while (dt > 0) {
            // e.g. dt 0.05 runs about 12 substeps of 1/240 s.
            double h = Math.min(dt, SUB_STEP);
            // Spring force toward target minus damping, divided by mass; velocity is updated
            // before position.
            double accel = (-stiffness * (value - target) - damping * velocity) / mass;
            velocity += accel * h;
            value += velocity * h;
            dt -= h;
        }
        // Snaps to the target once close and slow, so the value settles exactly and stops moving.
        if (Math.abs(value - target) < 1e-4 && Math.abs(velocity) < 1e-3) {
            value = target;
            velocity = 0;
        }
    }
}
