package com.huawei.cloud.servicestage.client.model;

import com.google.gson.Gson;

/**
 * A container cluster that an application can be deployed to, with the network it sits in.
 */
public class CCECluster {
	private String name;
	private String vpcId;
	private String subnetId;

	public String getName() {
		return name;
	}

	public String getVpcId() {
		return vpcId;
	}

	public String getSubnetId() {
		return subnetId;
	}

	public String toString() {
		return new Gson().toJson(this);
	}
}
