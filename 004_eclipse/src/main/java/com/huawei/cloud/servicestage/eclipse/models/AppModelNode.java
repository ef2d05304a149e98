/*
 * Holds one application model, its contract nodes keyed by contract id, and a link to its group,
 * and stores the model as group-id/model-id.json beside a group-id/model-id directory of contract
 * files. Every path comes from the group's id, so the node must be attached with setAppGroupNode
 * before save, loadChildren, clearCache or delete. Contracts come either from cached JSON files
 * through loadChildren or from files found in the model's local repository, and each imported
 * contract gets a fresh id prefixed "local-". toString labels the model with its status for
 * display.
 */
package com.huawei.cloud.servicestage.eclipse.models;

import com.google.gson.Gson;
import com.huawei.cloud.servicestage.client.model.AppContract;
import com.huawei.cloud.servicestage.client.model.AppModel;
import com.huawei.cloud.servicestage.eclipse.Activator;
import com.huawei.cloud.servicestage.eclipse.common.Logger;
import com.huawei.cloud.servicestage.eclipse.common.Util;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;

public class AppModelNode extends TreeNode {
	 
	/**
	 * Keyed by contract id, so adding the same id again replaces the node in the map.
	 */
	private Map<String, AppContractNode> contracts = new HashMap<String, AppContractNode>();
	private AppModel model;
	private AppGroupNode groupNode;

	public static final String STATUS_DRAFT = "DRAFT";
	public static final String STATUS_LOCAL = "LOCAL";

	public AppModelNode(AppModel model, boolean local) {
		this.setModel(model);
	}
	
	public AppModelNode(AppModel model) {
		this(model, true);
	}
	
	/**
	 * The contract must be attached before save, because it builds its file path from this model
	 * and its group.
	 */
	public void addContractNode(AppContractNode contract) throws IOException{
		contracts.put(contract.getContract().getId(), contract);
		contract.setAppModelNode(this);
		contract.save();
	}

	public void removeContractNode(AppContractNode contract) throws IOException{
		contract.clearCache();
		contracts.remove(contract.getContract().getId());
		contract.setAppModelNode(null);
	}

	public AppContractNode getContractNode(String id) {
		return contracts.get(id);
	}
	
	public Collection<AppContractNode> getContractNodes() {
		return contracts.values();
	}

	public boolean hasContractNodes() {
		if(contracts.size()>0){
			return true;
		}
		return false;
	}

	public AppModel getModel() {
		return model;
	}

	public void setModel(AppModel model) {
		this.model = model;
	}

	public void setAppGroupNode(AppGroupNode group) {
		this.groupNode = group;
	}
	
	public AppGroupNode getAppGroupNode() {
		return this.groupNode;
	}

	/**
	 * A status that Util.isEmpty reports as empty shows as LOCAL, and a trailing _LOCAL is
	 * removed, so a model named app with status DRAFT_LOCAL shows as "app (DRAFT)".
	 */
	public String toString() {
		String status = model.getStatus();
		if(Util.isEmpty(status)){
			status = STATUS_LOCAL;
		}
		if(status.endsWith("_LOCAL")){
			status = status.replace("_LOCAL", "");
		}
		return model.getName() + " (" + status + ")";
	}

	public void save() throws IOException{
		String groupId = getAppGroupNode().getGroup().getId();
		String modelId = getModel().getId();
		String path = groupId + '/' + modelId + ".json";
		String content = model.toString();
		Activator act = Activator.getDefault();
		act.writeToPluginFile(path, content);
	}

	public void saveAll() throws IOException{
		this.save();
		for(AppContractNode contract : this.getContractNodes()){
			contract.save();
		}
	}

	/**
	 * Reads the model file, then addModel attaches the node and writes it back through saveAll;
	 * its contracts are read only later, by loadChildren.
	 */
	public static AppModelNode load(AppGroupNode group, String modelId) throws IOException{
		String groupId = group.getGroup().getId();
		AppModel model = loadFromCache(groupId, modelId);
		AppModelNode modelNode = new AppModelNode(model);
		group.addModel(modelNode);
		return modelNode;
	}

	public static AppModel loadFromCache(String groupId, String modelId) throws IOException {
		String path = groupId + '/' + modelId + ".json";
		String content = Activator.getDefault().readPluginFile(path);
		return new Gson().fromJson(content, AppModel.class);
	}

	/**
	 * Loads each file under group-id/model-id as a contract whose id is the file name without
	 * ".json"; an IOException for one file is logged and skipped.
	 */
	public void loadChildren() throws IOException, CoreException{
		String groupId = this.groupNode.getGroup().getId();
		String modelId = this.model.getId();
		String path = groupId + '/' + modelId;
		List<File> files = Activator.getDefault().visitPluginFiles(new Path(path));
		for(File f : files){
			try{
				AppContractNode.load(this, f.getName().replaceAll(".json", ""));
			}catch(IOException e){
				Logger.exception("Error in loading AppContract.", e);
			}
		}
	}

	/**
	 * Does nothing when the model has no local repository path. Each file returned by
	 * findAllYamlFiles becomes a contract named by its full file name, with a random id and a path
	 * from Util.getContractLocalPath. addContractNode saves each one at once.
	 */
	public void importAllContracts() throws IOException, CoreException{
		String repoPath = model.getSource().getLocalRepoPath();
		if (Util.isEmpty(repoPath)) {
			return;
		}
		/** create all contracts in appModel */
		Collection<File> yamlFiles = Activator.getDefault().findAllYamlFiles(new File(repoPath));
		for (File f : yamlFiles) {
			AppContract contract = AppContract.newEmptyInstance();
			contract.setName(f.getName());
			contract.setId("local-" + UUID.randomUUID().toString());
			String relativePath = Util.getContractLocalPath(f.getAbsolutePath(), repoPath);
			contract.setPath(relativePath);
			this.addContractNode(new AppContractNode(contract));
		}
	}

	public void importContract(String filePath) throws IOException, CoreException{
		String repoPath = model.getSource().getLocalRepoPath();
		if(Util.isEmpty(repoPath)){
			return;
		}
		File f = new File(filePath);
		AppContract contract = AppContract.newEmptyInstance();
		// Unlike importAllContracts, this name drops the extension, so orders.yaml becomes orders;
		// a name without a dot makes lastIndexOf return -1 and substring throw.
		contract.setName(f.getName().substring(0, f.getName().lastIndexOf('.')));
		contract.setId("local-" + UUID.randomUUID().toString());
		filePath = Util.getContractLocalPath(filePath, repoPath);
		contract.setPath(filePath);
		this.addContractNode(new AppContractNode(contract));
	}

	/**
	 * Clears the files first, then detaches each contract, then the group removes this model,
	 * which clears its files once more.
	 */
	public void delete() throws IOException{
		this.clearCache();
		this.deleteChildren();
		this.groupNode.removeModel(this);
	}

	public void clearCache() throws IOException{
		this.clearChildrenCache();
		String groupId = this.getAppGroupNode().getGroup().getId();
		String modelId = this.getModel().getId();
		String filePath = groupId + '/' + modelId + ".json";
		String dirPath = groupId + '/' + modelId;
		Activator.getDefault().deletePluginFile(filePath);
		Activator.getDefault().deletePluginFile(dirPath);
	}

	public void clearChildrenCache() throws IOException{
		for(AppContractNode contract : this.getContractNodes().toArray(new AppContractNode[0])){
			contract.clearCache();
		}
	}

	public void deleteChildren() throws IOException{
		// Loops over an array copy because each contract.delete removes its own entry from the
		// map.
		for(AppContractNode contract : this.getContractNodes().toArray(new AppContractNode[0])){
			contract.delete();
		}
	}
}
