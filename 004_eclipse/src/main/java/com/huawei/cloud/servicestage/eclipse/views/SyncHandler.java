/*
 * Runs a background sync between the local node tree and the remote service when the command
 * fires. execute takes a static lock so only one sync runs at a time, picks the job's scope from
 * the tree selection (everything, one group, one model or one contract) and schedules the job. A
 * listener refreshes the tree on the UI thread and then releases the lock. Each level first saves
 * local state and fetches remote data, adds nodes that exist only remotely, and then reconciles
 * every local node by creating, updating, deleting or publishing it on the server, or by removing
 * it locally. Group id "0" is skipped at every level.
 */
package com.huawei.cloud.servicestage.eclipse.views;

import com.huawei.cloud.servicestage.client.model.AppContract;
import com.huawei.cloud.servicestage.client.model.AppGroup;
import com.huawei.cloud.servicestage.client.model.AppModel;
import com.huawei.cloud.servicestage.eclipse.Activator;
import com.huawei.cloud.servicestage.eclipse.common.RequestManager;
import com.huawei.cloud.servicestage.eclipse.common.Util;
import com.huawei.cloud.servicestage.eclipse.models.AppContractNode;
import com.huawei.cloud.servicestage.eclipse.models.AppGroupNode;
import com.huawei.cloud.servicestage.eclipse.models.AppModelNode;
import com.huawei.cloud.servicestage.eclipse.models.ServiceStageRootNode;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

public class SyncHandler extends AbstractHandler {

	/**
	 * Static, so it is shared by all handler instances. Each execute overwrites it, and the jobs
	 * read it to get the shell for dialogs.
	 */
	private static IWorkbenchWindow window;
	/**
	 * Guarded by the synchronized getSyncLock and releaseSyncLock. It is true from a successful
	 * execute until the job-done listener runs.
	 */
	private static boolean syncLock = false;
	private static final String JOB_NAME = "Running ServiceStage Sync";
	private static RequestManager requestManager = RequestManager.getInstance();

	private static void setWindow(IWorkbenchWindow window) {
		SyncHandler.window = window;
	}

	/**
	 * The constructor.
	 */
	public SyncHandler() {
		// Deliberately left blank
	}

	/**
	 * the command has been executed, so extract the needed information
	 * from the application context.
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {

		// If another sync holds the lock, the command returns and does nothing. The lock is
		// released only in the job-done listener below.
		if (!getSyncLock()) {
			return 0;
		}
		SyncHandler.setWindow(HandlerUtil.getActiveWorkbenchWindowChecked(event));
		ISelection selection = Activator.getDefault().getTreeViewer().getSelection();
		Job syncJob = null;
		// A multiple selection falls back to a full sync. So does a selection of the root, of
		// nothing, or of any other object.
		if (ServiceStageView.isMultipSelection(selection)) {
			syncJob = createSyncJob();
		} else {
			Object obj = ServiceStageView.getSelection(selection);
			if (obj instanceof AppGroupNode) {
				AppGroupNode groupNode = (AppGroupNode) obj;
				syncJob = createAppGroupSyncJob(groupNode);
			} else if (obj instanceof AppModelNode) {
				AppModelNode modelNode = (AppModelNode) obj;
				syncJob = createAppModelSyncJob(modelNode);
			} else if (obj instanceof AppContractNode) {
				AppContractNode contractNode = (AppContractNode) obj;
				syncJob = createAppContractSyncJob(contractNode);
			} else {
				syncJob = createSyncJob();
			}
		}

		// done runs on a job thread. syncExec blocks until the UI thread has refreshed the tree,
		// so the lock is freed only after the refresh.
		syncJob.addJobChangeListener(new JobChangeAdapter() {
			public void done(IJobChangeEvent event) {
				Display.getDefault().syncExec(refreshTree());
				releaseSyncLock();
			}
		});
		syncJob.setUser(true);
		syncJob.setPriority(Job.LONG);
		syncJob.schedule();
		return 0;
	}

	/**
	 * Test-and-set under the class monitor, so two concurrent callers can never both get true.
	 */
	private static synchronized boolean getSyncLock() {
		if (!syncLock) {
			syncLock = true;
			return true;
		} else {
			return false;
		}
	}

	private static synchronized boolean releaseSyncLock() {
		if (syncLock) {
			syncLock = false;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Must run on the UI thread. It re-applies the current selection after the refresh so the
	 * viewer updates the selection against the refreshed elements.
	 */
	public static Runnable refreshTree() {
		return new Runnable() {
			public void run() {
				Activator.getDefault().getTreeViewer().refresh();
				if (Activator.getDefault().getTreeViewer().getSelection() != null) {
					Activator.getDefault().getTreeViewer()
							.setSelection(Activator.getDefault().getTreeViewer().getSelection());
				}
			}
		};
	}

	/**
	 * sync all groups.
	 */
	private Job createSyncJob() {
		return new Job(JOB_NAME) {
			protected IStatus run(IProgressMonitor monitor) {
				// Progress reports 10 of 100 units at the start and the other 90 only on success.
				// Errors open a dialog and the job still returns OK, so the done listener always
				// runs.
				monitor.beginTask(JOB_NAME, 100);
				monitor.worked(10);

				try {
					runSync(SyncHandler.window.getShell());
					monitor.worked(90);

				} catch (Exception e) {
					Util.showJobExceptionDialog("Error Syncing.", SyncHandler.window.getShell(), e);
				}

				return Status.OK_STATUS;
			}
		};
	}

	private Job createAppGroupSyncJob(final AppGroupNode groupNode) {
		return new Job(JOB_NAME) {
			protected IStatus run(IProgressMonitor monitor) {
				monitor.beginTask(JOB_NAME, 100);
				monitor.worked(10);
				String groupId = groupNode.getGroup().getId();
				// Group "0" returns before saving or contacting the server.
				if (groupId.equals("0")) {
					return Status.OK_STATUS;
				}
				try {
					AppGroup remoteGroup = requestManager.getAppGroup(groupId);
					ServiceStageRootNode root = Activator.getDefault().getRootNode();
					// The whole root is saved, not only this group, before the group is
					// reconciled.
					root.saveAll();
					syncAppGroup(root, groupNode, remoteGroup, SyncHandler.window.getShell());
					monitor.worked(90);

				} catch (Exception e) {
					Util.showJobExceptionDialog("Error Syncing.", SyncHandler.window.getShell(), e);
				}

				return Status.OK_STATUS;
			}
		};
	}

	private Job createAppModelSyncJob(final AppModelNode modelNode) {
		return new Job(JOB_NAME) {
			protected IStatus run(IProgressMonitor monitor) {
				monitor.beginTask(JOB_NAME, 100);
				monitor.worked(10);
				String groupId = modelNode.getAppGroupNode().getGroup().getId();
				String modelId = modelNode.getModel().getId();
				if (groupId.equals("0")) {
					return Status.OK_STATUS;
				}

				try {
					// Local state is saved before the remote model is fetched and compared.
					modelNode.saveAll();
					AppModel remoteModel = requestManager.getAppModel(groupId, modelId);
					AppGroupNode groupNode = modelNode.getAppGroupNode();
					syncAppModel(groupId, groupNode, remoteModel, modelNode, SyncHandler.window.getShell());
					monitor.worked(90);

				} catch (Exception e) {
					Util.showJobExceptionDialog("Error Syncing.", SyncHandler.window.getShell(), e);
				}

				return Status.OK_STATUS;
			}
		};
	}

	private Job createAppContractSyncJob(final AppContractNode contractNode) {
		return new Job(JOB_NAME) {
			protected IStatus run(IProgressMonitor monitor) {
				monitor.beginTask(JOB_NAME, 100);
				monitor.worked(10);
				String groupId = contractNode.getAppModelNode().getAppGroupNode().getGroup().getId();
				if (groupId.equals("0")) {
					return Status.OK_STATUS;
				}
				AppModelNode modelNode = contractNode.getAppModelNode();
				String modelId = modelNode.getModel().getId();
				String contractId = contractNode.getContract().getId();

				try {
					contractNode.save();
					AppContract remoteContract = requestManager.getAppContract(groupId, modelId, contractId);
					syncAppContract(groupId, modelNode, remoteContract, contractNode);
					monitor.worked(90);

				} catch (Exception e) {
					Util.showJobExceptionDialog("Error Syncing.", SyncHandler.window.getShell(), e);
				}

				return Status.OK_STATUS;
			}
		};
	}

	/**
	 * Fetches the groups once and adds nodes for groups that exist only remotely. Each group node
	 * is then reconciled with its remote counterpart, or with null if the server no longer has it.
	 */
	private static void runSync(Shell shell) throws IOException {
		ServiceStageRootNode root = Activator.getDefault().getRootNode();
		root.saveAll();
		Map<String, AppGroup> remoteGroups = requestManager.getAppGroups();
		for (AppGroup remoteGroup : remoteGroups.values()) {
			if (root.getGroupNode(remoteGroup.getId()) == null) {
				root.addGroup(new AppGroupNode(remoteGroup));
			}
		}
		// Takes a snapshot because syncAppGroup may remove groups from the root during the loop.
		AppGroupNode[] groupNodeArray = root.getGroups().toArray(new AppGroupNode[root.getGroups().size()]);
		for (AppGroupNode groupNode : groupNodeArray) {
			AppGroup remoteGroup = remoteGroups.get(groupNode.getGroup().getId());

			syncAppGroup(root, groupNode, remoteGroup, shell);
		}
	}

	/**
	 * A group missing remotely is removed locally. Otherwise its models go through the same
	 * add-then-reconcile pattern, again over an array snapshot because models may be removed or
	 * replaced.
	 */
	private static void syncAppGroup(ServiceStageRootNode root, AppGroupNode groupNode, AppGroup remoteGroup,
			Shell shell) throws IOException {
		String groupId = groupNode.getGroup().getId();
		if (groupId.equals("0")) {
			return;
		}
		if (remoteGroup == null) {
			root.removeGroup(groupNode);
			return;
		}

		Map<String, AppModel> remoteModels = requestManager.getAppModels(groupNode.getGroup().getId());
		for (AppModel remoteModel : remoteModels.values()) {
			if (groupNode.getModelNode(remoteModel.getId()) == null) {
				groupNode.addModel(new AppModelNode(remoteModel));
			}
		}

		AppModelNode[] modelNodeArray = groupNode.getModels().toArray(new AppModelNode[groupNode.getModels().size()]);
		for (AppModelNode modelNode : modelNodeArray) {
			AppModel remoteModel = remoteModels.get(modelNode.getModel().getId());
			syncAppModel(groupId, groupNode, remoteModel, modelNode, shell);
		}
	}

	/**
	 * Shows the Git auth dialog on the UI thread. A Runnable cannot return a value, so the name is
	 * passed back through the list, and empty names are not added.
	 */
	private static Runnable getGitAuthName(final String localRepoPath, final String repoUrl, final String repoType,
			final List<String> authContainer, final Shell shell) {
		return new Runnable() {
			public void run() {
				GitAuthHandler gitAuthHandler = new GitAuthHandler();
				String authName = gitAuthHandler.handleGitAuth(localRepoPath, repoUrl, repoType, shell);
				if (Util.isNotEmpty(authName)) {
					authContainer.add(authName);
				}
			}
		};
	}

	/**
	 * Creates on the server a model that exists only locally. It returns null, leaving the model
	 * local, when the Git auth step yields no name. Otherwise the local node is replaced in the
	 * group by a new node built from the server-side copy.
	 */
	private static AppModelNode createAppModel(String groupId, AppGroupNode groupNode, AppModelNode modelNode, Shell shell)
			throws IOException {
		final List<String> authContainer = new LinkedList<>();
		String repoUrl = modelNode.getModel().getSource().getRepoUrl();
		String repoType = modelNode.getModel().getSource().getType();
		String localRepoPath = modelNode.getModel().getSource().getLocalRepoPath();

		Display.getDefault().syncExec(getGitAuthName(localRepoPath, repoUrl, repoType, authContainer, shell));

		if (authContainer.size() == 0) {
			return null;
		}

		modelNode.getModel().getSource().setRepoAuth(authContainer.get(0));
		// The local repository path is cleared before cloning so the create request does not carry
		// it. It is restored on the clone after the request.
		modelNode.getModel().getSource().setLocalRepoPath(null);

		AppModel remoteModel = modelNode.getModel().clone();

		// The local contracts are attached to the clone so they are sent together with the new
		// model.
		if (modelNode.getContractNodes() != null && !modelNode.getContractNodes().isEmpty()) {
			List<AppContract> contracts = modelNode.getContractNodes().stream()
					.map(contractNode -> contractNode.getContract()).collect(Collectors.toList());
			remoteModel.setContracts(contracts);
		}

		String remoteModelId = requestManager.createAppModel(groupId, remoteModel);
		remoteModel.setId(remoteModelId);
		remoteModel.setStatus("DRAFT");
		remoteModel.getSource().setLocalRepoPath(localRepoPath);
		// Contracts are dropped from the stored copy after creation. The caller then reloads them
		// through syncAppContracts.
		remoteModel.setContracts(null);
		groupNode.removeModel(modelNode);
		modelNode = new AppModelNode(remoteModel);
		groupNode.addModel(modelNode);
		modelNode.deleteChildren();

		return modelNode;
	}

	public static void syncAppModel(String groupId, AppGroupNode groupNode, AppModel remoteModel, AppModelNode modelNode,
			Shell shell) throws IOException {

		if (groupId.equals("0")) {
			return;
		}
		// A model missing on the server is deleted locally, unless it exists only locally (empty
		// status, LOCAL or DRAFT_LOCAL). In that case it is created on the server.
		if (remoteModel == null) {
			if (!List.of("", "LOCAL", "DRAFT_LOCAL").contains(modelNode.getModel().getStatus())) {
				modelNode.delete();
				return;
			}
			modelNode = createAppModel(groupId, groupNode, modelNode, shell);
			if (modelNode == null) {
				return;
			}
		} else {
			// Read before the update is pushed. For example, with a local status of
			// PENDING_PUBLISH_LOCAL and a remote status of DRAFT, the differences are sent first,
			// then the model is published and marked PENDING_PUBLISH. After that the model is
			// re-fetched and its remote status overwrites the local one.
			String localStatus = modelNode.getModel().getStatus();
			handleAppModelUpdate(groupId, remoteModel, modelNode);

			if (localStatus.startsWith("PENDING_")) {
				modelNode = handleAppModelPendingStatus(groupId, remoteModel, localStatus, modelNode);
				// Re-fetched because a delete or publish changed the server state. A null result
				// means the model is gone, and the node is deleted below.
				remoteModel = requestManager.getAppModel(groupId, remoteModel.getId());
			}

			if (remoteModel == null) {
				modelNode.delete();
				return;
			}
			modelNode.getModel().setStatus(remoteModel.getStatus());
			modelNode.save();
		}
		// Reached both for newly created models and for existing ones, so contracts are always
		// reconciled against the model's current id.
		syncAppContracts(groupId, modelNode);
	}

	private static void handleAppModelUpdate(String groupId, AppModel remoteModel, AppModelNode modelNode)
			throws IOException {
		// An update request is sent only when getUpdate returns a non-null difference.
		AppModel updateModel = AppModel.getUpdate(remoteModel, modelNode.getModel());
		if (updateModel != null) {
			requestManager.updateAppModel(groupId, remoteModel.getId(), updateModel);
		}
	}

	private static AppModelNode handleAppModelPendingStatus(String groupId, AppModel remoteModel,
			String localStatus, AppModelNode modelNode) throws IOException {
		String remoteStatus = remoteModel.getStatus();
		// If the server already reports a PENDING_ status, no request is repeated. Local pending
		// statuses other than these two send nothing.
		if (!remoteStatus.startsWith("PENDING_")) {
			if (localStatus.equals("PENDING_DELETE_LOCAL")) {
				requestManager.deleteAppModel(groupId, remoteModel.getId());
				modelNode.getModel().setStatus("PENDING_DELETE");
			} else if (localStatus.equals("PENDING_PUBLISH_LOCAL")) {
				requestManager.publishAppModel(groupId, remoteModel.getId());
				modelNode.getModel().setStatus("PENDING_PUBLISH");
			}
		}
		return modelNode;
	}

	private static void syncAppContracts(String groupId, AppModelNode modelNode) throws IOException {
		Map<String, AppContract> remoteContracts = requestManager.getAppContracts(groupId, modelNode.getModel().getId());
		for (AppContract remoteContract : remoteContracts.values()) {
			if (modelNode.getContractNode(remoteContract.getId()) == null) {
				modelNode.addContractNode(new AppContractNode(remoteContract));
			}
		}
		// Takes a snapshot because syncAppContract removes and re-adds contract nodes in this
		// model.
		AppContractNode[] contractNodesArray = modelNode.getContractNodes()
				.toArray(new AppContractNode[modelNode.getContractNodes().size()]);
		for (AppContractNode contractNode : contractNodesArray) {
			AppContract remoteContract = remoteContracts.get(contractNode.getContract().getId());
			syncAppContract(groupId, modelNode, remoteContract, contractNode);
		}
	}

	public static void syncAppContract(String groupId, AppModelNode modelNode, AppContract remoteContract,
			AppContractNode contractNode) throws IOException {
		if (groupId.equals("0")) {
			return;
		}
		// A locally DELETED contract is deleted on the server only if it still exists there, and
		// it is removed locally in either case.
		if ("DELETED".equalsIgnoreCase(contractNode.getContract().getStatus())) {
			if (remoteContract != null) {
				requestManager.deleteAppContract(groupId, modelNode.getModel().getId(),
						contractNode.getContract().getId());
			}
			contractNode.delete();
			return;
		}
		// The status is cleared before it is sent or compared, so a DELETED marker never reaches a
		// create or update request.
		contractNode.getContract().setStatus(null);
		// When the contract is missing remotely, it is created on the server. The old node's cache
		// is cleared, and the node is replaced by one built from a clone that carries the server
		// id.
		if (remoteContract == null) {
			String remoteContractId = requestManager.createAppContract(groupId, modelNode.getModel().getId(),
					contractNode.getContract());
			remoteContract = contractNode.getContract().clone();
			remoteContract.setId(remoteContractId);
			contractNode.clearCache();
			modelNode.removeContractNode(contractNode);
			contractNode = new AppContractNode(remoteContract);
			modelNode.addContractNode(contractNode);
		} else {
			AppContract updateContract = AppContract.getUpdate(remoteContract, contractNode.getContract());
			if (updateContract != null) {
				requestManager.updateAppContract(groupId, modelNode.getModel().getId(),
						contractNode.getContract().getId(), updateContract);

			}
		}
	}
}
