/*
 * Holds one application group and its model nodes, and mirrors them to plugin storage as
 * group-id.json plus a group-id directory for the models' files. Adding a model attaches it and
 * saves it with its contracts. Removing or deleting a model clears its files before dropping the
 * map entry, so the ids must still resolve at that point. loadChildren rebuilds the subtree from
 * the files under the group directory and logs and skips any model that fails; a fixed group with
 * id "0" stands for local services.
 */
package com.huawei.cloud.servicestage.eclipse.models;

import com.google.gson.Gson;
import com.huawei.cloud.servicestage.client.model.AppGroup;
import com.huawei.cloud.servicestage.eclipse.Activator;
import com.huawei.cloud.servicestage.eclipse.common.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;

/**
 * This class presents an application group in the tree and holds its application models.
 * It also provides the default group for local services.
 */
public class AppGroupNode extends TreeNode {
	/**
	 * Keyed by model id, so adding a model whose id is already present replaces the earlier node.
	 */
	private Map<String, AppModelNode> models = new HashMap<String, AppModelNode>();
	private ServiceStageRootNode root;
	private AppGroup group;

	public static final String DEFAULT_GROUP_ID = "0";

	public AppGroupNode(AppGroup group, boolean local) {
		this.setGroup(group);
	}

	public AppGroupNode(AppGroup group) {
		this(group, true);
	}

	public AppModelNode getModelNode(String id) {
		return models.get(id);
	}

	/**
	 * The model goes into the map and gets this group before saveAll runs, because its file path
	 * is built from the group id.
	 */
	public void addModel(AppModelNode model) throws IOException {
		models.put(model.getModel().getId(), model);
		model.setAppGroupNode(this);
		model.saveAll();
	}

	public void removeModel(AppModelNode model) throws IOException {
		model.clearCache();
		models.remove(model.getModel().getId());
		model.setAppGroupNode(null);
	}

	public Collection<AppModelNode> getModels() {
		return models.values();
	}

	public boolean hasModels() {
		if (models.size() > 0) {
			return true;
		}
		return false;
	}

	public void setRootNode(ServiceStageRootNode serviceStageRoot) {
		this.root = serviceStageRoot;
	}

	public ServiceStageRootNode getRootNode() {
		return this.root;
	}

	public AppGroup getGroup() {
		return group;
	}

	public void setGroup(AppGroup group) {
		this.group = group;
	}

	public String toString() {
		return group.getName();
	}

	public void save() throws IOException {
		String groupId = getGroup().getId();
		String path = groupId + ".json";
		String content = group.toString();
		Activator act = Activator.getDefault();
		act.writeToPluginFile(path, content);
	}

	public void saveAll() throws IOException {
		this.save();
		for (AppModelNode model : this.getModels()) {
			model.saveAll();
		}
	}

	public static AppGroupNode load(ServiceStageRootNode rootNode, String groupId) throws IOException {
		AppGroup group = loadFromCache(groupId);
		AppGroupNode groupNode = new AppGroupNode(group);
		rootNode.addGroup(groupNode);
		return groupNode;
	}

	public static AppGroup loadFromCache(String groupId) throws IOException {
		String path = groupId + ".json";
		String content = Activator.getDefault().readPluginFile(path);
		return new Gson().fromJson(content, AppGroup.class);
	}

	/**
	 * Treats each file returned for the group path as a model: removing ".json" from the name
	 * gives the model id, so m1.json gives m1. That model then loads its own contracts, and a
	 * failure for one model is logged while the loop goes on.
	 */
	public void loadChildren() throws IOException, CoreException {
		String groupId = this.getGroup().getId();
		String path = groupId;
		List<File> files = Activator.getDefault().visitPluginFiles(new Path(path));
		for (File f : files) {
			try {
				AppModelNode modelNode = AppModelNode.load(this, f.getName().replaceAll(".json", ""));
				modelNode.loadChildren();
			} catch (IOException | CoreException e) {
				Logger.exception("Error in loading AppModel", e);
			}
		}
	}

	/**
	 * Clears the files, then deletes each model, then the root drops this group and clears its
	 * files once more.
	 */
	public void delete() throws IOException {
		this.clearCache();
		this.deleteChildren();
		this.getRootNode().removeGroup(this);
	}

	public void deleteChildren() throws IOException {
		// Loops over an array copy because each model.delete removes its own entry from the
		// HashMap, and changing the live values view during iteration would throw
		// ConcurrentModificationException.
		for (AppModelNode model : getModels().toArray(new AppModelNode[0])) {
			model.delete();
		}
	}

	/**
	 * Builds a new node on each call, not attached to any root and not saved until it is added to
	 * one.
	 */
	public static AppGroupNode getDefaultGroupNode() {
		AppGroup defaultModelsGroup = AppGroup.newEmptyInstance();
		defaultModelsGroup.setName("Local Services");
		defaultModelsGroup.setId(DEFAULT_GROUP_ID);
		defaultModelsGroup.setDescription("Store local application services");
		AppGroupNode defaultModelsGroupNode = new AppGroupNode(defaultModelsGroup);
		return defaultModelsGroupNode;
	}

	/**
	 * Clears the children's files first, then the group's own JSON file and its directory.
	 */
	public void clearCache() throws IOException {
		this.clearChildrenCache();
		String groupId = this.getGroup().getId();
		String filePath = groupId + ".json";
		String dirPath = groupId;
		Activator.getDefault().deletePluginFile(filePath);
		Activator.getDefault().deletePluginFile(dirPath);
	}

	public void clearChildrenCache() throws IOException {
		for(AppModelNode modelNode : this.getModels().toArray(new AppModelNode[0])) {
			modelNode.clearCache();
		}
	}
}
