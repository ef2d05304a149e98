package com.huawei.cloud.servicestage.client.model;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * An application model (application service). toString is the JSON cached as
 * "<groupId>/<id>.json"; contracts are only filled when a model is sent for creation.
 */
public class AppModel implements Cloneable {
	private String id;
	private String name;
	private String description;
	private String version;
	private String status;
	private AppSource source;
	private List<AppContract> contracts;

	public static AppModel newEmptyInstance() {
		AppModel model = new AppModel();
		model.setSource(new AppSource());
		return model;
	}

	/**
	 * The fields of local that differ from remote (name, description, version), or null when
	 * there is nothing to send.
	 */
	public static AppModel getUpdate(AppModel remote, AppModel local) {
		AppModel update = new AppModel();
		boolean changed = false;
		if (!Objects.equals(remote.getName(), local.getName())) {
			update.setName(local.getName());
			changed = true;
		}
		if (!Objects.equals(remote.getDescription(), local.getDescription())) {
			update.setDescription(local.getDescription());
			changed = true;
		}
		if (!Objects.equals(remote.getVersion(), local.getVersion())) {
			update.setVersion(local.getVersion());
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public AppSource getSource() {
		return source;
	}

	public void setSource(AppSource source) {
		this.source = source;
	}

	public void setContracts(List<AppContract> contracts) {
		this.contracts = contracts;
	}

	/**
	 * The source and the contract list are copied, so the clone can be changed on its own.
	 */
	public AppModel clone() {
		try {
			AppModel copy = (AppModel) super.clone();
			if (source != null) {
				copy.source = source.clone();
			}
			if (contracts != null) {
				copy.contracts = new ArrayList<>();
				for (AppContract c : contracts) {
					copy.contracts.add(c.clone());
				}
			}
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public String toString() {
		return new Gson().toJson(this);
	}
}
