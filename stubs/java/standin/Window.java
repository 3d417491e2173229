// Stand-in for Minecraft's game window (GLFW): a java.awt frame showing the client's screen and feeding it keys and the mouse.
package standin;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.glfw.GLFW;

/**
 * The window shows the GUI at twice its size. AWT events are turned into GLFW codes and queued
 * onto the game thread, which also paints each frame.
 */
final class Window {

    private static final Logger LOGGER = LogManager.getLogger("host");
    /**
     * The GUI scale is fixed at 2 here, while Minecraft takes it from the GUI scale option and, on
     * auto, from the window size.
     */
    private static final int SCALE = 2;
    /** AWT key codes that differ from GLFW's; letters, digits, space and most punctuation agree. */
    private static final Map<Integer, Integer> KEYS = Map.ofEntries(
            Map.entry(KeyEvent.VK_ESCAPE, GLFW.GLFW_KEY_ESCAPE), Map.entry(KeyEvent.VK_ENTER, GLFW.GLFW_KEY_ENTER),
            Map.entry(KeyEvent.VK_TAB, GLFW.GLFW_KEY_TAB), Map.entry(KeyEvent.VK_BACK_SPACE, GLFW.GLFW_KEY_BACKSPACE),
            Map.entry(KeyEvent.VK_INSERT, GLFW.GLFW_KEY_INSERT), Map.entry(KeyEvent.VK_DELETE, GLFW.GLFW_KEY_DELETE),
            Map.entry(KeyEvent.VK_RIGHT, GLFW.GLFW_KEY_RIGHT), Map.entry(KeyEvent.VK_LEFT, GLFW.GLFW_KEY_LEFT),
            Map.entry(KeyEvent.VK_DOWN, GLFW.GLFW_KEY_DOWN), Map.entry(KeyEvent.VK_UP, GLFW.GLFW_KEY_UP),
            Map.entry(KeyEvent.VK_PAGE_UP, GLFW.GLFW_KEY_PAGE_UP), Map.entry(KeyEvent.VK_PAGE_DOWN, GLFW.GLFW_KEY_PAGE_DOWN),
            Map.entry(KeyEvent.VK_HOME, GLFW.GLFW_KEY_HOME), Map.entry(KeyEvent.VK_END, GLFW.GLFW_KEY_END),
            Map.entry(KeyEvent.VK_SHIFT, GLFW.GLFW_KEY_LEFT_SHIFT), Map.entry(KeyEvent.VK_CONTROL, GLFW.GLFW_KEY_LEFT_CONTROL),
            Map.entry(KeyEvent.VK_ALT, GLFW.GLFW_KEY_LEFT_ALT), Map.entry(KeyEvent.VK_QUOTE, GLFW.GLFW_KEY_APOSTROPHE),
            Map.entry(KeyEvent.VK_BACK_QUOTE, GLFW.GLFW_KEY_GRAVE_ACCENT));

    private final Host host;
    private final Frame frame = new Frame("Minecraft 1.20.1 (stand-in)");
    private final Canvas canvas = new Canvas() {
        @Override
        public void update(Graphics g) {
            paint(g);
        }

        @Override
        public void paint(Graphics g) {
            BufferedImage image = shown;
            if (image != null) {
                g.drawImage(image, 0, 0, null);
            }
        }
    };
    private final Set<Integer> held = new HashSet<>();
    private volatile BufferedImage shown;

    private Window(Host host) {
        this.host = host;
    }

    /** Opens the window, or returns null (and the game runs headless) when there is no display. */
    static Window open(Host host) {
        if (GraphicsEnvironment.isHeadless()) {
            LOGGER.warn("No display: running without a window");
            return null;
        }
        Window window = new Window(host);
        try {
            EventQueue.invokeAndWait(window::show);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new IllegalStateException("could not open the window", e.getCause());
        }
        return window;
    }

    private void show() {
        Minecraft mc = Minecraft.m_91087_();
        canvas.setPreferredSize(new Dimension(mc.guiWidth() * SCALE, mc.guiHeight() * SCALE));
        canvas.setFocusTraversalKeysEnabled(false); // Tab reaches the screen
        frame.add(canvas);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                new Thread(() -> {
                    host.stop();
                    System.exit(0);
                }, "Stop").start();
            }
        });
        canvas.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                int w = canvas.getWidth() / SCALE;
                int h = canvas.getHeight() / SCALE;
                host.execute(() -> Minecraft.m_91087_().resizeGui(w, h));
            }
        });
        canvas.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                int key = glfwKey(e);
                int mods = mods(e);
                // AWT repeats keyPressed while a key is held, so the first press of a key gives
                // PRESS and later ones give REPEAT until the key is released. GLFW instead reports
                // repeats itself.
                int action = held.add(key) ? GLFW.GLFW_PRESS : GLFW.GLFW_REPEAT;
                host.execute(() -> host.key(key, e.getKeyCode(), action, mods));
            }

            @Override
            public void keyReleased(KeyEvent e) {
                int key = glfwKey(e);
                int mods = mods(e);
                held.remove(key);
                host.execute(() -> host.key(key, e.getKeyCode(), GLFW.GLFW_RELEASE, mods));
            }

            @Override
            public void keyTyped(KeyEvent e) {
                char c = e.getKeyChar();
                int mods = mods(e);
                if (c != KeyEvent.CHAR_UNDEFINED && !Character.isISOControl(c)) {
                    host.execute(() -> Minecraft.m_91087_().f_91068_.charTyped(c, mods));
                }
            }
        });
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                button(e, true);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                button(e, false);
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                move(e);
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                move(e);
            }

            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                // Only the vertical wheel is forwarded, while GLFW's scroll callback also carries
                // a horizontal offset.
                double delta = -e.getPreciseWheelRotation(); // GLFW: positive is away from the user
                host.execute(() -> Minecraft.m_91087_().f_91067_.onScroll(delta));
            }
        };
        canvas.addMouseListener(mouse);
        canvas.addMouseMotionListener(mouse);
        canvas.addMouseWheelListener(mouse);
        frame.setVisible(true);
        canvas.requestFocus();
    }

    private void move(MouseEvent e) {
        double x = e.getX() / (double) SCALE;
        double y = e.getY() / (double) SCALE;
        host.execute(() -> Minecraft.m_91087_().f_91067_.onMove(x, y));
    }

    private void button(MouseEvent e, boolean pressed) {
        int button = switch (e.getButton()) {
            case MouseEvent.BUTTON1 -> 0;
            case MouseEvent.BUTTON3 -> 1;
            case MouseEvent.BUTTON2 -> 2;
            default -> -1;
        };
        if (button >= 0) {
            move(e);
            host.execute(() -> Minecraft.m_91087_().f_91067_.onPress(button, pressed));
        }
    }

    private static int glfwKey(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER && e.getKeyLocation() == KeyEvent.KEY_LOCATION_NUMPAD) {
            return GLFW.GLFW_KEY_KP_ENTER;
        }
        // Only F1 to F12 are shifted, for example F5: 116 + 290 - 112 = 294, GLFW's F5. AWT's F13
        // to F24 lie elsewhere in its code range, so they keep their AWT codes, whereas GLFW
        // numbers F13 to F25 right after F12.
        if (e.getKeyCode() >= KeyEvent.VK_F1 && e.getKeyCode() <= KeyEvent.VK_F12) {
            return GLFW.GLFW_KEY_F1 + e.getKeyCode() - KeyEvent.VK_F1;
        }
        // KEYS ignores the key location, so the right Shift, Control and Alt keys arrive as GLFW's
        // left ones, while GLFW has separate right-hand codes.
        return KEYS.getOrDefault(e.getKeyCode(), e.getKeyCode());
    }

    private static int mods(InputEvent e) {
        return (e.isShiftDown() ? GLFW.GLFW_MOD_SHIFT : 0) | (e.isControlDown() ? GLFW.GLFW_MOD_CONTROL : 0)
                | (e.isAltDown() ? GLFW.GLFW_MOD_ALT : 0) | (e.isMetaDown() ? GLFW.GLFW_MOD_SUPER : 0);
    }

    /** On the game thread: paints the client's frame and shows it. */
    void frame() {
        int w = Math.max(1, canvas.getWidth());
        int h = Math.max(1, canvas.getHeight());
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Minecraft.m_91087_().render(image);
        shown = image;
        canvas.repaint();
    }

    void close() {
        frame.dispose();
    }
}
