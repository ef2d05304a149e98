/*
 * Top of the tree: holds group nodes keyed by group id and rebuilds them from plugin storage.
 * loadChildren treats each file returned for the storage root as a group and loads it through
 * AppGroupNode.load, which registers it here and saves it again; it then loads that group's
 * models, and a group that fails is logged and skipped. addGroup saves only the group's own file,
 * while saveAll writes every group with its models and contracts.
 */
package com.huawei.cloud.servicestage.eclipse.models;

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

public class ServiceStageRootNode extends TreeNode {
	public ServiceStageRootNode(String name) {
	}
	
	private Map<String, AppGroupNode> groups = new HashMap<String, AppGroupNode>();

	/**
	 * Models added to the group later are saved by AppGroupNode.addModel.
	 */
	public void addGroup(AppGroupNode group) throws IOException{
		groups.put(group.getGroup().getId(), group);
		group.setRootNode(this);
		group.save();
	}

	public void removeGroup(AppGroupNode group) throws IOException{
		group.clearCache();
		groups.remove(group.getGroup().getId());
		group.setRootNode(null);
	}

	public AppGroupNode getGroupNode(String id) {
		return groups.get(id);
	}
	
	public Collection<AppGroupNode> getGroups() {
		return groups.values();
	}

	public boolean hasGroups() {
		if(groups.size()>0){
			return true;
		}
		return false;
	}

	public String toString() {
		return "root";
	}

	public void saveAll() throws IOException{
		for(AppGroupNode group : this.getGroups()){
			group.saveAll();
		}
	}

	public void loadChildren() throws IOException, CoreException{
		String path = "./";
		List<File> files = Activator.getDefault().visitPluginFiles(new Path(path));
		for(File f : files){
			try{
				AppGroupNode groupNode = AppGroupNode.load(this, f.getName().replaceAll(".json", ""));
				groupNode.loadChildren();
			}catch(IOException | CoreException e){
				Logger.exception("Error loading AppGroup.", e);
			}
		}
	}
}
