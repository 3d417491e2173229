// Stand-in for Forge's mod discovery: finds the @Mod classes, their @Mod.EventBusSubscriber classes and the mixin configs on the class path.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Reads the class path's directories (the mods' classes are never in a jar here) without loading
 * any class: annotations are read with ASM, so no mixin target loads before Mixin is installed.
 * Mixin configs are the {@code *.mixins.json} files at the root of a directory.
 */
final class ModScan {

    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";

    /** A class annotated {@code @Mod(modId)}. */
    record ModClass(String modId, String className) {
    }

    /** A class annotated {@code @Mod.EventBusSubscriber}; sides empty means both. */
    record Subscriber(String className, String modId, boolean modBus, Set<String> sides) {
    }

    /** A mod's display name and version from its {@code [[mods]]} entry in META-INF/mods.toml. */
    record Info(String displayName, String version) {
    }

    final List<ModClass> mods = new ArrayList<>();
    final Map<String, Info> infos = new LinkedHashMap<>();
    final List<Subscriber> subscribers = new ArrayList<>();
    /** The mixin config file names. */
    final List<String> mixinConfigs = new ArrayList<>();

    private ModScan() {
    }

    static ModScan scan() {
        ModScan scan = new ModScan();
        for (Path entry : classPath()) {
            // Only directory entries are scanned and jars are passed over, whereas Forge discovers
            // mods packaged as jar files.
            if (Files.isDirectory(entry)) {
                scan.directory(entry);
            }
        }
        scan.order();
        return scan;
    }

    /** The class path entries, following the Class-Path of manifest-only jars (as Surefire starts tests). */
    private static List<Path> classPath() {
        Set<Path> entries = new LinkedHashSet<>();
        for (String part : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (!part.isEmpty()) {
                addEntry(Path.of(part).toAbsolutePath(), entries);
            }
        }
        return new ArrayList<>(entries);
    }

    private static void addEntry(Path entry, Set<Path> entries) {
        if (!entries.add(entry) || !Files.isRegularFile(entry)) {
            return;
        }
        try (JarFile jar = new JarFile(entry.toFile())) {
            var manifest = jar.getManifest();
            String classPath = manifest == null ? null : manifest.getMainAttributes().getValue("Class-Path");
            if (classPath != null) {
                for (String url : classPath.trim().split("\\s+")) {
                    addEntry(Path.of(entry.getParent().toUri().resolve(url)), entries);
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            // Not a readable jar: nothing to follow.
        }
    }

    private void directory(Path root) {
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = file.getFileName().toString();
                if (name.endsWith(".class")) {
                    try (InputStream in = Files.newInputStream(file)) {
                        readClass(in);
                    }
                } else if (name.endsWith(".mixins.json") && file.getParent().equals(root)) {
                    // Any file named *.mixins.json at a directory's root counts as a config,
                    // whereas Forge applies only the mixin configs that a mod names itself.
                    mixinConfigs.add(name);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("could not scan " + root, e);
        }
    }

    private void readClass(InputStream in) throws IOException {
        ClassReader reader = new ClassReader(in);
        String className = reader.getClassName().replace('/', '.');
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (MOD.equals(descriptor)) {
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visit(String name, Object value) {
                            mods.add(new ModClass((String) value, className));
                        }
                    };
                }
                if (!SUBSCRIBER.equals(descriptor)) {
                    return null;
                }
                String[] modId = {""};
                boolean[] modBus = {false};
                Set<String> sides = new LinkedHashSet<>();
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String name, Object value) {
                        modId[0] = (String) value;
                    }

                    @Override
                    public void visitEnum(String name, String enumDescriptor, String value) {
                        modBus[0] = value.equals("MOD");
                    }

                    @Override
                    public AnnotationVisitor visitArray(String name) {
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visitEnum(String n, String enumDescriptor, String value) {
                                sides.add(value);
                            }
                        };
                    }

                    @Override
                    public void visitEnd() {
                        subscribers.add(new Subscriber(className, modId[0], modBus[0], sides));
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }

    /**
     * Reads every {@code META-INF/mods.toml}: the mods' names and versions, and puts every mod after
     * the mods it names as dependencies.
     */
    private void order() {
        Map<String, Set<String>> dependencies = new LinkedHashMap<>();
        try {
            Enumeration<URL> tomls = ModScan.class.getClassLoader().getResources("META-INF/mods.toml");
            while (tomls.hasMoreElements()) {
                try (InputStream in = tomls.nextElement().openStream()) {
                    Config toml = new TomlParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
                    List<Config> entries = toml.getOrElse("mods", List.of());
                    for (Config mod : entries) {
                        String modId = mod.get("modId");
                        String displayName = mod.getOrElse("displayName", modId);
                        // The version is kept exactly as written, so a placeholder such as
                        // ${file.jarVersion} stays literal, whereas Forge fills it in from the
                        // jar's manifest.
                        String version = mod.getOrElse("version", "0.0NONE");
                        infos.put(modId, new Info(displayName, version));
                    }
                    Config all = toml.get("dependencies");
                    if (all == null) {
                        continue;
                    }
                    for (var entry : all.entrySet()) {
                        List<Config> list = entry.getValue();
                        for (Config dependency : list) {
                            // Every listed dependency becomes a load-before edge here, whatever
                            // its ordering, side or mandatory fields say. Forge orders only by the
                            // ordering field and fails the launch when a mandatory dependency is
                            // missing.
                            dependencies.computeIfAbsent(entry.getKey(), k -> new LinkedHashSet<>())
                                    .add(dependency.get("modId"));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        mods.sort(Comparator.comparing(ModClass::modId));
        List<ModClass> ordered = new ArrayList<>();
        while (!mods.isEmpty()) {
            ModClass next = mods.stream()
                    .filter(m -> dependencies.getOrDefault(m.modId(), Set.of()).stream()
                            .noneMatch(d -> mods.stream().anyMatch(o -> o.modId().equals(d))))
                    .findFirst().orElse(mods.get(0));
            mods.remove(next);
            ordered.add(next);
        }
        mods.addAll(ordered);
    }
}
