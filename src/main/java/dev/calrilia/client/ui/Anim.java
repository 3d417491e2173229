/*
 * Time-driven animation helpers for the UI: Transition moves a float from its current value toward
 * a target, Flash fades from full strength to zero after a trigger, and Entrance gives slide and
 * scale amounts for a panel as it appears. None of them reads a clock. Each takes the current time
 * in milliseconds from the caller, and at() is the only call that advances Transition state. The
 * static curves clamp their input to 0..1 before shaping it.
 */
package dev.calrilia.client.ui;

public final class Anim {

    private Anim() {}

    /**
     * Keeps the start point, target, start time and duration of one run. value changes only inside
     * at(), snap() and to(), so value() returns whatever the last of these left there.
     */
    public static final class Transition {
        private float value;
        private float from;
        private float target;
        private long startMs;
        private int durationMs;
        private boolean animating;
        private boolean overshoot;

        public Transition(float initial) {
            this.value = initial;
            this.from = initial;
            this.target = initial;
        }

        public Transition overshoot(boolean enabled) {
            this.overshoot = enabled;
            return this;
        }

        public float value()     { return value; }
        public float target()    { return target; }
        public boolean animating() { return animating; }

        public void snap(float v) {
            this.value = v;
            this.from = v;
            this.target = v;
            this.animating = false;
        }

        /**
         * Retargeting mid-run restarts from the current value rather than the old start, so the
         * motion has no jump. Asking again for the same target while running is ignored, so
         * calling this every frame does not keep resetting the timer. A duration of zero or less
         * jumps straight to the target.
         */
        public void to(float newTarget, int durationMs, long nowMs) {
            if (animating && newTarget == target) return;
            if (!animating && newTarget == value) { target = newTarget; return; }

            this.from = value;
            this.target = newTarget;
            this.startMs = nowMs;
            this.durationMs = durationMs;
            this.animating = durationMs > 0;
            if (!animating) { this.value = newTarget; this.from = newTarget; }
        }

        public void to(boolean on, int durationMs, long nowMs) {
            to(on ? 1.0f : 0.0f, durationMs, nowMs);
        }

        /**
         * When idle, value is pinned to target. With overshoot on, the eased progress is replaced
         * by backOut of the linear fraction, which can pass 1 before settling. The end test uses
         * the linear fraction, so the last frame lands exactly on target and clears animating.
         */
        public float at(long nowMs) {
            if (!animating) { value = target; return value; }

            float t = Theme.progress(nowMs - startMs, durationMs);
            if (overshoot) t = backOut(rawProgress(nowMs));

            value = from + (target - from) * t;

            if (rawProgress(nowMs) >= 1.0f) {
                value = target;
                from = target;
                animating = false;
            }
            return value;
        }

        /**
         * Linear elapsed fraction, clamped to 0..1; 150 ms into a 300 ms run gives 0.5.
         */
        private float rawProgress(long nowMs) {
            if (durationMs <= 0) return 1.0f;
            return Math.min(1.0f, Math.max(0.0f, (float) (nowMs - startMs) / durationMs));
        }
    }

    public static final class Flash {
        /**
         * Long.MIN_VALUE marks a flash that was never triggered or was cleared, so at() returns 0
         * until trigger() runs.
         */
        private long startMs = Long.MIN_VALUE;
        private int  durationMs;

        public void trigger(long nowMs, int durationMs) {
            this.startMs = nowMs;
            this.durationMs = durationMs;
        }

        public void clear() { startMs = Long.MIN_VALUE; }

        /**
         * Returns 1 minus the eased progress inside the window. It returns 0 before the start, at
         * or after the end, when never triggered, or when the duration is not positive.
         */
        public float at(long nowMs) {
            if (startMs == Long.MIN_VALUE || durationMs <= 0) { return 0.0f; }
            long elapsed = nowMs - startMs;
            if (elapsed < 0 || elapsed >= durationMs) return 0.0f;
            return 1.0f - Theme.progress(elapsed, durationMs);
        }

        public boolean active(long nowMs) { return at(nowMs) > 0.0f; }
    }

    public static final class Entrance {
        private final long startMs;
        private final int  durationMs;

        public Entrance(long nowMs) { this(nowMs, Theme.DURATION_PANEL_MS); }

        public Entrance(long nowMs, int durationMs) {
            this.startMs = nowMs;
            this.durationMs = durationMs;
        }

        public float progress(long nowMs) {
            return Theme.progress(nowMs - startMs, durationMs);
        }

        /**
         * The panel starts 6 px lower and rises to 0; at progress 0.5 the offset is round(3.0) =
         * 3.
         */
        public int offsetY(long nowMs) {
            return Math.round((1.0f - progress(nowMs)) * 6.0f);
        }

        /**
         * Scale grows from 0.985 at the start to 1.0 once settled.
         */
        public float scale(long nowMs) {
            return 0.985f + 0.015f * progress(nowMs);
        }

        public boolean settled(long nowMs) { return progress(nowMs) >= 1.0f; }
    }

    /**
     * Reuses Theme.progress by mapping t onto a 1000 ms span, so t = 0.25 becomes 250 of 1000.
     */
    public static float easeOut(float t) { return Theme.progress((long) (Math.min(1.0f, Math.max(0.0f, t)) * 1000f), 1000); }

    /**
     * Gives 0 at x = 0 and 1 at x = 1, where both the cubic and the squared terms vanish, and
     * rises above 1 in between.
     */
    public static float backOut(float t) {
        float x = Math.min(1.0f, Math.max(0.0f, t));
        float c1 = 1.70158f;
        float c3 = c1 + 1.0f;
        return 1.0f + c3 * (x - 1.0f) * (x - 1.0f) * (x - 1.0f) + c1 * (x - 1.0f) * (x - 1.0f);
    }

    /**
     * Triangle wave that peaks at 1 when t = 0.5 and returns to 0 at t = 1; t = 0.25 gives 0.5.
     */
    public static float pulse(float t) {
        float clamped = Math.min(1.0f, Math.max(0.0f, t));
        return clamped < 0.5f ? clamped * 2.0f : (1.0f - clamped) * 2.0f;
    }

    /**
     * Start delay for one item, capped at maxTotalMs. Index 5 at 40 ms per item with a 150 ms cap
     * gives min(200, 150) = 150. A negative cap becomes 0.
     */
    public static int stagger(int index, int perItemMs, int maxTotalMs) {
        if (index <= 0 || perItemMs <= 0) return 0;
        return Math.min(index * perItemMs, Math.max(0, maxTotalMs));
    }
}
