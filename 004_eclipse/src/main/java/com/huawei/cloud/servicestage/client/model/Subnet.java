package com.huawei.cloud.servicestage.client.model;

import com.google.gson.Gson;

/**
 * A subnet of a VPC; subnetId is the id load balancers refer to.
 */
public class Subnet {
	private String name;
	private String subnetId;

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
