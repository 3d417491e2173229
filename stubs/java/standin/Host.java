// Stand-in for Forge's mod loader and Minecraft's single-player start: loads the mods through Mixin, opens a world, joins a player and reads chat from the console.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.glfw.GLFW;

/**
 * One single-player session. {@link #main} is the start command: the game folder {@code run/}, a
 * window unless headless, and standard input as the chat line. Tests call {@link #start} (headless)
 * and drive it with {@link #command}, {@link #press} and {@link #call}. Everything runs on one game
 * thread; the other threads queue their work onto it.
 */
public final class Host {

    private static final Logger LOGGER = LogManager.getLogger("host");
    private static final String PLAYER_NAME = "Dev";
    private static final long TICK_MILLIS = 50;

    /** The mods' buses, by mod id; the mods load once per JVM. */
    private static final Map<String, IEventBus> MOD_BUSES = new LinkedHashMap<>();
    private static Path loadedGameDir;
    private static Host running;

    /**
     * Start options.
     *
     * @param world      the world's folder name under {@code saves/}
     * @param permission the player's operator level (0 to 4; 0 is no operator)
     * @param gameStages whether GameStages is reported as loaded
     * @param headless   no window: input comes from the console or the caller alone
     */
    public record Options(String world, int permission, boolean gameStages, boolean headless) {

        /** World "world", operator level 4, no GameStages, no window. */
        public static Options headlessDefaults() {
            return new Options("world", 4, false, true);
        }

        /** From {@code -Dcalrilia.world}, {@code .op}, {@code .gamestages}, {@code .headless}. */
        public static Options fromSystemProperties() {
            return new Options(System.getProperty("calrilia.world", "world"),
                    Integer.parseInt(System.getProperty("calrilia.op", "4")),
                    Boolean.getBoolean("calrilia.gamestages"),
                    Boolean.getBoolean("calrilia.headless"));
        }
    }

    private volatile Thread gameThread;
    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(r -> {
        gameThread = new Thread(r, "Game thread");
        gameThread.setDaemon(true);
        return gameThread;
    });
    private final Options options;
    private MinecraftServer server;
    private ServerPlayer player;
    private volatile Window window;
    private volatile boolean stopped;

    private Host(Options options) {
        this.options = options;
    }

    /** The start command: {@code -Dcalrilia.gamedir} (default {@code run}) and the options as system properties. */
    public static void main(String[] args) throws IOException {
        Host host = start(Path.of(System.getProperty("calrilia.gamedir", "run")), Options.fromSystemProperties());
        System.out.println("Type chat or a command: /calrilia ..., /reload, /summon <entity id>, /stop"
                + (host.window == null ? "" : "; K in the window opens the editor"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!host.stopped && (line = in.readLine()) != null) {
            if (!line.isBlank()) {
                host.command(line.strip());
            }
        }
        if (host.window != null && !host.stopped) {
            host.awaitStop(); // no more console input: the window stays until it is closed
        }
        host.stop();
        System.exit(0);
    }

    /**
     * Loads the mods (the first time in this JVM), then opens the world {@code <gameDir>/saves/<world>}
     * and joins the player. Returns when the player is in the world.
     */
    public static synchronized Host start(Path gameDir, Options options) {
        if (running != null && !running.stopped) {
            throw new IllegalStateException("a game is running already; stop it first");
        }
        Host host = new Host(options);
        Path dir = gameDir.toAbsolutePath().normalize();
        try {
            host.call(() -> {
                host.load(dir);
                host.openWorld(dir.resolve("saves").resolve(options.world()));
                return null;
            });
        } catch (RuntimeException | Error e) {
            host.thread.shutdownNow();
            throw e;
        }
        running = host;
        // Each tick waits its period after the last one ends, so queued input never waits behind overdue ticks.
        host.thread.scheduleWithFixedDelay(() -> host.guarded(host::tick), TICK_MILLIS, TICK_MILLIS, TimeUnit.MILLISECONDS);
        if (!options.headless()) {
            host.window = Window.open(host);
        }
        return host;
    }

    /**
     * Handles one line the player types in chat, on the game thread: a command with a leading '/',
     * else a chat message. Returns the chat lines the player got meanwhile.
     */
    public List<String> command(String line) {
        return call(() -> {
            if (server == null) {
                throw new IllegalStateException("the game has stopped");
            }
            int before = Chat.lines().size();
            if (line.equals("/stop")) {
                shutdown();
            } else if (line.startsWith("/")) {
                server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
            } else {
                player.m_213846_(Component.m_237113_("<" + PLAYER_NAME + "> " + line));
            }
            List<String> lines = Chat.lines();
            return new ArrayList<>(lines.subList(before, lines.size()));
        });
    }

    /** Presses and releases a key (a GLFW key code), as the window does. */
    public void press(int keyCode) {
        call(() -> {
            key(keyCode, 0, GLFW.GLFW_PRESS, 0);
            key(keyCode, 0, GLFW.GLFW_RELEASE, 0);
            return null;
        });
    }

    /** Runs a task on the game thread and returns its result; its exception is thrown here. */
    public <T> T call(Callable<T> task) {
        if (Thread.currentThread() == gameThread) {
            try {
                return task.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        try {
            return thread.submit(task).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException r) {
                throw r;
            }
            if (e.getCause() instanceof Error err) {
                throw err;
            }
            throw new IllegalStateException(e.getCause());
        }
    }

    /** Queues a task (window input) onto the game thread. */
    void execute(Runnable task) {
        if (!stopped) {
            thread.execute(() -> guarded(task));
        }
    }

    /** Leaves the world and ends the game thread; the mods stay loaded for a later start. */
    public void stop() {
        if (!thread.isShutdown()) {
            call(() -> {
                shutdown();
                return null;
            });
            thread.shutdown();
        }
        if (window != null) {
            window.close();
        }
    }

    public MinecraftServer server() {
        return server;
    }

    private synchronized void awaitStop() {
        while (!stopped) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void guarded(Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            LOGGER.error("the game thread caught", t);
        }
    }

    // ---- Forge's part: mods, their subscribers, configs and the client registration events ----

    private void load(Path gameDir) {
        FMLPaths.setGameDir(gameDir);
        FMLEnvironment.dist = Dist.CLIENT;
        if (loadedGameDir != null) {
            if (!loadedGameDir.equals(gameDir)) {
                loadedGameDir = gameDir;
                loadConfigs(ModConfig.Type.COMMON, FMLPaths.CONFIGDIR.get(), true);
                loadConfigs(ModConfig.Type.CLIENT, FMLPaths.CONFIGDIR.get(), true);
            }
            return;
        }
        loadedGameDir = gameDir;
        ModScan scan = ModScan.scan();
        // Before any class of a mixin target (Champions) loads.
        MixinPlatform.install(scan.mixinConfigs);
        Bootstrap.bootStrap();
        ModList.get().add(new ModContainer("minecraft", "Minecraft", "1.20.1"));
        ModList.get().add(new ModContainer("forge", "Forge", "47.2.0"));
        if (options.gameStages()) {
            ModList.get().add(new ModContainer("gamestages", "GameStages", "0.0NONE"));
        }
        for (ModScan.ModClass mod : scan.mods) {
            ModScan.Info info = scan.infos.getOrDefault(mod.modId(), new ModScan.Info(mod.modId(), "0.0NONE"));
            ModList.get().add(new ModContainer(mod.modId(), info.displayName(), info.version()));
            MOD_BUSES.put(mod.modId(), new EventBus());
        }
        for (ModScan.ModClass mod : scan.mods) {
            construct(mod, scan.subscribers);
        }
        loadConfigs(ModConfig.Type.COMMON, FMLPaths.CONFIGDIR.get(), false);
        loadConfigs(ModConfig.Type.CLIENT, FMLPaths.CONFIGDIR.get(), false);
        List<KeyMapping> keys = new ArrayList<>();
        MOD_BUSES.values().forEach(bus -> bus.post(new RegisterKeyMappingsEvent(keys::add)));
        LOGGER.info("Loaded mods {} with key mappings {}", MOD_BUSES.keySet(), keys);
    }

    private static void construct(ModScan.ModClass mod, List<ModScan.Subscriber> subscribers) {
        IEventBus bus = MOD_BUSES.get(mod.modId());
        ModLoadingContext.get().setActiveMod(mod.modId(), bus);
        try {
            ClassLoader loader = Host.class.getClassLoader();
            Class.forName(mod.className(), true, loader).getDeclaredConstructor().newInstance();
            for (ModScan.Subscriber s : subscribers) {
                if (s.modId().equals(mod.modId()) && (s.sides().isEmpty() || s.sides().contains(Dist.CLIENT.name()))) {
                    (s.modBus() ? bus : MinecraftForge.EVENT_BUS).register(Class.forName(s.className(), false, loader));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("could not construct mod " + mod.modId() + " (" + mod.className() + ")",
                    e.getCause() != null ? e.getCause() : e);
        } finally {
            ModLoadingContext.get().setActiveMod(null, null);
        }
        LOGGER.info("Constructed mod {}", mod.modId());
    }

    /** Binds each registered config of a type to its file in {@code dir} and tells its mod. */
    private static void loadConfigs(ModConfig.Type type, Path dir, boolean reload) {
        for (ModConfig config : ModLoadingContext.get().getConfigs()) {
            if (config.getType() == type) {
                config.getSpec().load(dir.resolve(config.getFileName()));
                MOD_BUSES.get(config.getModId()).post(reload ? new ModConfigEvent.Reloading(config)
                        : new ModConfigEvent.Loading(config));
            }
        }
    }

    // ---- Minecraft's part: the integrated server, the player, chat and input ----

    private void openWorld(Path worldDir) {
        try {
            Files.createDirectories(worldDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server = new MinecraftServer(worldDir);
        ServerLifecycleHooks.setCurrentServer(server);
        loadConfigs(ModConfig.Type.SERVER, server.m_129843_(LevelResource.f_78182_).resolve("serverconfig"), false);
        CommandDispatcher<CommandSourceStack> dispatcher = server.getCommands().getDispatcher();
        registerBuiltinCommands(dispatcher);
        MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        MinecraftForge.EVENT_BUS.post(new AddReloadListenerEvent());
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        LOGGER.info("Started the integrated server of {}", worldDir);

        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER_NAME)
                .getBytes(StandardCharsets.UTF_8)), PLAYER_NAME);
        server.setSingleplayerProfile(profile);
        if (options.permission() > 0) {
            server.m_6846_().op(profile, Math.min(4, options.permission()));
        }
        player = new ServerPlayer(server, server.overworld(), profile);
        server.m_6846_().placeNewPlayer(player);
        Link.connect(player);
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91073_ = new ClientLevel(Level.OVERWORLD, server.registryAccess());
        mc.f_91074_ = new LocalPlayer(mc.f_91073_, profile);
        MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(server.m_6846_(), player));
        LOGGER.info("{} joined the game (operator level {})", PLAYER_NAME, options.permission());
    }

    /** Minecraft's own commands that the console offers: /reload and /summon (/stop is the host's). */
    private void registerBuiltinCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("reload").requires(s -> s.m_6761_(2)).executes(ctx -> {
            ctx.getSource().m_288197_(() -> Component.m_237113_("Reloading!"), true);
            reloadDatapacks();
            return 1;
        }));
        dispatcher.register(Commands.m_82127_("summon").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("entity", StringArgumentType.greedyString())
                        .executes(ctx -> Summon.run(ctx.getSource(),
                                StringArgumentType.getString(ctx, "entity").strip().split("\\s+")[0]))));
    }

    private void reloadDatapacks() {
        server.reloadResources();
        MinecraftForge.EVENT_BUS.post(new AddReloadListenerEvent());
        MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(server.m_6846_(), null));
    }

    private void shutdown() {
        if (server == null) {
            return;
        }
        for (ServerLevel level : server.getAllLevels()) {
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        }
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        server.m_6846_().remove(player);
        ServerLifecycleHooks.setCurrentServer(null);
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        mc.m_91152_(null);
        mc.f_91074_ = null;
        mc.f_91073_ = null;
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        Link.connect(null);
        server = null;
        LOGGER.info("Stopped the server; {} left the game", PLAYER_NAME);
        synchronized (this) {
            stopped = true;
            notifyAll();
        }
    }

    /** A client tick and a frame; a screen that fails in either is closed, as the game would crash. */
    private void tick() {
        if (server == null) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        try {
            mc.tick();
            if (window != null) {
                window.frame();
            }
        } catch (RuntimeException e) {
            LOGGER.error("The screen {} failed; closing it", mc.f_91080_, e);
            mc.m_91152_(null);
        }
    }

    /**
     * A key event (GLFW codes) from the window or a test: the client's keyboard handler first (the
     * open screen, or the key mappings), then InputEvent.Key on the Forge bus.
     */
    void key(int keyCode, int scanCode, int action, int modifiers) {
        if (server == null) {
            return;
        }
        Minecraft.m_91087_().f_91068_.keyPress(keyCode, scanCode, action, modifiers);
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(keyCode, scanCode, action, modifiers));
    }
}
