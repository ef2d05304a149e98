/*
 * Wraps one application contract as a leaf under a model node and stores it as a JSON file in
 * plugin storage at group-id/model-id/contract-id.json. That path is built from the parent model
 * and its group, so save and clearCache need the node attached through setAppModelNode first,
 * which AppModelNode.addContractNode does before saving. The static loaders read files back with
 * Gson: load also attaches the node and saves it again, and the two-argument loadFromCache lists a
 * model directory under the Eclipse state location.
 */
package com.huawei.cloud.servicestage.eclipse.models;

import com.google.gson.Gson;
import com.huawei.cloud.servicestage.client.model.AppContract;
import com.huawei.cloud.servicestage.eclipse.Activator;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class AppContractNode extends TreeNode {
	private AppModelNode modelNode;
	private AppContract contract;

	public AppContractNode(AppContract contract, boolean local) {
		setContract(contract);
	}

	public AppContractNode(AppContract contract) {
		this(contract, true);
	}

	public void setAppModelNode(AppModelNode model) {
		modelNode = model;
	}

	public AppModelNode getAppModelNode() {
		return modelNode;
	}

	public AppContract getContract() {
		return contract;
	}

	public void setContract(AppContract contract) {
		this.contract = contract;
	}

	public String toString() {
		return contract.getName();
	}

	/**
	 * Writes contract.toString() as the content; for group g1, model m1 and contract c1 the file
	 * is g1/m1/c1.json. A node not yet attached to a model, or a model not attached to a group,
	 * makes the getter chain throw NullPointerException.
	 */
	public void save() throws IOException{
		String groupId = getAppModelNode().getAppGroupNode().getGroup().getId();
		String modelId = getAppModelNode().getModel().getId();
		String contractId = getContract().getId();
		String path = groupId + '/' + modelId + '/' + contractId + ".json";
		String content = contract.toString();
		Activator act = Activator.getDefault();
		act.writeToPluginFile(path, content);
		
	}

	/**
	 * Builds the node from the cached file, then addContractNode attaches it and writes it back to
	 * the same path.
	 */
	public static AppContractNode load(AppModelNode model, String contractId) throws IOException {
		String groupId = model.getAppGroupNode().getGroup().getId();
		String modelId = model.getModel().getId();
		AppContract contract = loadFromCache(groupId, modelId, contractId);
		AppContractNode contractNode = new AppContractNode(contract);
		model.addContractNode(contractNode);
		return contractNode;
	}
	
	public static AppContract loadFromCache(String groupId, String modelId, String contractId) throws IOException{
		String path = groupId + '/' + modelId + '/' + contractId + ".json";
		String content = Activator.getDefault().readPluginFile(path);
		return new Gson().fromJson(content, AppContract.class);
	}

	/**
	 * Returns null when the group/model directory is absent and an empty list when File.list
	 * fails; otherwise it returns one parsed contract per directory entry.
	 */
	public static List<AppContract> loadFromCache(String groupId, String modelId) throws IOException{
		Bundle bundle = Platform.getBundle("com.huawei.cloud.servicestage.eclipse");
		IPath stateLoc = Platform.getStateLocation(bundle);
		File contractDir = stateLoc.append(groupId + File.separator + modelId).toFile();
		if(!contractDir.exists() || !contractDir.isDirectory()){
			return null;
		}
		List<AppContract> lstContracts = new LinkedList<AppContract>();
		String[] contracts = contractDir.list();
		if(contracts == null){
			return lstContracts;
		}
		for(String contractName : contracts){
			String contractPath = groupId + File.separator + modelId + File.separator + contractName;
			String content = Activator.getDefault().readPluginFile(contractPath);
			AppContract contract =  new Gson().fromJson(content, AppContract.class);
			lstContracts.add(contract);
		}
		return lstContracts;
	}

	/**
	 * Deletes the file first, then detaches from the model, which clears the cache again and drops
	 * the map entry by contract id.
	 */
	public void delete() throws IOException{
		this.clearCache();
		this.modelNode.removeContractNode(this);
	}

	public void clearCache() throws IOException{
		String groupId = getAppModelNode().getAppGroupNode().getGroup().getId();
		String modelId = getAppModelNode().getModel().getId();
		String contractId = getContract().getId();
		String path = groupId + '/' + modelId + '/' + contractId + ".json";
		Activator.getDefault().deletePluginFile(path);
	}
}
