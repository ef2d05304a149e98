/*
 * Supplies a JFace tree viewer with a hierarchy of root node, group nodes, model nodes and
 * contract nodes. The first time the viewer asks for elements of the view site, the provider
 * builds a hidden root, registers it with the plug-in activator, adds the default group and loads
 * the root's children. Later calls simply walk the node objects, and every parent link comes from
 * a back-reference stored in the child. Contracts whose status is DELETED are left out of a
 * model's children. The static loadRemote fills a given root from the request manager one level at
 * a time.
 */
package com.huawei.cloud.servicestage.eclipse.views;

import com.huawei.cloud.servicestage.client.model.AppContract;
import com.huawei.cloud.servicestage.client.model.AppGroup;
import com.huawei.cloud.servicestage.client.model.AppModel;
import com.huawei.cloud.servicestage.eclipse.Activator;
import com.huawei.cloud.servicestage.eclipse.common.Logger;
import com.huawei.cloud.servicestage.eclipse.common.RequestManager;
import com.huawei.cloud.servicestage.eclipse.models.AppContractNode;
import com.huawei.cloud.servicestage.eclipse.models.AppGroupNode;
import com.huawei.cloud.servicestage.eclipse.models.AppModelNode;
import com.huawei.cloud.servicestage.eclipse.models.ServiceStageRootNode;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.ui.IViewSite;

/**
 * Interprates a ServiceStageRootNode.
 */
public class ServiceStageViewContentProvider implements ITreeContentProvider {
	/**
	 * Created lazily by initialize on the first getElements call for the view site. It is never
	 * shown itself: its groups form the top level of the tree.
	 */
	private ServiceStageRootNode invisibleRoot;
	private IViewSite view;

	public ServiceStageViewContentProvider(IViewSite view) {
		this.view = view;
	}

	/**
	 * When the input is the view site, the root's groups are returned. Any other input is treated
	 * as a node and passed to getChildren.
	 */
	public Object[] getElements(Object parent) {
		if (parent.equals(this.view)) {
			if (invisibleRoot == null)
				initialize();
			return getChildren(invisibleRoot);
		}

		return getChildren(parent);
	}

	/**
	 * The root node and unknown objects return null, which marks them as top-level.
	 */
	public Object getParent(Object child) {
		if (child instanceof AppGroupNode) {
			return ((AppGroupNode) child).getRootNode();
		}
		if (child instanceof AppModelNode) {
			return ((AppModelNode) child).getAppGroupNode();
		}
		if (child instanceof AppContractNode) {
			return ((AppContractNode) child).getAppModelNode();
		}

		return null;
	}

	@SuppressWarnings("unchecked")
	public Object[] getChildren(Object parent) {
		if (parent instanceof ServiceStageRootNode)
			return ((ServiceStageRootNode) parent).getGroups().toArray();
		if (parent instanceof AppGroupNode)
			return ((AppGroupNode) parent).getModels().toArray();
		// Contracts marked DELETED stay in the model until a sync removes them, so they are
		// filtered here. A null status counts as visible, and the status match ignores case. The
		// HashSet does not keep the order of getContractNodes.
		if (parent instanceof AppModelNode) {
			Set<AppContractNode> visibleContracts = new HashSet<AppContractNode>();
			for (AppContractNode c : ((AppModelNode) parent).getContractNodes()) {
				if (c.getContract().getStatus() != null
						&& c.getContract().getStatus().equalsIgnoreCase("DELETED")) {
					continue;
				}
				visibleContracts.add(c);
			}

			return visibleContracts.toArray();
		}

		return new Object[0];
	}

	public boolean hasChildren(Object parent) {
		if (parent instanceof ServiceStageRootNode)
			return ((ServiceStageRootNode) parent).hasGroups();
		if (parent instanceof AppGroupNode)
			return ((AppGroupNode) parent).hasModels();
		// For models this reuses getChildren, so a model whose only contracts are DELETED shows no
		// expand arrow and matches its filtered list.
		if (parent instanceof AppModelNode)
			return getChildren(parent).length > 0;
		return false;
	}

	/// Creates the hidden root node with the default group and loads its children.
	private void initialize() {
		invisibleRoot = new ServiceStageRootNode("");
		Activator.getDefault().setRootNode(invisibleRoot);

		// I/O and core failures are only logged, and the root stays registered with whatever was
		// added before the failure.
		try {
			invisibleRoot.addGroup(AppGroupNode.getDefaultGroupNode());
			invisibleRoot.loadChildren();
		} catch (IOException | CoreException e) {
			Logger.exception(e);
		}
	}

	/**
	 * Sends one request for all groups, one per group for its models, and one per model for its
	 * contracts. An IOException while listing groups or models stops the rest of the load but
	 * keeps the nodes already added. Contract failures are caught per model in
	 * loadRemoteContracts, so the other models still load.
	 */
	public static void loadRemote(ServiceStageRootNode root) {
		try {
			for (Map.Entry<String, AppGroup> groupEntry : RequestManager.getInstance().getAppGroups().entrySet()) {
				String groupId = groupEntry.getKey();
				AppGroup group = groupEntry.getValue();
				AppGroupNode groupNode = new AppGroupNode(group);

				root.addGroup(groupNode);

				for (Map.Entry<String, AppModel> modelEntry : RequestManager.getInstance().getAppModels(groupId)
						.entrySet()) {
					String modelId = modelEntry.getKey();
					AppModel model = modelEntry.getValue();
					AppModelNode modelNode = new AppModelNode(model, false);
					groupNode.addModel(modelNode);

					loadRemoteContracts(modelNode, groupId, modelId);
				}
			}
		} catch (IOException e) {
			Logger.exception("Error in loading remote application services from ServiceStage", e);
		}
	}

	private static void loadRemoteContracts(AppModelNode modelNode, String groupId, String modelId) {
		try {
			for (Map.Entry<String, AppContract> contractEntry : RequestManager.getInstance()
					.getAppContracts(groupId, modelId).entrySet()) {
				AppContract contract = contractEntry.getValue();
				AppContractNode contractNode = new AppContractNode(contract, false);

				modelNode.addContractNode(contractNode);
			}
		} catch (IOException e) {
			Logger.exception("Error in loading remote application services from ServiceStage", e);
		}
	}
}
