/*
 * Builds the osgi.bundles list for Equinox from target/bundles.txt, the plug-in jar,
 * target/example and the command-line paths, then starts the framework with its areas under
 * target/eclipse and runs the example application. A path is kept only if it is a folder or a jar
 * with a Bundle-SymbolicName, or set aside if its name marks it as Batik or a helper library; the
 * set-aside jars go into the folder bundle that wrap writes. Command-line paths get @start, and
 * the bundles named in START get their start levels.
 */
package com.quaterio.appfw.ui.example;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

/**
 * Starts Equinox with the bundles that the build put in target/: every bundle jar named in
 * target/bundles.txt, the plug-in jar, the example and any bundle folders given as arguments, which
 * are started too. Batik's jars carry no OSGi headers, so they are joined here into the one bundle
 * org.apache.batik.css that the workbench's CSS engine requires. Then the example application runs.
 */
public class Launcher {

	private static final Map<String, String> START = new HashMap<String, String>();

	static {
		START.put("org.apache.felix.scr", "@2:start");
		START.put("org.eclipse.equinox.common", "@2:start");
		START.put("org.eclipse.equinox.event", "@2:start");
		START.put("org.eclipse.core.runtime", "@start");
	}

	public static void main(String[] args) throws Exception {
		Path target = Paths.get("target").toAbsolutePath();
		// bundles.txt holds one line of paths joined by the platform path separator, e.g.
		// a.jar:b.jar on Unix; trim removes the trailing line break so the last path stays intact.
		List<String> paths = new ArrayList<String>(Arrays.asList(new String(Files.readAllBytes(target.resolve("bundles.txt"))).trim().split(File.pathSeparator)));
		paths.add(target.resolve("com.quaterio.appfw.ui-1.0.0.jar").toString());
		paths.add(target.resolve("example").toString());
		paths.addAll(Arrays.asList(args));
		StringBuilder bundles = new StringBuilder();
		List<String> batik = new ArrayList<String>();
		for (String path : paths) {
			String name = symbolicName(path);
			if (name != null) {
				// A command-line path is matched by its exact text and gets @start even if START
				// names it with another suffix.
				String start = Arrays.asList(args).contains(path) ? "@start" : START.getOrDefault(name, "");
				// Every entry begins with a comma, and the leading one is cut off when the
				// property is set. reference:file: has the framework use the file in place instead
				// of copying it.
				bundles.append(",reference:file:").append(path).append(start);
			} else if (path.matches(".*(batik-|xmlgraphics-commons|xml-apis-ext).*")) {
				batik.add(path);
			}
		}
		// The wrapped Batik folder is always added, even when no Batik jar was found.
		bundles.append(",reference:file:").append(wrap(target.resolve("batik"), batik));

		Map<String, String> properties = new HashMap<String, String>();
		// substring(1) drops the first comma: ,reference:file:a.jar,reference:file:b.jar@start
		// becomes reference:file:a.jar,reference:file:b.jar@start.
		properties.put("osgi.bundles", bundles.substring(1));
		properties.put("osgi.bundles.defaultStartLevel", "4");
		properties.put("eclipse.application", "com.quaterio.appfw.ui.example.application");
		properties.put("osgi.install.area", target.resolve("eclipse").toUri().toString());
		properties.put("osgi.configuration.area", target.resolve("eclipse/configuration").toUri().toString());
		properties.put("osgi.instance.area", target.resolve("eclipse/workspace").toUri().toString());
		properties.put("osgi.user.area", target.resolve("eclipse/user").toUri().toString());
		// osgi.clean and -clearPersistedState make every run start without cached bundle state or
		// a saved workbench layout.
		properties.put("osgi.clean", "true");
		EclipseStarter.setInitialProperties(properties);
		EclipseStarter.run(new String[] { "-clearPersistedState" }, null);
	}

	/**
	 * Returns the first segment of Bundle-SymbolicName, e.g. org.foo;singleton:=true gives
	 * org.foo, or null for a jar without manifest or header. A folder is taken as a bundle unread
	 * and gets the name folder, which matches no key in START.
	 */
	private static String symbolicName(String path) throws IOException {
		File file = new File(path);
		if (file.isDirectory()) {
			return "folder";
		}
		try (JarFile jar = new JarFile(file)) {
			Manifest manifest = jar.getManifest();
			String name = manifest == null ? null : manifest.getMainAttributes().getValue("Bundle-SymbolicName");
			return name == null ? null : name.split(";")[0].trim();
		}
	}

	/** Writes a folder bundle that holds the given jars and exports all their packages. */
	private static Path wrap(Path folder, List<String> jars) throws IOException {
		Files.createDirectories(folder.resolve("META-INF"));
		TreeSet<String> packages = new TreeSet<String>();
		List<String> classPath = new ArrayList<String>();
		for (String jar : jars) {
			Path copy = folder.resolve(Paths.get(jar).getFileName());
			// Each jar is copied into the bundle folder under its own file name.
			Files.copy(Paths.get(jar), copy, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			classPath.add(copy.getFileName().toString());
			try (JarFile file = new JarFile(jar)) {
				for (Enumeration<JarEntry> entries = file.entries(); entries.hasMoreElements();) {
					String entry = entries.nextElement().getName();
					// Only classes inside a package count, and entries under META-INF are skipped;
					// e.g. a/b/C.class gives a.b, and the TreeSet keeps each package once, sorted.
					if (entry.endsWith(".class") && entry.contains("/") && !entry.startsWith("META-INF")) {
						String name = entry.substring(0, entry.lastIndexOf('/')).replace('/', '.');
						// The org.w3c.css.sac packages are exported with version 1.3.0; every
						// other package carries no version.
						packages.add(name.startsWith("org.w3c.css.sac") ? name + ";version=1.3.0" : name);
					}
				}
			}
		}
		Manifest manifest = new Manifest();
		Attributes attributes = manifest.getMainAttributes();
		attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		attributes.putValue("Bundle-ManifestVersion", "2");
		attributes.putValue("Bundle-SymbolicName", "org.apache.batik.css");
		attributes.putValue("Bundle-Version", "1.19.0");
		// Bundle-ClassPath names the copied jars relative to the folder, so classes load from the
		// copies.
		attributes.putValue("Bundle-ClassPath", String.join(",", classPath));
		attributes.putValue("Export-Package", String.join(",", packages));
		// DynamicImport-Package * lets the wrapped classes load packages exported by any other
		// bundle at run time.
		attributes.putValue("DynamicImport-Package", "*");
		try (OutputStream out = Files.newOutputStream(folder.resolve("META-INF/MANIFEST.MF"))) {
			manifest.write(out);
		}
		return folder;
	}
}
