/*
 * Integration test that launches the example through Launcher in a child JVM, passing the compiled
 * test classes as a started bundle so Probe runs inside the workbench. The class setup waits for
 * the process and collects each probe key=value line from its log into REPORT, and the tests
 * compare those values as strings.
 */
package com.quaterio.appfw.ui.probe;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the example in a real workbench in a child JVM, with this test bundle's Probe, and checks
 * what the probe reports.
 */
public class WorkbenchIT {
	private static final Map<String, String> REPORT = new HashMap<String, String>();

	@BeforeClass
	public static void runWorkbench() throws Exception {
		// Launcher itself is in target/example, and the jars listed in bundles.txt supply Equinox.
		String classPath = "target/example" + File.pathSeparator + new String(Files.readAllBytes(Paths.get("target/bundles.txt"))).trim();
		File log = new File("target/workbench.log");
		// The test-classes folder is a command-line path, so Launcher installs and starts it with
		// @start.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath,
				"com.quaterio.appfw.ui.example.Launcher", Paths.get("target/test-classes").toAbsolutePath().toString())
				.redirectErrorStream(true).redirectOutput(log).start();
		// After 120 seconds the process is killed; keys never printed give null and their tests
		// fail.
		if (!process.waitFor(120, TimeUnit.SECONDS)) {
			process.destroyForcibly();
		}
		for (String line : Files.readAllLines(log.toPath())) {
			if (line.startsWith("probe ")) {
				// "probe " is 6 characters, so probe removed=true yields key removed and value
				// true. The value runs to the end of the line, and a repeated key keeps its last
				// value.
				REPORT.put(line.substring(6, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
			}
		}
	}

	@Test
	public void theFrameworkStartsThePlugInThroughItsActivator() {
		assertEquals("true", REPORT.get("started"));
	}

	@Test
	public void booleanCellsShowThePlugInsCheckboxImages() {
		assertEquals("[true, true, true]", REPORT.get("images"));
		assertEquals("true", REPORT.get("registered"));
	}

	@Test
	public void theToolBarAndContextMenuHoldOwnAndContributedItems() {
		assertEquals("[Refresh, Remove]", REPORT.get("toolbar"));
		assertEquals("[Remove selected]", REPORT.get("popup"));
		// All four columns are checked before Done is unchecked, after which its width is 0.
		assertEquals("[true, true, true, true] done width 0", REPORT.get("columnsMenu"));
	}

	@Test
	public void handlersBehindBothKindsOfToolItemGetThisWidgetAndViewer() {
		assertEquals("true", REPORT.get("removed"));
		assertEquals("[y]", REPORT.get("ownItemRemoved"));
	}

	@Test
	public void aFocusedViewerBecomesTheEditorsSelectionProvider() {
		assertEquals("true", REPORT.get("selectionProvider"));
	}
}
