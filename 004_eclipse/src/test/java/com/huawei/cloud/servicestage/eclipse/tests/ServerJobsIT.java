package com.huawei.cloud.servicestage.eclipse.tests;

import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonParser;
import com.rendarel.stubs.appservice.AppServiceServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

/**
 * Starts the stand-in application service on loopback with a group holding one DRAFT model, then a
 * real workbench pointed at it that runs ServerJobs; each job is reported as one test.
 */
class ServerJobsIT {

	@TestFactory
	List<DynamicTest> serverJobsInWorkbench() throws Exception {
		AppServiceServer server = AppServiceServer.start(0, Path.of("src/test/resources/app-service-test.json"));
		try {
			String auth = server.getStore().createAuthorization("Gitee", "tester", "gitee-pw", null).get("name")
					.getAsString();
			server.getStore().createModel("g-shop", JsonParser.parseString("{\"name\":\"billing\",\"version\":\"1.0\","
					+ "\"source\":{\"type\":\"Gitee\",\"repoUrl\":\"http://localhost/gitee/billing.git\","
					+ "\"repoRef\":\"master\",\"repoAuth\":\"" + auth + "\"},"
					+ "\"contracts\":[{\"name\":\"billing-api\",\"path\":\"api/billing.yaml\"}]}").getAsJsonObject());

			Path target = Path.of("target").toAbsolutePath();
			Path home = target.resolve("workbench-server-it");
			if (Files.exists(home)) {
				try (Stream<Path> walk = Files.walk(home)) {
					walk.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
				}
			}
			Files.createDirectories(home.resolve("tmp"));
			Path results = home.resolve("results.txt");
			Workbench wb = new Workbench(target, home);
			wb.assemble(target.resolve("test-classes"));
			List<String> args = new ArrayList<>();
			args.add("-Dss.test.class=" + ServerJobs.class.getName());
			args.add("-Dss.test.results=" + results);
			args.add("-Dss.test.tmp=" + home.resolve("tmp"));
			args.add("-Dss.test.only=" + System.getProperty("ss.test.only", ""));
			args.add("-Dappservice.endpoint=" + server.getEndpoint());
			args.add("-Dappservice.user=tester");
			args.add("-Dappservice.password=test-password");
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
		} finally {
			server.stop();
		}
	}
}
