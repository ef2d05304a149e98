package com.rendarel.apm.plugin.elasticsearch.restclient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helpers for requests made by the Elasticsearch low-level REST client.
 */
public final class EsUtils {

    /**
     * The cluster's node list ("host1:9200,host2:9200") in sorted order, so one cluster gives one
     * key whatever order its nodes were configured in. Null or blank input is returned as is.
     */
    public static String getOrderedEsNodes(String esClusterNodes) {
        if (esClusterNodes == null || esClusterNodes.trim().isEmpty()) {
            return esClusterNodes;
        }
        List<String> nodes = new ArrayList<String>();
        for (String node : esClusterNodes.split(",")) {
            if (!node.trim().isEmpty()) {
                nodes.add(node.trim());
            }
        }
        Collections.sort(nodes);
        return String.join(",", nodes);
    }
}
