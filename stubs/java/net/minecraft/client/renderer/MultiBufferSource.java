// Stand-in for Minecraft's MultiBufferSource (1.20.1, SRG names): where entity renders queue their shapes.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

/** The stand-in's entity renders only ever queue flat rectangles in GUI coordinates. */
public interface MultiBufferSource {

    /** Queues a filled rectangle, in GUI units, to be drawn at the next end of batch. */
    void quad(float x1, float y1, float x2, float y2, int argb);

    /** The client's batching buffer: queued rectangles are painted into the bound GUI on endBatch. */
    class BufferSource implements MultiBufferSource {

        private record Quad(float x1, float y1, float x2, float y2, int argb) {}

        private final List<Quad> pending = new ArrayList<>();
        private GuiGraphics target;

        @Override
        public void quad(float x1, float y1, float x2, float y2, int argb) {
            pending.add(new Quad(x1, y1, x2, y2, argb));
        }

        /** endBatch: paints everything queued into the bound GUI (dropped when none) and empties the queue. */
        public void m_109911_() {
            if (target != null) {
                for (Quad q : pending) {
                    target.m_280509_(Math.round(q.x1()), Math.round(q.y1()), Math.round(q.x2()), Math.round(q.y2()),
                            q.argb());
                }
            }
            pending.clear();
        }

        /** Makes {@code graphics} (or nothing, when null) the GUI that endBatch paints into. */
        public void bind(GuiGraphics graphics) {
            this.target = graphics;
        }
    }
}
