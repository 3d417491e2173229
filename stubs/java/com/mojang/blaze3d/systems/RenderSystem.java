// Stand-in for Mojang's RenderSystem (blaze3d, 1.20.1): the GL state switches the code resets after a draw.
package com.mojang.blaze3d.systems;

/**
 * The stand-in paints with java.awt, which has no depth buffer and always blends source-over, so
 * there is no GL state for these switches to change.
 */
public final class RenderSystem {

    private RenderSystem() {
    }

    public static void disableDepthTest() {
    }

    public static void enableBlend() {
    }

    public static void defaultBlendFunc() {
    }
}
