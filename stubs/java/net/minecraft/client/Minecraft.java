// Stand-in for Minecraft's client (1.20.1, SRG names): the player, level, open screen and GUI window.
package net.minecraft.client;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.sounds.SoundManager;

/**
 * The host sets the window's GUI size, sets {@link #f_91074_ player} and {@link #f_91073_ level}
 * when the player joins, calls {@link #tick()} 20 times a second and {@link #render} for each
 * frame, and feeds input through {@link #f_91067_ mouseHandler} and {@link #f_91068_ keyboardHandler}.
 */
public class Minecraft {

    private static final Minecraft INSTANCE = new Minecraft();
    /** What shows behind the screens: there is no world to draw. */
    private static final Color BACKDROP = new Color(0x2B3A4A);

    /** font. */
    public final Font f_91062_ = new Font();
    /** mouseHandler. */
    public final MouseHandler f_91067_ = new MouseHandler(this);
    /** keyboardHandler. */
    public final KeyboardHandler f_91068_ = new KeyboardHandler(this);
    /** level: the client's level, null outside a world. */
    public ClientLevel f_91073_;
    /** player: the local player, null outside a world. */
    public LocalPlayer f_91074_;
    /** screen: the open screen, or null in game. */
    public Screen f_91080_;

    private final SoundManager soundManager = new SoundManager();
    private final LanguageManager languageManager = new LanguageManager("en_us");
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private int guiWidth = 640;
    private int guiHeight = 360;
    private long lastTick = System.nanoTime();

    private Minecraft() {
    }

    /** getInstance. */
    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    /** setScreen: the old screen is removed, the new one (or none, for null) shown at the GUI size. */
    public void m_91152_(Screen screen) {
        Screen old = f_91080_;
        if (old != null) old.m_7861_();
        f_91080_ = screen;
        if (screen != null) screen.init(this, guiWidth, guiHeight);
    }

    /** getSoundManager. */
    public SoundManager m_91106_() {
        return soundManager;
    }

    /** getLanguageManager. */
    public LanguageManager m_91102_() {
        return languageManager;
    }

    /** renderBuffers. */
    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    /** getEntityRenderDispatcher. */
    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    /** For the host: sets the window's size in GUI units; an open screen is laid out again. */
    public void resizeGui(int width, int height) {
        guiWidth = Math.max(1, width);
        guiHeight = Math.max(1, height);
        if (f_91080_ != null) f_91080_.init(this, guiWidth, guiHeight);
    }

    /** For the host: one client tick (20 a second) for the open screen. */
    public void tick() {
        lastTick = System.nanoTime();
        if (f_91080_ != null) f_91080_.m_86600_();
    }

    /**
     * For the host: paints a frame into {@code image}: the backdrop, then the open screen with the
     * GUI area stretched over the whole image, the cursor where the mouse handler last saw it.
     */
    public void render(BufferedImage image) {
        Graphics2D g2 = image.createGraphics();
        try {
            g2.setColor(BACKDROP);
            g2.fillRect(0, 0, image.getWidth(), image.getHeight());
            Screen screen = f_91080_;
            if (screen == null) return;
            g2.scale(image.getWidth() / (double) guiWidth, image.getHeight() / (double) guiHeight);
            GuiGraphics graphics = new GuiGraphics(this, g2);
            float partialTick = Math.min(1f, (System.nanoTime() - lastTick) / 50_000_000f);
            screen.m_88315_(graphics, (int) Math.floor(f_91067_.xpos()), (int) Math.floor(f_91067_.ypos()), partialTick);
            graphics.m_280262_();
        } finally {
            renderBuffers.m_110104_().bind(null);
            g2.dispose();
        }
    }
}
