package com.huawei.cloud.servicestage.client.model;

import com.google.gson.Gson;

/**
 * A Git repository authorization kept on the server; status 0 means usable.
 */
public class AuthorizationVO {
	private String name;
	private String repoType;
	private String repoUser;
	private int status;

	public String getName() {
		return name;
	}

	public String getRepoType() {
		return repoType;
	}

	public String getRepoUser() {
		return repoUser;
	}

	public int getStatus() {
		return status;
	}

	public String toString() {
		return new Gson().toJson(this);
	}
}
