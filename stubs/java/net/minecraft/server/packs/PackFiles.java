// Stand-in for the game's pack resources: the pack folders on the class path and in a world's datapacks folder, and their files.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

/** Only folder packs are read: the class path's resources are folders here, and the project writes folder datapacks. */
public final class PackFiles {

    private PackFiles() {
    }

    /** The class path folders holding a top folder ("assets" or "data"), in class path order. */
    public static List<Path> classPathRoots(String top) {
        List<Path> roots = new ArrayList<>();
        try {
            for (URL url : Collections.list(PackFiles.class.getClassLoader().getResources(top))) {
                if (url.getProtocol().equals("file")) {
                    roots.add(Path.of(url.toURI()).getParent());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return roots;
    }

    /** The files under {@code root/top} whose '/'-separated names (relative to root) pass the filter, by name in sorted order. */
    public static Map<String, String> read(Path root, String top, Predicate<String> filter) {
        Map<String, String> out = new LinkedHashMap<>();
        if (!Files.isDirectory(root.resolve(top))) {
            return out;
        }
        try (Stream<Path> walk = Files.walk(root.resolve(top))) {
            for (Path file : walk.filter(Files::isRegularFile).sorted().toList()) {
                String name = root.relativize(file).toString().replace(root.getFileSystem().getSeparator(), "/");
                if (filter.test(name)) {
                    out.put(name, Files.readString(file));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }

    /** The packs of a world's datapacks folder: its sub-folders holding a pack.mcmeta, by name. */
    public static List<Path> worldDatapacks(Path datapacksFolder) {
        if (!Files.isDirectory(datapacksFolder)) {
            return List.of();
        }
        try (Stream<Path> list = Files.list(datapacksFolder)) {
            return list.filter(p -> Files.isRegularFile(p.resolve("pack.mcmeta"))).sorted().toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
