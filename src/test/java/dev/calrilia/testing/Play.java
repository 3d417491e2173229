package dev.calrilia.testing;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import dev.calrilia.client.ui.widgets.GlassButton;
import dev.calrilia.client.ui.widgets.GlassScrollPane;
import dev.calrilia.network.CfgNet;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.ToIntBiFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

import standin.Chat;
import standin.Host;

/**
 * The player's hands in a test: starts the game, and clicks, types and presses keys on the open
 * screen as the window would. Everything runs on the game thread.
 */
public final class Play {

    private static Host host;

    private Play() {
    }

    /** Starts the game headless, as an operator, in a world under the given game folder. */
    public static Host start(Path gameDir) {
        return start(gameDir, Host.Options.headlessDefaults());
    }

    public static Host start(Path gameDir, Host.Options options) {
        host = Host.start(gameDir, options);
        return host;
    }

    /** The open screen, or null. */
    public static Screen screen() {
        return host.call(() -> Minecraft.m_91087_().f_91080_);
    }

    /** The widgets the open screen added, in the order it added them. */
    public static List<AbstractWidget> widgets() {
        return host.call(() -> {
            Field children = Screen.class.getDeclaredField("children");
            children.setAccessible(true);
            @SuppressWarnings("unchecked")
            List<AbstractWidget> list = (List<AbstractWidget>) children.get(Minecraft.m_91087_().f_91080_);
            return new ArrayList<>(list);
        });
    }

    /** The first widget of the open screen of this type that matches. */
    public static <T extends AbstractWidget> T widget(Class<T> type, Predicate<? super T> match) {
        for (AbstractWidget w : widgets()) {
            if (type.isInstance(w) && match.test(type.cast(w))) {
                return type.cast(w);
            }
        }
        throw new AssertionError("no such " + type.getSimpleName() + " on " + screen());
    }

    /** A left click at the centre of the widget, through the mouse. */
    public static void click(AbstractWidget w) {
        click(w.m_252754_() + w.m_5711_() / 2.0, w.m_252907_() + w.m_93694_() / 2.0);
    }

    /** A left click at a point in GUI units, through the mouse. */
    public static void click(double x, double y) {
        host.call(() -> {
            Minecraft mc = Minecraft.m_91087_();
            mc.f_91067_.onMove(x, y);
            mc.f_91067_.onPress(GLFW.GLFW_MOUSE_BUTTON_LEFT, true);
            mc.f_91067_.onPress(GLFW.GLFW_MOUSE_BUTTON_LEFT, false);
            return null;
        });
    }

    /** Types text into whatever has the focus. */
    public static void type(String text) {
        host.call(() -> {
            text.codePoints().forEach(c -> Minecraft.m_91087_().f_91068_.charTyped(c, 0));
            return null;
        });
    }

    /**
     * Sends a packet from the client to the server, as the editor screens do
     * ({@code CfgNet.send}); returns the chat lines the player got meanwhile.
     */
    public static List<String> send(Object packet) {
        return host.call(() -> {
            int before = Chat.lines().size();
            CfgNet.CH.sendToServer(packet);
            List<String> lines = Chat.lines();
            return new ArrayList<>(lines.subList(before, lines.size()));
        });
    }

    /** Presses and releases a key, as the window does. */
    public static void press(int glfwKey) {
        host.press(glfwKey);
    }

    /** Back in the game, K opens the editor and a click on its button opens one of its pages. */
    public static void open(String page) {
        host.call(() -> {
            Minecraft.m_91087_().m_91152_(null);
            return null;
        });
        press(GLFW.GLFW_KEY_K);
        click(widget(GlassButton.class, page));
    }

    /** Clicks the button with this caption and returns the chat lines the player got meanwhile. */
    public static List<String> clickAndRead(String button) {
        int before = Chat.lines().size();
        click(widget(GlassButton.class, button));
        List<String> lines = Chat.lines();
        return new ArrayList<>(lines.subList(before, lines.size()));
    }

    /** Clicks segment {@code index} of a segmented control of {@code count} segments. */
    public static void segment(AbstractWidget control, int index, int count) {
        click(control.m_252754_() + control.m_5711_() * (index + 0.5) / count,
                control.m_252907_() + control.m_93694_() / 2.0);
    }

    /** Clicks a slider's value readout, clears it, types a number and presses Enter. */
    public static void typeInto(AbstractWidget slider, String number) {
        click(slider.m_252754_() + slider.m_5711_() - 6, slider.m_252907_() + slider.m_93694_() / 2.0);
        press(GLFW.GLFW_KEY_DELETE);
        type(number);
        press(GLFW.GLFW_KEY_ENTER);
    }

    /**
     * Summons an entity ({@code /summon <id>}) and returns Champions' answers about it, without
     * their "Champions: " prefix and mixin note, e.g. "minecraft:cow may not become a champion".
     */
    public static List<String> summon(String entityId) {
        return host.command("/summon " + entityId).stream().filter(l -> l.startsWith("Champions: "))
                .map(l -> l.substring("Champions: ".length()).replaceFirst(" \\[(mixed in: .*|no mixins)]$", ""))
                .toList();
    }

    /** The widgets inside the open screen's scroll panes, in the order the panes hold them. */
    public static List<AbstractWidget> paneWidgets() {
        return host.call(() -> {
            Field children = GlassScrollPane.class.getDeclaredField("children");
            children.setAccessible(true);
            List<AbstractWidget> out = new ArrayList<>();
            for (AbstractWidget pane : widgets()) {
                if (pane instanceof GlassScrollPane) {
                    for (Object child : (List<?>) children.get(pane)) {
                        Method widget = child.getClass().getDeclaredMethod("widget");
                        widget.setAccessible(true);
                        out.add((AbstractWidget) widget.invoke(child));
                    }
                }
            }
            return out;
        });
    }

    /** The caption a widget shows (its message), as the player reads it. */
    public static String caption(AbstractWidget w) {
        return host.call(() -> {
            Field message = AbstractWidget.class.getDeclaredField("message");
            message.setAccessible(true);
            Object text = message.get(w);
            return text == null ? "" : ((Component) text).getString();
        });
    }

    /** The first widget of this type, on the open screen or in one of its scroll panes, whose caption reads this. */
    public static <T extends AbstractWidget> T widget(Class<T> type, String caption) {
        List<AbstractWidget> all = widgets();
        all.addAll(paneWidgets());
        for (AbstractWidget w : all) {
            if (type.isInstance(w) && caption(w).equals(caption)) {
                return type.cast(w);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " '" + caption + "' on " + screen());
    }

    /** Clicks the row or tile {@code index} of a list or grid, found through its own indexAt. */
    public static void clickIndex(AbstractWidget w, ToIntBiFunction<Double, Double> indexAt, int index) {
        for (int y = w.m_252907_(); y < w.m_252907_() + w.m_93694_(); y++) {
            for (int x = w.m_252754_(); x < w.m_252754_() + w.m_5711_(); x++) {
                if (indexAt.applyAsInt(x + 0.5, y + 0.5) == index) {
                    // Six pixels in, clear of the entrance slide's shift.
                    click(x + 6.5, y + 6.5);
                    return;
                }
            }
        }
        throw new AssertionError("no index " + index + " on " + w);
    }

    /** Waits for a number of game ticks (50 ms each), for debounces and the entrance slide. */
    public static void ticks(int count) {
        try {
            Thread.sleep(50L * count);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Turns the mouse wheel over a widget (a scroll pane) and lets the scroll settle through a few
     * frames, as the window draws them: a pane moves its children only when it is drawn.
     */
    public static void scroll(AbstractWidget w, double notches) {
        host.call(() -> {
            Minecraft mc = Minecraft.m_91087_();
            mc.f_91067_.onMove(w.m_252754_() + w.m_5711_() / 2.0, w.m_252907_() + w.m_93694_() / 2.0);
            mc.f_91067_.onScroll(notches);
            return null;
        });
        for (int i = 0; i < 4; i++) {
            ticks(1);
            frame();
        }
    }

    /** Draws one frame of the open screen, as the window does each tick. */
    public static BufferedImage frame() {
        return host.call(() -> {
            Minecraft mc = Minecraft.m_91087_();
            BufferedImage img = new BufferedImage(mc.guiWidth() * 2, mc.guiHeight() * 2, BufferedImage.TYPE_INT_RGB);
            mc.render(img);
            return img;
        });
    }

    /** The lines of text the open screen draws in one frame, in drawing order, as the player reads them. */
    public static List<String> texts() {
        return host.call(() -> {
            Minecraft mc = Minecraft.m_91087_();
            List<String> out = new ArrayList<>();
            Graphics2D g2 = new BufferedImage(mc.guiWidth(), mc.guiHeight(), BufferedImage.TYPE_INT_RGB).createGraphics();
            GuiGraphics g = new GuiGraphics(mc, g2) {
                @Override
                public int m_280056_(Font font, String text, int x, int y, int colour, boolean shadow) {
                    out.add(text);
                    return super.m_280056_(font, text, x, y, colour, shadow);
                }

                @Override
                public int m_280614_(Font font, Component text, int x, int y, int colour, boolean shadow) {
                    out.add(text.getString());
                    return super.m_280614_(font, text, x, y, colour, shadow);
                }

                @Override
                public void m_280653_(Font font, Component text, int centerX, int y, int colour) {
                    out.add(text.getString());
                    super.m_280653_(font, text, centerX, y, colour);
                }
            };
            try {
                mc.f_91080_.m_88315_(g, (int) mc.f_91067_.xpos(), (int) mc.f_91067_.ypos(), 0f);
            } finally {
                mc.m_91269_().m_110104_().bind(null);
                g2.dispose();
            }
            return out;
        });
    }

    /** The tables of an array of tables ({@code [[key]]}) in a TOML file, as plain values; empty when there are none. */
    public static List<Map<String, Object>> tables(Path file, String key) {
        try (CommentedFileConfig config = CommentedFileConfig.of(file)) {
            config.load();
            List<UnmodifiableConfig> list = config.get(key);
            return list == null ? List.of() : list.stream().map(t -> Map.copyOf(t.valueMap())).toList();
        }
    }
}
