package com.huawei.cloud.servicestage.contractmgmt.common;

import java.beans.Introspector;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Empty checks and file helpers shared by the processors and models.
 */
public final class Util {

    private Util() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Collection<?> values) {
        return values == null || values.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> values) {
        return values == null || values.isEmpty();
    }

    /**
     * All regular .java files under root, root itself included when it is such a file. The caller
     * closes the stream.
     */
    public static Stream<File> getJavaFiles(File root) throws IOException {
        return getFiles(root, ".java");
    }

    /**
     * All regular .yaml and .yml files under dirOrFile, which may also be a single contract file.
     * The caller closes the stream.
     */
    public static Stream<File> getYamlFiles(File dirOrFile) throws IOException {
        return getFiles(dirOrFile, ".yaml", ".yml");
    }

    private static Stream<File> getFiles(File root, String... suffixes) throws IOException {
        return Files.walk(root.toPath()).filter(Files::isRegularFile).map(Path::toFile).filter(f -> {
            String name = f.getName().toLowerCase();
            for (String suffix : suffixes) {
                if (name.endsWith(suffix)) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Writes content as UTF-8, replacing the file and creating missing parent folders.
     */
    public static void writeToFile(File file, String content) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The JavaBeans rule: lower-cases the first character, e.g. "GetPets" gives "getPets", but a
     * name whose first two characters are capitals stays as it is, e.g. "EUR". Null and "" come
     * back as they are.
     */
    public static String decapitalize(String value) {
        return Introspector.decapitalize(value);
    }
}
