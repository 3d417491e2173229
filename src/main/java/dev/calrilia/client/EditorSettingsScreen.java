/*
 * Lays out a fixed-size preferences window in init by flowing bands from top to bottom: a heading,
 * then for each preference a switch row and a wrapped caption band, with an 8-pixel gap between
 * the two groups and a footer back button. Init reloads both values from Config into the rotate
 * and grid fields. Each switch callback updates its field and then calls persist, which writes the
 * pair together. The rectangles and caption positions measured in init are kept in fields that
 * renderChrome reads every frame, so painting relies on init having run first.
 */
package dev.calrilia.client;

import dev.calrilia.CalriLia;
import dev.calrilia.Config;
import dev.calrilia.client.ui.Layout;
import dev.calrilia.client.ui.TextWrap;
import dev.calrilia.client.ui.Theme;
import dev.calrilia.client.ui.widgets.GlassButton;
import dev.calrilia.client.ui.widgets.GlassToggle;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Editor preferences: two preview switches under one section heading. Each
 * row has a label on the left and a switch on the right, with a wrapped
 * caption across the full row below it. Flipping either switch writes both
 * settings to disk straight away.
 */
@SuppressWarnings("exports")
public final class EditorSettingsScreen extends BaseScreen {

    private static final int HEADING_HEIGHT = 12;
    /** The line step of the wrapped caption text under each switch. */
    private static final int HINT_LINE = 12;
    private static final int TOGGLE_WIDTH = 44;

    /**
     * Local copies of the two preferences; because persist always writes both, flipping one switch
     * never drops the other's current value.
     */
    private boolean rotate;
    private boolean grid;

    /* Measured in init, painted in renderChrome. */
    private Layout.Rect rotateLabel = new Layout.Rect(0, 0, 0, 0);
    private Layout.Rect gridLabel = new Layout.Rect(0, 0, 0, 0);
    private Layout.Rect headingBand = new Layout.Rect(0, 0, 0, 0);
    private List<String> rotateHint = List.of();
    private List<String> gridHint = List.of();
    private int rotateHintX;
    private int rotateHintY;
    private int gridHintX;
    private int gridHintY;

    public EditorSettingsScreen(Screen parent) {
        super(Component.m_237115_("co.title.editor_settings"), parent);
    }

    @Override
    protected void computeWindowSize() {
        setWindow(460, 286);
    }

    @Override
    protected Component subtitle() {
        return Component.m_237115_("co.editor.subtitle");
    }

    @Override
    protected void m_7856_() {
        computeWindowSize();
        rotate = Config.rotatePreviews();
        grid = Config.gridPreviews();

        Layout.Flow flow = flow();

        /* Rotation. */
        this.headingBand = flow.next(HEADING_HEIGHT);
        Layout.Rect rotateBand = flow.next(Theme.CONTROL_HEIGHT);
        Layout.Rect[] rotateCells = Layout.labelAndControl(rotateBand, 8);
        this.rotateLabel = rotateCells[0];
        // The field is assigned before persist runs, so the write carries the new switch state
        // rather than the old one.
        addSwitch(rotateCells[1], rotate, on -> { rotate = on; persist(); });
        /* One column across the form. */
        this.rotateHint = TextWrap.wrap(
                Component.m_237115_("co.editor.rotate_desc").getString(),
                s -> f_96547_.m_92895_(s), formWidth(), HINT_LINE);
        // The caption band grows with the wrapped text: three lines give 36 pixels, and an empty
        // wrap still reserves one 12-pixel line through the max.
        Layout.Rect rotateHintBand =
                flow.next(Math.max(HINT_LINE, rotateHint.size() * HINT_LINE));
        this.rotateHintX = rotateHintBand.x();
        this.rotateHintY = rotateHintBand.y();

        // The 8-pixel gap sits after the rotation caption and before the grid row, separating the
        // two preference groups.
        flow.skip(8);

        /* Grid. */
        Layout.Rect gridBand = flow.next(Theme.CONTROL_HEIGHT);
        Layout.Rect[] gridCells = Layout.labelAndControl(gridBand, 8);
        this.gridLabel = gridCells[0];
        addSwitch(gridCells[1], grid, on -> { grid = on; persist(); });
        this.gridHint = TextWrap.wrap(
                Component.m_237115_("co.editor.grid_desc").getString(),
                s -> f_96547_.m_92895_(s), formWidth(), HINT_LINE);
        Layout.Rect gridHintBand =
                flow.next(Math.max(HINT_LINE, gridHint.size() * HINT_LINE));
        this.gridHintX = gridHintBand.x();
        this.gridHintY = gridHintBand.y();

        /* Footer: a single back button in the second of two slots. */
        Layout.Rect back = footerButtons(2, 4)[1];
        m_142416_(new GlassButton(back.x(), back.y(), back.w(), back.h(),
                Component.m_237115_("co.mob.back"), this::m_7379_));
        // The base init runs only after all of this screen's widgets have been added.
        super.m_7856_();
    }

    /** A switch at the right edge of {@code cell}. */
    private void addSwitch(Layout.Rect cell, boolean initial,
                           Consumer<Boolean> onChange) {
        // Subtracting the fixed width from the cell's right edge keeps the switch flush right; a
        // cell ending at x=300 gives a switch spanning 256 to 300.
        int x = cell.right() - TOGGLE_WIDTH;
        m_142416_(new GlassToggle(x, cell.y(), TOGGLE_WIDTH, cell.h(), null,
                initial, onChange::accept).captionOutside());
    }

    /** Writes both switches to disk at once. */
    private void persist() {
        // Any failure during the write is logged as a warning only, so the screen stays open and
        // the in-memory switch values remain as set.
        try { Config.writeEditorPrefs(rotate, grid); }
        catch (Throwable t) { CalriLia.LOGGER.warn(
                "could not save the editor preferences", t); }
    }

    private int formWidth() {
        // The 60-pixel floor keeps the wrap width positive on a narrow content area; init wraps
        // and renderChrome paints with this same width, so the lines fit their panels.
        return Math.max(60, content().w());
    }

    @Override
    protected void renderChrome(GuiGraphics g, int mouseX, int mouseY,
                                float partialTick) {
        // The base chrome is painted first so the heading, labels and hints draw on top of it.
        super.renderChrome(g, mouseX, mouseY, partialTick);

        renderSection(g, headingBand.x(), headingBand.y(), headingBand.w(),
                Component.m_237115_("co.editor.section"));

        // Starting the text 4 pixels above the cell's centre line sits the label level with the
        // switch on its right.
        g.m_280614_(f_96547_, Component.m_237115_("co.editor.rotate"),
                rotateLabel.x(), rotateLabel.centerY() - 4, Theme.TEXT_SECONDARY, false);
        g.m_280614_(f_96547_, Component.m_237115_("co.editor.grid"),
                gridLabel.x(), gridLabel.centerY() - 4, Theme.TEXT_SECONDARY, false);

        // Captions paint at the positions stored in init rather than being measured again each
        // frame.
        hintPanel(g, rotateHintX, rotateHintY, formWidth(), rotateHint, 0);
        hintPanel(g, gridHintX, gridHintY, formWidth(), gridHint, 0);
    }
}
