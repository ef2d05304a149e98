/*
 * Finds the version of the jar a class was loaded from, starting at the code source location of
 * its ProtectionDomain. A missing location or a folder gives null. A jar is searched in order:
 * manifest, then Maven pom.properties, then file name.
 */
package com.rendarel.apm.bootstrap.utils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {

    /**
     * Takes the text after the first '-' that is followed by a digit and before .jar:
     * commons-lang3-3.12.jar gives 3.12, and lib-2.3.1-SNAPSHOT.jar gives 2.3.1-SNAPSHOT.
     */
    private static final Pattern FILE_VERSION = Pattern.compile("-(\\d+(\\.\\d+)*[^/\\\\]*?)\\.jar$");

    /**
     * The version of the jar a class came from: the manifest's Implementation-Version or
     * Bundle-Version, else a Maven pom.properties inside it, else the version in the file name;
     * null when none is known (no jar, a folder, the JDK).
     */
    public static String getJarVersionFromProtectionDomain(ProtectionDomain pd) {
        if (pd == null) {
            return null;
        }
        CodeSource cs = pd.getCodeSource();
        URL location = cs == null ? null : cs.getLocation();
        if (location == null) {
            return null;
        }
        File file;
        try {
            // toURI fails for URLs that are not valid URIs, e.g. with unescaped spaces; the raw
            // path is then used instead.
            file = new File(location.toURI());
        } catch (Exception e) {
            file = new File(location.getPath());
        }
        // Class folders and missing files stop here, before the file name fallback.
        if (!file.isFile()) {
            return null;
        }
        // try-with-resources closes the jar on every path, including the early returns.
        try (JarFile jar = new JarFile(file)) {
            Manifest manifest = jar.getManifest();
            if (manifest != null) {
                Attributes attrs = manifest.getMainAttributes();
                String version = attrs.getValue("Implementation-Version");
                if (StringUtils.isBlank(version)) {
                    version = attrs.getValue("Bundle-Version");
                }
                if (!StringUtils.isBlank(version)) {
                    return version.trim();
                }
            }
            Enumeration<JarEntry> entries = jar.entries();
            // The first pom.properties that holds a version wins, in the jar's entry order.
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();
                if (name.startsWith("META-INF/maven/") && name.endsWith("/pom.properties")) {
                    Properties props = new Properties();
                    try (InputStream in = jar.getInputStream(entry)) {
                        props.load(in);
                    }
                    String version = props.getProperty("version");
                    if (!StringUtils.isBlank(version)) {
                        return version.trim();
                    }
                }
            }
        } catch (Exception e) {
            // fall back to the file name
        }
        // Reached when the jar names no version or reading it fails.
        Matcher m = FILE_VERSION.matcher(file.getName());
        return m.find() ? m.group(1) : null;
    }
}
