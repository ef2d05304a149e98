package com.huawei.cloud.servicestage.eclipse.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.rendarel.stubs.appservice.AppServiceServer;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The client's own rules, against the stand-in service on loopback: a token the service no longer
 * knows is replaced, and a refresh that fails keeps the catalog the wizard pages read.
 */
class RequestManagerTest {

	private static final Path DATA = Path.of("src/test/resources/app-service-test.json");

	@BeforeAll
	static void credentials() {
		System.setProperty(RequestManager.USER_PROPERTY, "tester");
		System.setProperty(RequestManager.PASSWORD_PROPERTY, "test-password");
	}

	@Test
	void tokenUnknownToTheServiceIsRenewed() throws Exception {
		AppServiceServer first = AppServiceServer.start(0, DATA);
		AppServiceServer second = AppServiceServer.start(0, DATA);
		try {
			System.setProperty(RequestManager.ENDPOINT_PROPERTY, first.getEndpoint());
			RequestManager.getInstance().getAppGroups();
			// the second service never issued the token the client holds
			System.setProperty(RequestManager.ENDPOINT_PROPERTY, second.getEndpoint());
			assertEquals("Shop Services", RequestManager.getInstance().getAppGroups().get("g-shop").getName());
		} finally {
			first.stop();
			second.stop();
		}
	}

	@Test
	void failedRefreshKeepsTheCatalog() throws Exception {
		AppServiceServer server = AppServiceServer.start(0, DATA);
		System.setProperty(RequestManager.ENDPOINT_PROPERTY, server.getEndpoint());
		try {
			RequestManager.getInstance().refresh(null);
		} finally {
			server.stop();
		}
		assertThrows(IOException.class, () -> RequestManager.getInstance().refresh(null));
		assertEquals("v1", RequestManager.getInstance().getCCEClusters().get("c1").getVpcId());
		assertEquals("s1", RequestManager.getInstance().getSubnets("v1").get("n1").getSubnetId());
	}
}
