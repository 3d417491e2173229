// Stand-in for the Mixin service that Forge's launcher gives the real Mixin library: classes load through Mixin's transformer.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.bytebuddy.agent.ByteBuddyAgent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.util.IConsumer;

/**
 * Runs the real Mixin library in the application class loader. A Java agent (attached to this JVM
 * through byte-buddy-agent) hands every class the application loader defines to Mixin's
 * transformer, so the game, the mods and JUnit tests share one class loader. The two services are
 * named in {@code META-INF/services}.
 */
public final class MixinPlatform {

    private static final Logger LOGGER = LogManager.getLogger("mixin-host");
    private static final ClassLoader LOADER = MixinPlatform.class.getClassLoader();
    /** Libraries that are never mixin targets; Mixin itself loads them while transforming. */
    private static final List<String> SKIPPED = List.of("org/spongepowered/", "org/objectweb/asm/",
            "org/apache/logging/", "net/bytebuddy/", "com/google/");

    private static volatile Instrumentation instrumentation;
    private static volatile IMixinTransformerFactory factory;
    private static volatile IConsumer<MixinEnvironment.Phase> phases;
    private static boolean installed;

    private MixinPlatform() {
    }

    /**
     * Starts Mixin with the given configs, and from now on passes each class the application loader
     * defines through Mixin. Call it before any target class loads. Only the first call in a JVM
     * does anything.
     */
    public static synchronized void install(List<String> configs) {
        if (installed) {
            return;
        }
        installed = true;
        instrumentation = ByteBuddyAgent.install();
        MixinBootstrap.init();
        configs.forEach(Mixins::addConfiguration);
        phases.accept(MixinEnvironment.Phase.DEFAULT);
        // The side is always CLIENT here, whereas Forge's launcher sets Mixin's side from the
        // distribution it launches, so a dedicated server would use SERVER.
        MixinEnvironment.getCurrentEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        IMixinTransformer transformer = factory.createTransformer();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String internalName, Class<?> redefined,
                    ProtectionDomain domain, byte[] bytes) {
                if (loader != LOADER || internalName == null || redefined != null
                        || SKIPPED.stream().anyMatch(internalName::startsWith)) {
                    return null;
                }
                String name = internalName.replace('/', '.');
                try {
                    byte[] out = transformer.transformClassBytes(name, name, bytes);
                    return out == bytes ? null : out;
                } catch (Throwable t) {
                    // A failing transformation is logged and the class loads without its mixins,
                    // whereas under Forge an error while applying a mixin stops that class from
                    // loading and normally ends the launch.
                    LOGGER.error("Mixin could not transform {}; it loads unchanged", name, t);
                    return null;
                }
            }
        });
        LOGGER.info("Mixin applies {} to the classes loaded from now on", configs);
    }

    /** The Mixin service: classes, their bytes and resources come from the application loader. */
    public static final class Service extends MixinServiceAbstract
            implements IClassProvider, IClassBytecodeProvider, IClassTracker {

        @Override
        public String getName() {
            return "standin";
        }

        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        public void offer(IMixinInternal internal) {
            super.offer(internal);
            if (internal instanceof IMixinTransformerFactory transformerFactory) {
                factory = transformerFactory;
            }
        }

        /** Mixin hands over the switch between its phases (pre-init to default) here. */
        @Override
        public void wire(MixinEnvironment.Phase phase, IConsumer<MixinEnvironment.Phase> phaseConsumer) {
            super.wire(phase, phaseConsumer);
            phases = phaseConsumer;
        }

        @Override
        public IClassProvider getClassProvider() {
            return this;
        }

        @Override
        public IClassBytecodeProvider getBytecodeProvider() {
            return this;
        }

        @Override
        public ITransformerProvider getTransformerProvider() {
            return null;
        }

        @Override
        public IClassTracker getClassTracker() {
            return this;
        }

        @Override
        public IMixinAuditTrail getAuditTrail() {
            return null;
        }

        @Override
        public Collection<String> getPlatformAgents() {
            return List.of();
        }

        @Override
        public IContainerHandle getPrimaryContainer() {
            return new ContainerHandleVirtual(getName());
        }

        @Override
        public InputStream getResourceAsStream(String name) {
            return LOADER.getResourceAsStream(name);
        }

        @Override
        protected ILogger createLogger(String name) {
            return new Log(name);
        }

        @Override
        public URL[] getClassPath() {
            return new URL[0];
        }

        @Override
        public Class<?> findClass(String name) throws ClassNotFoundException {
            return Class.forName(name, true, LOADER);
        }

        @Override
        public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
            return Class.forName(name, initialize, LOADER);
        }

        @Override
        public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
            return Class.forName(name, initialize, LOADER);
        }

        @Override
        public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
            return getClassNode(name, true, 0);
        }

        @Override
        public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
            return getClassNode(name, runTransformers, 0);
        }

        @Override
        public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags)
                throws ClassNotFoundException, IOException {
            // The runTransformers flag is ignored: the node always comes from the unmodified class
            // file the loader finds, whereas Forge's launcher service can run its own class
            // transformers over the bytes first when the flag is true.
            try (InputStream in = LOADER.getResourceAsStream(name.replace('.', '/') + ".class")) {
                if (in == null) {
                    throw new ClassNotFoundException(name);
                }
                ClassNode node = new ClassNode();
                new ClassReader(in).accept(node, readerFlags);
                return node;
            }
        }

        @Override
        public void registerInvalidClass(String name) {
        }

        /** Lets Mixin report a target that loaded before it was installed ("loaded too early"). */
        @Override
        public boolean isClassLoaded(String name) {
            return Arrays.stream(instrumentation.getInitiatedClasses(LOADER)).anyMatch(c -> c.getName().equals(name));
        }

        @Override
        public String getClassRestrictions(String name) {
            return "";
        }
    }

    /** Mixin's global properties (its "blackboard"): a plain map. */
    public static final class Properties implements IGlobalPropertyService {

        private record Key(String name) implements IPropertyKey {
        }

        private final Map<IPropertyKey, Object> values = new ConcurrentHashMap<>();

        @Override
        public IPropertyKey resolveKey(String name) {
            return new Key(name);
        }

        @Override
        public <T> T getProperty(IPropertyKey key) {
            return getProperty(key, null);
        }

        @Override
        public void setProperty(IPropertyKey key, Object value) {
            values.put(key, value);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getProperty(IPropertyKey key, T defaultValue) {
            return (T) values.getOrDefault(key, defaultValue);
        }

        @Override
        public String getPropertyString(IPropertyKey key, String defaultValue) {
            Object value = values.get(key);
            return value == null ? defaultValue : value.toString();
        }
    }

    /** Mixin's log lines go to log4j. */
    private static final class Log extends LoggerAdapterAbstract {

        private final Logger logger;

        Log(String id) {
            super(id);
            logger = LogManager.getLogger(id);
        }

        private static org.apache.logging.log4j.Level of(Level level) {
            return org.apache.logging.log4j.Level.valueOf(level.name());
        }

        @Override
        public String getType() {
            return "log4j2";
        }

        @Override
        public void catching(Level level, Throwable t) {
            logger.catching(of(level), t);
        }

        @Override
        public void log(Level level, String message, Object... params) {
            logger.log(of(level), message, params);
        }

        @Override
        public void log(Level level, String message, Throwable t) {
            logger.log(of(level), message, t);
        }

        @Override
        public <T extends Throwable> T throwing(T t) {
            return logger.throwing(t);
        }
    }
}
