package com.huawei.cloud.servicestage.client.model;

import com.google.gson.Gson;

/**
 * The code source of an application model: the Git repository type, remote URL, branch, the
 * authorization name used on the server and the local clone (kept only on this machine).
 */
public class AppSource implements Cloneable {
	private String type;
	private String repoUrl;
	private String repoRef;
	private String repoAuth;
	private String localRepoPath;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getRepoUrl() {
		return repoUrl;
	}

	public void setRepoUrl(String repoUrl) {
		this.repoUrl = repoUrl;
	}

	public String getRepoRef() {
		return repoRef;
	}

	public void setRepoRef(String repoRef) {
		this.repoRef = repoRef;
	}

	public String getRepoAuth() {
		return repoAuth;
	}

	public void setRepoAuth(String repoAuth) {
		this.repoAuth = repoAuth;
	}

	public String getLocalRepoPath() {
		return localRepoPath;
	}

	public void setLocalRepoPath(String localRepoPath) {
		this.localRepoPath = localRepoPath;
	}

	public AppSource clone() {
		try {
			return (AppSource) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public String toString() {
		return new Gson().toJson(this);
	}
}
