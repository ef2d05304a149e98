package com.huawei.cloud.servicestage.eclipse.tests;

import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

/**
 * Starts a real workbench (under Xvfb when there is no display) with the plug-in, the EGit
 * stand-in and the test fragment, and reports each job WorkbenchJobs ran in it as one test.
 */
class WorkbenchIT {

	@TestFactory
	List<DynamicTest> jobsInWorkbench() throws Exception {
		Path target = Path.of("target").toAbsolutePath();
		Path home = target.resolve("workbench-it");
		deleteTree(home);
		Files.createDirectories(home.resolve("tmp"));
		Path results = home.resolve("results.txt");
		Workbench wb = new Workbench(target, home);
		wb.assemble(target.resolve("test-classes"));
		List<String> args = new ArrayList<>();
		args.add("-Dss.test.results=" + results);
		args.add("-Dss.test.tmp=" + home.resolve("tmp"));
		args.add("-Dss.test.only=" + System.getProperty("ss.test.only", ""));
		List<DynamicTest> tests = new ArrayList<>();
		for (String line : wb.runJobs(results, args)) {
			String[] parts = line.split("\t", 3);
			tests.add(DynamicTest.dynamicTest(parts[0], () -> {
				if (!"OK".equals(parts[1])) {
					fail(parts[2].replace('\u0001', '\n'));
				}
			}));
		}
		return tests;
	}

	private static void deleteTree(Path dir) throws Exception {
		if (Files.exists(dir)) {
			try (var walk = Files.walk(dir)) {
				walk.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
	}
}
