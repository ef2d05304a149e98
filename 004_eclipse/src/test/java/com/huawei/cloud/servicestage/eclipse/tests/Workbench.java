package com.huawei.cloud.servicestage.eclipse.tests;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

/**
 * Assembles an Eclipse workbench from the bundles the module build resolved (Maven Central), the
 * plug-in bundle and the EGit stand-in, writes its config.ini, and starts it with the OSGi
 * framework's launcher; under Xvfb (xvfb-run) when there is no DISPLAY.
 *
 * Run after "mvn -pl 004_eclipse package": java -cp 004_eclipse/target/test-classes
 * com.huawei.cloud.servicestage.eclipse.tests.Workbench [workspace dir]
 */
public class Workbench {

	public static final String IDE_APPLICATION = "org.eclipse.ui.ide.workbench";

	/** Jars without an OSGi manifest that the CSS engine needs as the bundle org.apache.batik.css. */
	private static final String[] BATIK = { "batik-", "xmlgraphics-commons-", "xml-apis-ext-" };

	private final Path target;
	private final Path home;
	private Path framework;
	private final Map<String, Path> bundles = new LinkedHashMap<>();

	/**
	 * @param target the module's target folder (holds the bundle and the resolved lists)
	 * @param home   where plugins/ and configuration/ are written
	 */
	public Workbench(Path target, Path home) {
		this.target = target;
		this.home = home;
	}

	public static void main(String[] args) throws Exception {
		Path target = Path.of(System.getProperty("workbench.target", "004_eclipse/target")).toAbsolutePath();
		Path home = target.resolve("workbench");
		Path workspace = args.length > 0 ? Path.of(args[0]).toAbsolutePath() : home.resolve("workspace");
		Workbench wb = new Workbench(target, home);
		wb.assemble(null);
		List<String> extra = new ArrayList<>();
		for (String key : System.getProperties().stringPropertyNames()) {
			if (key.startsWith("appservice.") || key.startsWith("eclipse.")) {
				extra.add("-D" + key + "=" + System.getProperty(key));
			}
		}
		Process p = wb.start(IDE_APPLICATION, workspace, extra, true);
		System.exit(p.waitFor());
	}

	/**
	 * Collects the bundles, wraps the non-OSGi CSS jars, adds the test fragment when testClasses is
	 * given, and writes configuration/config.ini.
	 */
	public void assemble(Path testClasses) throws IOException {
		Path plugins = home.resolve("plugins");
		Files.createDirectories(plugins);
		Set<String> embedded = new HashSet<>();
		File[] libs = target.resolve("classes/lib").toFile().listFiles();
		if (libs != null) {
			for (File f : libs) {
				embedded.add(f.getName());
			}
		}
		List<Path> jars = new ArrayList<>();
		for (String entry : Files.readString(target.resolve("workbench-classpath.txt")).trim().split(File.pathSeparator)) {
			jars.add(Path.of(entry));
		}
		Set<Path> extras = new HashSet<>();
		try (Stream<Path> extra = Files.list(target.resolve("workbench-extra"))) {
			extra.sorted().forEach(extras::add);
		}
		jars.addAll(0, extras);
		try (Stream<Path> own = Files.list(target)) {
			own.filter(p -> p.getFileName().toString().matches("004_eclipse-.*\\.jar")).forEach(jars::add);
		}
		List<Path> wrap = new ArrayList<>();
		for (Path jar : jars) {
			String name = jar.getFileName().toString();
			// The embedded code-generation closure stays inside the plug-in, except JNA and
			// commons-codec, which the workbench and JGit need as bundles too.
			if (embedded.contains(name) && !extras.contains(jar) && !name.startsWith("004_eclipse") && !name.startsWith("jna-")
					&& !name.startsWith("commons-codec-")) {
				continue;
			}
			String bsn = null;
			String version = "0";
			try (JarFile jf = new JarFile(jar.toFile())) {
				Manifest mf = jf.getManifest();
				if (mf != null) {
					bsn = mf.getMainAttributes().getValue("Bundle-SymbolicName");
					version = String.valueOf(mf.getMainAttributes().getValue("Bundle-Version"));
				}
			}
			if (bsn == null) {
				for (String prefix : BATIK) {
					if (name.startsWith(prefix)) {
						wrap.add(jar);
					}
				}
				continue;
			}
			bsn = bsn.split(";")[0].trim();
			if (bsn.equals("org.eclipse.osgi")) {
				framework = jar;
				continue;
			}
			bundles.putIfAbsent(bsn + "_" + version, jar);
		}
		Path batik = plugins.resolve("org.apache.batik.css_1.19.0.jar");
		wrapBundle(wrap, batik);
		bundles.put("org.apache.batik.css", batik);
		if (testClasses != null) {
			Path fragment = plugins.resolve("com.huawei.cloud.servicestage.eclipse.tests_1.0.0.jar");
			testFragment(testClasses, fragment);
			bundles.put("com.huawei.cloud.servicestage.eclipse.tests", fragment);
		}
		writeConfig();
	}

	private void writeConfig() throws IOException {
		StringBuilder list = new StringBuilder();
		for (Map.Entry<String, Path> e : bundles.entrySet()) {
			String key = e.getKey();
			String start = "";
			if (key.startsWith("org.apache.felix.scr_") || key.startsWith("org.eclipse.equinox.common_")
					|| key.startsWith("org.eclipse.equinox.event_")) {
				start = "@2:start";
			} else if (key.startsWith("org.eclipse.core.runtime_")) {
				start = "@start";
			}
			if (list.length() > 0) {
				list.append(",\\\n  ");
			}
			list.append("reference:file:").append(e.getValue().toAbsolutePath()).append(start);
		}
		String ini = "osgi.bundles=" + list + "\n"
				+ "osgi.bundles.defaultStartLevel=4\n"
				+ "eclipse.application=" + IDE_APPLICATION + "\n"
				+ "osgi.configuration.cascaded=false\n";
		Path config = home.resolve("configuration");
		Files.createDirectories(config);
		Files.writeString(config.resolve("config.ini"), ini);
	}

	/**
	 * Starts the framework with the given application. Extra arguments go before "-jar" (system
	 * properties). Under Xvfb when there is no DISPLAY.
	 */
	public Process start(String application, Path workspace, List<String> jvmArgs, boolean inheritIO)
			throws IOException {
		List<String> cmd = new ArrayList<>();
		String display = System.getenv("DISPLAY");
		if (display == null || display.isEmpty()) {
			cmd.add("xvfb-run");
			cmd.add("-a");
			cmd.add("-s");
			cmd.add("-screen 0 1280x1024x24");
		}
		cmd.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
		cmd.add("-Declipse.application=" + application);
		cmd.addAll(jvmArgs);
		cmd.add("-jar");
		cmd.add(framework.toString());
		cmd.add("-configuration");
		cmd.add(home.resolve("configuration").toUri().toString());
		cmd.add("-data");
		cmd.add(workspace.toString());
		cmd.add("-consoleLog");
		cmd.add("-clean");
		cmd.add("-nosplash");
		// Configure Application keeps its passwords in the secure storage; this workbench has no
		// password provider, so the storage is kept here under a password file of its own.
		Path password = home.resolve("secure_storage.password");
		if (!Files.exists(password)) {
			Files.writeString(password, UUID.randomUUID().toString());
		}
		cmd.add("-eclipse.keyring");
		cmd.add(home.resolve("secure_storage").toString());
		cmd.add("-eclipse.password");
		cmd.add(password.toString());
		ProcessBuilder pb = new ProcessBuilder(cmd);
		if (inheritIO) {
			pb.inheritIO();
		} else {
			pb.redirectErrorStream(true);
			pb.redirectOutput(home.resolve("console.log").toFile());
		}
		return pb.start();
	}

	/**
	 * Runs the test application with the given arguments and returns the lines of its results file;
	 * waits until the run wrote its last line (or the process ended, or ten minutes passed), and
	 * stops the process if it lingers after that.
	 */
	public List<String> runJobs(Path results, List<String> jvmArgs) throws Exception {
		Process p = start("com.huawei.cloud.servicestage.eclipse.testapp", home.resolve("workspace"), jvmArgs, false);
		long end = System.currentTimeMillis() + 10 * 60_000;
		while (p.isAlive() && System.currentTimeMillis() < end && !done(results)) {
			Thread.sleep(500);
		}
		if (!p.waitFor(15, java.util.concurrent.TimeUnit.SECONDS)) {
			p.descendants().forEach(ProcessHandle::destroyForcibly);
			p.destroyForcibly();
		}
		List<String> lines = new ArrayList<>();
		if (Files.exists(results)) {
			lines.addAll(Files.readAllLines(results));
		}
		if (!lines.contains(JobsApp.DONE)) {
			Path console = home.resolve("console.log");
			lines.add("workbench run complete\tFAIL\tthe run stopped early; console:\u0001"
					+ (Files.exists(console) ? Files.readString(console).replace('\n', '\u0001') : ""));
		}
		lines.remove(JobsApp.DONE);
		return lines;
	}

	private static boolean done(Path results) throws IOException {
		return Files.exists(results) && Files.readAllLines(results).contains(JobsApp.DONE);
	}

	/**
	 * One bundle org.apache.batik.css from the CSS parser jars that have no OSGi manifest: every
	 * package exported (the SAC and SMIL interfaces at 1.3.0, as the CSS engine imports them).
	 */
	private static void wrapBundle(List<Path> jars, Path out) throws IOException {
		Set<String> packages = new TreeSet<>();
		try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(out.toFile()))) {
			Map<String, byte[]> store = new LinkedHashMap<>();
			for (Path jar : jars) {
				try (JarFile jf = new JarFile(jar.toFile())) {
					Enumeration<JarEntry> en = jf.entries();
					while (en.hasMoreElements()) {
						JarEntry e = en.nextElement();
						String n = e.getName();
						if (e.isDirectory() || n.startsWith("META-INF/") || store.containsKey(n)) {
							continue;
						}
						if (n.endsWith(".class")) {
							packages.add(n.substring(0, n.lastIndexOf('/')).replace('/', '.'));
						}
						try (InputStream in = jf.getInputStream(e)) {
							store.put(n, in.readAllBytes());
						}
					}
				}
			}
			Manifest mf = new Manifest();
			Attributes a = mf.getMainAttributes();
			a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
			a.putValue("Bundle-ManifestVersion", "2");
			a.putValue("Bundle-SymbolicName", "org.apache.batik.css");
			a.putValue("Bundle-Version", "1.19.0");
			StringBuilder exports = new StringBuilder();
			for (String p : packages) {
				if (exports.length() > 0) {
					exports.append(',');
				}
				exports.append(p);
				if (p.startsWith("org.w3c.")) {
					exports.append(";version=\"1.3.0\"");
				} else {
					exports.append(";version=\"1.19.0\"");
				}
			}
			a.putValue("Export-Package", exports.toString());
			a.putValue("DynamicImport-Package", "*");
			jos.putNextEntry(new JarEntry("META-INF/MANIFEST.MF"));
			mf.write(jos);
			jos.closeEntry();
			for (Map.Entry<String, byte[]> e : store.entrySet()) {
				jos.putNextEntry(new JarEntry(e.getKey()));
				jos.write(e.getValue());
				jos.closeEntry();
			}
		}
	}

	/**
	 * The in-workbench tests as a fragment of the plug-in: the test classes plus fragment.xml,
	 * which declares the test application.
	 */
	private static void testFragment(Path classes, Path out) throws IOException {
		Manifest mf = new Manifest();
		Attributes a = mf.getMainAttributes();
		a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		a.putValue("Bundle-ManifestVersion", "2");
		a.putValue("Bundle-SymbolicName", "com.huawei.cloud.servicestage.eclipse.tests;singleton:=true");
		a.putValue("Bundle-Version", "1.0.0");
		a.putValue("Fragment-Host", "com.huawei.cloud.servicestage.eclipse");
		try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(out.toFile()), mf);
				Stream<Path> walk = Files.walk(classes)) {
			for (Path p : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
				String n = classes.relativize(p).toString().replace(File.separatorChar, '/');
				if (n.startsWith("META-INF/")) {
					continue;
				}
				jos.putNextEntry(new JarEntry(n));
				jos.write(Files.readAllBytes(p));
				jos.closeEntry();
			}
		}
	}
}
