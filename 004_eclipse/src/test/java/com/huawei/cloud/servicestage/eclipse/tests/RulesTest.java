/*
 * Plain JUnit tests, run without a workbench. They round-trip combo text through Util.formatEntry
 * and getEntry and check getContractLocalPath on paths inside, relative to and beside a
 * repository. They also check that the getUpdate methods give null when nothing sent differs, and
 * otherwise an update holding only the changed field.
 */
package com.huawei.cloud.servicestage.eclipse.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.huawei.cloud.servicestage.client.model.AppContract;
import com.huawei.cloud.servicestage.client.model.AppModel;
import com.huawei.cloud.servicestage.eclipse.common.Util;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The rules the jobs rest on that need no workbench: combo entry text, contract paths and the
 * partial updates Sync sends.
 */
class RulesTest {

	@Test
	void comboEntryTextReadsBackToItsId() {
		// The label itself ends in a parenthesis. getEntry splits at the last " (", so "Default
		// (private) (subnet-1)" still yields id subnet-1 and the whole label.
		String text = Util.formatEntry("subnet-1", "Default (private)");
		Map.Entry<String, String> entry = Util.getEntry(text);
		assertEquals("subnet-1", entry.getKey());
		assertEquals("Default (private)", entry.getValue());
		// The Map.Entry overload puts the entry's key in the parentheses, so that key is what
		// reads back as the id.
		assertEquals("ServiceComb", Util.getEntry(Util.formatEntry(Map.entry("ServiceComb", "Micro service"))).getKey());
		// an empty combo (nothing loaded yet) still gives an entry
		assertNotNull(Util.getEntry(""));
	}

	@Test
	void contractPathIsRelativeToTheRepository() {
		// Built with getAbsolutePath so the expected paths match what getContractLocalPath
		// computes on any file system.
		String repo = new File("/tmp/repo").getAbsolutePath();
		assertEquals("api" + File.separator + "orders.yaml",
				Util.getContractLocalPath(repo + File.separator + "api" + File.separator + "orders.yaml", repo));
		// An already relative path is returned exactly as given, separators included.
		assertEquals("api/orders.yaml", Util.getContractLocalPath("api/orders.yaml", repo));
		// a sibling folder sharing the prefix is outside the repository
		String outside = repo + "2" + File.separator + "x.yaml";
		// The prefix test is against the repository path plus a separator, so ".../repo2/x.yaml"
		// does not match ".../repo".
		assertEquals(outside, Util.getContractLocalPath(outside, repo));
	}

	@Test
	void updatesCarryOnlyChangedFields() {
		AppModel remote = AppModel.newEmptyInstance();
		remote.setName("shop");
		remote.setVersion("1.0");
		remote.setStatus("DRAFT");
		// Status and local path are changed only on the clone; neither counts toward an update.
		AppModel local = remote.clone();
		local.setStatus("PENDING_PUBLISH_LOCAL");
		local.getSource().setLocalRepoPath("/tmp/repo");
		assertNull(AppModel.getUpdate(remote, local), "status and local path are not sent");
		assertNull(remote.getSource().getLocalRepoPath(), "a clone's source is its own");

		local.setDescription("front");
		AppModel update = AppModel.getUpdate(remote, local);
		// The update's toString is JSON holding only the changed field.
		assertEquals("{\"description\":\"front\"}", update.toString());

		AppContract c = AppContract.newEmptyInstance();
		c.setName("orders");
		c.setPath("api/orders.yaml");
		AppContract moved = c.clone();
		moved.setPath("api/v2/orders.yaml");
		assertNotSame(c, moved);
		assertNull(AppContract.getUpdate(c, c.clone()));
		// Only the path differs between the two contracts, so the update holds just that field.
		assertEquals("{\"path\":\"api/v2/orders.yaml\"}", AppContract.getUpdate(c, moved).toString());
	}
}
