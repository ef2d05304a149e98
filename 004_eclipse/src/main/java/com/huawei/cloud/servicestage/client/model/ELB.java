package com.huawei.cloud.servicestage.client.model;

import com.google.gson.Gson;

/**
 * A load balancer, with the subnet id it listens in.
 */
public class ELB {
	private String id;
	private String name;
	private String subnetId;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getSubnetId() {
		return subnetId;
	}

	public String toString() {
		return new Gson().toJson(this);
	}
}
