package com.huawei.cloud.servicestage.client.model;

import com.google.gson.Gson;

import java.util.Objects;

/**
 * A contract (OpenAPI file) of an application model; path is relative to the model's local
 * repository. toString is the JSON cached as "<groupId>/<modelId>/<id>.json".
 */
public class AppContract implements Cloneable {
	private String id;
	private String name;
	private String path;
	private String status;

	public static AppContract newEmptyInstance() {
		return new AppContract();
	}

	/**
	 * The fields of local that differ from remote (name, path), or null when there is nothing to
	 * send.
	 */
	public static AppContract getUpdate(AppContract remote, AppContract local) {
		AppContract update = new AppContract();
		boolean changed = false;
		if (!Objects.equals(remote.getName(), local.getName())) {
			update.setName(local.getName());
			changed = true;
		}
		if (!Objects.equals(remote.getPath(), local.getPath())) {
			update.setPath(local.getPath());
			changed = true;
		}
		return changed ? update : null;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public AppContract clone() {
		try {
			return (AppContract) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public String toString() {
		return new Gson().toJson(this);
	}
}
