package com.huawei.cloud.servicestage.client.model;

import com.google.gson.Gson;

/**
 * An application group on the server; the tree's top level. toString is the JSON cached as
 * "<id>.json".
 */
public class AppGroup {
	private String id;
	private String name;
	private String description;

	public static AppGroup newEmptyInstance() {
		return new AppGroup();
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String toString() {
		return new Gson().toJson(this);
	}
}
