package com.huawei.cloud.servicestage.eclipse.tests;

import com.google.gson.JsonParser;
import com.rendarel.stubs.appservice.AppServiceServer;

import java.nio.file.Path;
import java.util.List;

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
			return WorkbenchIT.jobTests("workbench-server-it", ServerJobs.class,
					List.of("-Dappservice.endpoint=" + server.getEndpoint(), "-Dappservice.user=tester",
							"-Dappservice.password=test-password"));
		} finally {
			server.stop();
		}
	}
}
