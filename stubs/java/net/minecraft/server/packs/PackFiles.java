// Stand-in for the game's pack resources: finds and reads files in the class path roots and in pack folders or zips.
package net.minecraft.server.packs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class PackFiles {

    private PackFiles() {
    }

    /**
     * The class path roots (folders and jars) in class path order: the entries of
     * java.class.path, then any other root the context class loader serves "assets" or "data" from.
     */
    public static List<Path> classPathRoots() {
        Set<Path> roots = new LinkedHashSet<>();
        String classPath = System.getProperty("java.class.path", "");
        for (String entry : classPath.split(File.pathSeparator)) {
            if (!entry.isBlank()) {
                Path p = Paths.get(entry).toAbsolutePath().normalize();
                if (Files.exists(p)) {
                    roots.add(p);
                }
            }
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = PackFiles.class.getClassLoader();
        }
        for (String top : List.of("assets", "data")) {
            try {
                Enumeration<URL> urls = loader.getResources(top);
                while (urls.hasMoreElements()) {
                    Path root = rootOf(urls.nextElement(), top);
                    if (root != null) {
                        roots.add(root);
                    }
                }
            } catch (IOException e) {
                // the class path entries above still count
            }
        }
        return new ArrayList<>(roots);
    }

    private static Path rootOf(URL url, String top) {
        try {
            if ("file".equals(url.getProtocol())) {
                return Paths.get(url.toURI()).getParent().toAbsolutePath().normalize();
            }
            if ("jar".equals(url.getProtocol())) {
                URL jar = ((JarURLConnection) url.openConnection()).getJarFileURL();
                return Paths.get(jar.toURI()).toAbsolutePath().normalize();
            }
        } catch (IOException | URISyntaxException | RuntimeException e) {
            return null;
        }
        return null;
    }

    /**
     * Every file of a root (a folder, or a jar or zip file) whose '/'-separated relative name
     * starts with the prefix and passes the filter, read as UTF-8, keyed by that name in sorted order.
     */
    public static Map<String, String> read(Path root, String prefix, Predicate<String> filter) {
        Map<String, String> out = new LinkedHashMap<>();
        if (Files.isDirectory(root)) {
            Path base = root.resolve(prefix);
            if (!Files.isDirectory(base)) {
                return out;
            }
            List<Path> files;
            try (Stream<Path> walk = Files.walk(base)) {
                files = walk.filter(Files::isRegularFile).sorted().toList();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            for (Path file : files) {
                String name = root.relativize(file).toString().replace(File.separatorChar, '/');
                if (filter.test(name)) {
                    try {
                        out.put(name, Files.readString(file, StandardCharsets.UTF_8));
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
            }
        } else if (Files.isRegularFile(root)) {
            try (ZipFile zip = new ZipFile(root.toFile())) {
                List<ZipEntry> entries = new ArrayList<>();
                for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                    ZipEntry entry = e.nextElement();
                    if (!entry.isDirectory() && entry.getName().startsWith(prefix) && filter.test(entry.getName())) {
                        entries.add(entry);
                    }
                }
                entries.sort((a, b) -> a.getName().compareTo(b.getName()));
                for (ZipEntry entry : entries) {
                    try (InputStream in = zip.getInputStream(entry)) {
                        out.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    }
                }
            } catch (IOException e) {
                // not a zip: nothing in it
            }
        }
        return out;
    }

    /**
     * The packs of a world's datapacks folder: each folder or zip holding a pack.mcmeta, by name.
     */
    public static List<Path> worldDatapacks(Path datapacksFolder) {
        if (!Files.isDirectory(datapacksFolder)) {
            return Collections.emptyList();
        }
        List<Path> packs = new ArrayList<>();
        try (Stream<Path> list = Files.list(datapacksFolder)) {
            for (Path p : list.sorted().toList()) {
                if (Files.isDirectory(p) ? Files.isRegularFile(p.resolve("pack.mcmeta"))
                        : p.getFileName().toString().endsWith(".zip")
                        && !read(p, "pack.mcmeta", n -> n.equals("pack.mcmeta")).isEmpty()) {
                    packs.add(p);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return packs;
    }
}
