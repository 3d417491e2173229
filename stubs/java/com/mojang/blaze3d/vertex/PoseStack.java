// Stand-in for Mojang's PoseStack (blaze3d, 1.20.1): a stack of translate/scale transforms.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Only translation and scaling are ever applied, and the GUI is flat, so each pose is kept as a
 * per-axis scale and offset in x and y: a point p maps to {@code offset + scale * p}.
 */
public class PoseStack {

    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new Pose());
    }

    /** pushPose: saves a copy of the current pose. */
    public void m_85836_() {
        Pose p = last();
        Pose copy = new Pose();
        copy.sx = p.sx;
        copy.sy = p.sy;
        copy.tx = p.tx;
        copy.ty = p.ty;
        stack.push(copy);
    }

    /** popPose: restores the pose saved by the matching push. */
    public void m_85849_() {
        stack.pop();
    }

    /** translate, in the current (scaled) frame; depth is ignored. */
    public void m_252880_(float x, float y, float z) {
        Pose p = last();
        p.tx += p.sx * x;
        p.ty += p.sy * y;
    }

    /** scale, in the current frame; depth is ignored. */
    public void m_85841_(float x, float y, float z) {
        Pose p = last();
        p.sx *= x;
        p.sy *= y;
    }

    /** The current pose. */
    public Pose last() {
        return stack.peek();
    }

    /** One transform: {@code offset + scale * p} per axis. */
    public static final class Pose {
        private float sx = 1, sy = 1;
        private float tx, ty;

        public float x(float x) {
            return tx + sx * x;
        }

        public float y(float y) {
            return ty + sy * y;
        }

        public float scaleX() {
            return sx;
        }

        public float scaleY() {
            return sy;
        }

        public float offsetX() {
            return tx;
        }

        public float offsetY() {
            return ty;
        }
    }
}
