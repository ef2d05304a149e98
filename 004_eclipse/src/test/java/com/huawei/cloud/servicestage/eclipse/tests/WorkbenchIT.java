package com.huawei.cloud.servicestage.eclipse.tests;

import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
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
		return jobTests("workbench-it", WorkbenchJobs.class, List.of());
	}

	/**
	 * Assembles a fresh workbench under target/name, runs the jobs of the given class in it with
	 * the extra system properties, and reports each job as one test.
	 */
	static List<DynamicTest> jobTests(String name, Class<? extends WorkbenchJobs> jobs, List<String> jvmArgs)
			throws Exception {
		Path target = Path.of("target").toAbsolutePath();
		Path home = target.resolve(name);
		if (Files.exists(home)) {
			try (var walk = Files.walk(home)) {
				walk.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
		Files.createDirectories(home.resolve("tmp"));
		Path results = home.resolve("results.txt");
		Workbench wb = new Workbench(target, home);
		wb.assemble(target.resolve("test-classes"));
		List<String> args = new ArrayList<>(jvmArgs);
		args.add("-Dss.test.class=" + jobs.getName());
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
}
