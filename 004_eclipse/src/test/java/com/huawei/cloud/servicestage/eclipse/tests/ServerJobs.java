/*
 * Workbench jobs that drive the plug-in's commands, dialogs and wizard through its UI. Each job
 * then checks both the tree nodes and the server's copy, read through RequestManager. The job and
 * rule methods share state in name order. job02 makes the shop model and repository that job03
 * publishes and job05 configures. job04 marks billing for deletion, and rule01 approves that
 * deletion. sync and awaitSync wait for the sync jobs and for SyncHandler's lock, so each check
 * sees a finished sync.
 */
package com.huawei.cloud.servicestage.eclipse.tests;

import com.huawei.cloud.servicestage.client.model.AppContract;
import com.huawei.cloud.servicestage.client.model.AppModel;
import com.huawei.cloud.servicestage.eclipse.Activator;
import com.huawei.cloud.servicestage.eclipse.AppConfigWizardPage1;
import com.huawei.cloud.servicestage.eclipse.AppConfigWizardPage2;
import com.huawei.cloud.servicestage.eclipse.AppConfigWizardPage3;
import com.huawei.cloud.servicestage.eclipse.common.RequestManager;
import com.huawei.cloud.servicestage.eclipse.models.AppContractNode;
import com.huawei.cloud.servicestage.eclipse.models.AppModelNode;
import com.huawei.cloud.servicestage.eclipse.views.SyncHandler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISources;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;

/**
 * The plug-in's jobs that talk to the application service, run inside a real workbench by JobsApp
 * against the stand-in server that ServerJobsIT started (group "g-shop" holding the DRAFT model
 * "billing" with the contract "billing-api"). In name order, each job works on what the earlier
 * ones left.
 */
public class ServerJobs extends WorkbenchJobs {

	/**
	 * Sync work is recognized only by this job name; awaitJobs polls the job manager until no job
	 * with it remains.
	 */
	private static final String SYNC_JOB = "Running ServiceStage Sync";
	private static final String GROUP = "g-shop";

	/**
	 * Server-side state is read through this client and compared with what the tree shows after
	 * each command.
	 */
	private final RequestManager server = RequestManager.getInstance();

	/** Sync pulls the service's groups, models and contracts; a local edit goes back as an update. */
	public void job01Sync() throws Exception {
		// Opening the view first makes the tree viewer exist before its selection is cleared
		// below.
		ui(() -> handlers().executeCommand(CMD + "openView", null));
		ui(() -> {
			Activator.getDefault().getTreeViewer().setSelection(StructuredSelection.EMPTY);
			return null;
		});
		// The first sync runs with nothing selected; the later one, with billing selected, is the
		// one that must carry the local edit.
		sync();
		AppModelNode billing = model(GROUP, "billing");
		String id = billing.getModel().getId();
		check("DRAFT".equals(billing.getModel().getStatus()), "status from the server");
		check("api/billing.yaml".equals(contract(billing, "billing-api").getContract().getPath()), "contract pulled");
		// The model's cache file is named by group and server id, so the id read above locates it.
		check(stateFile(GROUP + "/" + id + ".json").isFile(), "model cached");

		// The edit goes straight onto the node's model, with no dialog, so only the sync can bring
		// it to the server.
		billing.getModel().setDescription("monthly invoices");
		select(billing);
		sync();
		AppModel remote = server.getAppModel(GROUP, id);
		check("monthly invoices".equals(remote.getDescription()), "description sent: " + remote);
		// Name and repository authorization still match the server's earlier values, showing the
		// update carried the description alone.
		check("billing".equals(remote.getName()) && "gitee-tester-1".equals(remote.getSource().getRepoAuth()),
				"only the changed field was replaced: " + remote);
	}

	/**
	 * A new local model is created on the server through the Git authorization dialog, with an
	 * authorization made there from a token; the model comes back as DRAFT with its contract.
	 */
	public void job02CreateOnServerThroughGitAuth() throws Exception {
		// The repository must exist first, since its absolute path becomes the model's local
		// repository path checked below.
		makeRepo();
		createShopModel(group(GROUP));

		// The dialog is told apart from other shells by the class name of its data object. Its
		// widgets are then reached through private fields by name, so renaming gitAuthCombo,
		// txtUser or txtPassword breaks this job.
		Shell auth = waitShell("Git authorization dialog",
				s -> s.getData().getClass().getName().endsWith("GitAuthDialog"));
		Object authDialog = ui(() -> auth.getData());
		ui(() -> {
			choose((Combo) field(authDialog, "gitAuthCombo"), "<Create New Authorization>");
			((Text) field(authDialog, "txtUser")).setText("tester");
			((Text) field(authDialog, "txtPassword")).setText("tok-1");
			return null;
		});
		click(auth, "Create Authorization");
		String chosen = ui(() -> ((Combo) field(authDialog, "gitAuthCombo")).getText());
		// After creation the combo must show the new authorization in its "user: id" text.
		check("tester: github-tester-2".equals(chosen), "new authorization selected: " + chosen);
		click(auth, "OK");

		// The model arrives asynchronously, so this waits for both its DRAFT status and at least
		// one contract node, which come from the server after creation.
		waitUntil("model created on the server", () -> {
			AppModelNode shop = findModel(GROUP, "shop");
			return shop != null && "DRAFT".equals(shop.getModel().getStatus()) && !shop.getContractNodes().isEmpty();
		});
		awaitJobs();
		AppModelNode shop = model(GROUP, "shop");
		String id = shop.getModel().getId();
		AppModel remote = server.getAppModel(GROUP, id);
		check("github-tester-2".equals(remote.getSource().getRepoAuth()), "authorization used: " + remote);
		// The local repository path stays local: the server copy has none, while the node keeps
		// the repository's absolute path.
		check(remote.getSource().getLocalRepoPath() == null, "local path not sent: " + remote);
		check(repo.getAbsolutePath().equals(shop.getModel().getSource().getLocalRepoPath()), "local path kept");
		AppContractNode orders = shop.getContractNodes().iterator().next();
		AppContract remoteContract = server.getAppContract(GROUP, id, orders.getContract().getId());
		check(remoteContract != null && "api/orders.yaml".equals(remoteContract.getPath()),
				"contract created with the model and pulled with its server id");
	}

	/** Publish sends the request; once approved on the server a sync shows NOT_DEPLOYED. */
	public void job03Publish() throws Exception {
		AppModelNode shop = model(GROUP, "shop");
		String id = shop.getModel().getId();
		select(shop);
		// awaitJobs lets any sync job started by the command finish before the local and server
		// statuses are read.
		ui(() -> handlers().executeCommand(CMD + "publishAppModel", null));
		awaitJobs();
		check("PENDING_PUBLISH".equals(model(GROUP, "shop").getModel().getStatus()), "pending locally");
		check("PENDING_PUBLISH".equals(server.getAppModel(GROUP, id).getStatus()), "pending on the server");

		// Approval goes through the server's admin route. Only the following sync brings the
		// resulting NOT_DEPLOYED status into the tree.
		approve(id);
		select(model(GROUP, "shop"));
		sync();
		check("NOT_DEPLOYED".equals(model(GROUP, "shop").getModel().getStatus()), "approved status synced");
	}

	/** A contract is deleted on the server at once; a model goes to PENDING_DELETE. */
	public void job04DeleteContractAndModel() throws Exception {
		AppModelNode billing = model(GROUP, "billing");
		String id = billing.getModel().getId();
		AppContractNode api = contract(billing, "billing-api");
		String contractId = api.getContract().getId();
		select(api);
		// Run asynchronously because the command waits on its question dialog, which is found and
		// answered on the next lines.
		async(() -> handlers().executeCommand(CMD + "deleteAppContract", null));
		Shell question = waitShell("Delete Contract");
		// With "Contract Only" the contract alone is deleted, and the server check below shows it
		// is gone at once rather than pending.
		click(question, "Contract Only");
		waitUntil("contract node removed", () -> billing.getContractNode(contractId) == null);
		awaitJobs();
		check(server.getAppContract(GROUP, id, contractId) == null, "contract gone from the server");

		select(billing);
		async(() -> handlers().executeCommand(CMD + "deleteAppModel", null));
		Shell confirm = waitShell("Delete");
		click(confirm, "OK");
		// the handler schedules its sync job only once the confirmation has returned
		waitUntil("pending locally", () -> "PENDING_DELETE".equals(billing.getModel().getStatus()));
		awaitJobs();
		// Unlike the contract, the model stays on the server marked PENDING_DELETE until approved,
		// which rule01 does.
		check("PENDING_DELETE".equals(server.getAppModel(GROUP, id).getStatus()), "pending on the server");
	}

	/**
	 * Configure Application on the project: the pages are filled from the catalog the handler
	 * loaded, Finish keeps the values, and the wizard opened again shows them; after Refresh,
	 * Cancel closes it.
	 */
	public void job05Configure() throws Exception {
		// The project is expected to have been made from job02's repository, named after the
		// model.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("shop");
		check(project.exists(), "project of the repository");
		Shell wizard = configure(project);
		WizardDialog dialog = ui(() -> (WizardDialog) wizard.getData());
		ui(() -> {
			AppConfigWizardPage1 page1 = (AppConfigWizardPage1) dialog.getCurrentPage();
			// The combo must hold exactly one entry, so any other catalog type showing up fails
			// the check.
			check(Arrays.asList(page1.getTypeCombo().getItems()).equals(Arrays.asList("Java (Java)")),
					"types from the catalog, Docker left out: " + Arrays.asList(page1.getTypeCombo().getItems()));
			page1.getNameText().setText("shop-app");
			choose(page1.getTypeCombo(), "Java (Java)");
			choose(page1.getCategoryCombo(), "Web application (Webapp)");
			return null;
		});
		click(wizard, "Next >");
		ui(() -> {
			AppConfigWizardPage2 page2 = (AppConfigWizardPage2) dialog.getCurrentPage();
			choose(page2.getSwrNamespaceCombo(), "team");
			choose(page2.getSwrRepoCombo(), "orders");
			// Combo items use the "label (id)" text; the saved settings below hold only ids, so
			// "dev (c1)" is kept as cce.id c1.
			choose(page2.getCceClusterCombo(), "dev (c1)");
			choose(page2.getCceNamespaceCombo(), "default");
			choose(page2.getVpcCombo(), "vpc-dev (v1)");
			// Choosing the VPC narrows the subnet combo to the cluster's single subnet, and
			// choosing the subnet narrows the ELB list.
			check(page2.getSubnetCombo().getItemCount() == 1, "only the cluster's subnet offered");
			choose(page2.getSubnetCombo(), "subnet-a (n1)");
			check(Arrays.asList(page2.getElbCombo().getItems()).equals(Arrays.asList("elb-a (e1)")),
					"ELBs of the subnet: " + Arrays.asList(page2.getElbCombo().getItems()));
			choose(page2.getElbCombo(), "elb-a (e1)");
			choose(page2.getSizeCombo(), "0.5 cores, 1 GB (SMALL)");
			return null;
		});
		click(wizard, "Next >");
		ui(() -> {
			AppConfigWizardPage3 page3 = (AppConfigWizardPage3) dialog.getCurrentPage();
			choose(page3.getDcsInstanceCombo(), "sessions (d1)");
			page3.getDcsPasswordText().setText("redis-pw");
			return null;
		});
		click(wizard, "Finish");
		waitUntil("wizard closed", () -> ui(wizard::isDisposed));

		// Values are saved in a dialog-settings section named after the project.
		IDialogSettings saved = Activator.getDefault().getDialogSettings().getSection("shop");
		check("shop-app".equals(saved.get("name")) && "Java".equals(saved.get("type"))
				&& "Webapp".equals(saved.get("category")), "page 1 kept");
		check("c1".equals(saved.get("cce.id")) && "v1".equals(saved.get("vpc.id"))
				&& "n1".equals(saved.get("vpc.parameters.subnet.id")) && "e1".equals(saved.get("elb.id"))
				&& "SMALL".equals(saved.get("size.id")) && "orders".equals(saved.get("swr_repo")), "page 2 kept");
		check("d1".equals(saved.get("distributed_session.id")), "page 3 kept");
		check(saved.get("distributed_session.parameters.password") == null, "password not in the dialog settings");

		// Opening the wizard again shows whether the saved values are read back into the pages.
		Shell again = configure(project);
		WizardDialog reopened = ui(() -> (WizardDialog) again.getData());
		String name = ui(() -> ((AppConfigWizardPage1) reopened.getCurrentPage()).getNameText().getText());
		check("shop-app".equals(name), "values read back: " + name);
		// Two Next clicks reach page 3, where the password field is.
		click(again, "Next >");
		click(again, "Next >");
		String password = ui(() -> ((AppConfigWizardPage3) reopened.getCurrentPage()).getDcsPasswordText().getText());
		check("redis-pw".equals(password), "password read back from the secure storage: " + password);
		// The Refresh button is triggered with a posted Selection event, asynchronously, because
		// it opens a Describe dialog that the next line must answer.
		async(() -> find(again, Button.class, b -> "Refresh".equals(b.getText())).notifyListeners(SWT.Selection, new Event()));
		click(waitShell("Describe"), "OK");
		click(again, "Cancel");
		waitUntil("wizard closed", () -> ui(again::isDisposed));
	}

	/**
	 * A model whose deletion the server approved is gone: the next sync drops it and its cache, a
	 * DRAFT one (from the server, no local repository) too.
	 */
	public void rule01ObjectGone() throws Exception {
		// Depends on job04 having left billing PENDING_DELETE; approving then removes it, and the
		// server reads it as null.
		AppModelNode billing = model(GROUP, "billing");
		String id = billing.getModel().getId();
		approve(id);
		check(server.getAppModel(GROUP, id) == null, "gone from the server reads as null");
		ui(() -> {
			Activator.getDefault().getTreeViewer().setSelection(StructuredSelection.EMPTY);
			return null;
		});
		// With nothing selected, this sync must drop the node and its cache file but keep the shop
		// model.
		sync();
		check(findModel(GROUP, "billing") == null, "node removed");
		check(!stateFile(GROUP + "/" + id + ".json").exists(), "cache removed");
		check(findModel(GROUP, "shop") != null, "other model kept");

		// Second case: a DRAFT model created directly on the server, with no local repository, is
		// pulled and then dropped once its deletion is approved.
		AppModel ledger = AppModel.newEmptyInstance();
		ledger.setName("ledger");
		ledger.getSource().setRepoAuth("gitee-tester-1");
		String ledgerId = server.createAppModel(GROUP, ledger);
		sync();
		check("DRAFT".equals(model(GROUP, "ledger").getModel().getStatus()), "DRAFT model pulled");
		server.deleteAppModel(GROUP, ledgerId);
		approve(ledgerId);
		sync();
		check(findModel(GROUP, "ledger") == null, "DRAFT model deleted on the server dropped");
	}

	/**
	 * With the server not answering, Sync shows the error, keeps the tree and can run again; a
	 * publish shows its failure and is sent by the next sync.
	 */
	public void rule02ServerNotAnswering() throws Exception {
		// The invoices model and its contract are created on the server and synced, so the node
		// exists before the server stops answering.
		AppModel draft = AppModel.newEmptyInstance();
		draft.setName("invoices");
		draft.getSource().setRepoAuth("gitee-tester-1");
		String draftId = server.createAppModel(GROUP, draft);
		AppContract api = AppContract.newEmptyInstance();
		api.setName("invoices-api");
		api.setPath("api/invoices.yaml");
		server.createAppContract(GROUP, draftId, api);
		sync();

		String endpoint = System.getProperty(RequestManager.ENDPOINT_PROPERTY);
		int closedPort;
		// The port comes from a socket closed right away, so nothing is expected to listen there
		// and requests fail to connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// The client reads its endpoint from this property. The finally block restores it, so the
		// final sync and later jobs reach the server again.
		System.setProperty(RequestManager.ENDPOINT_PROPERTY, "http://127.0.0.1:" + closedPort);
		try {
			ui(() -> handlers().executeCommand(CMD + "sync", null));
			Shell error = waitShell("Error");
			click(error, "OK");
			// awaitSync also waits for the sync lock, so the failed sync must release it or the
			// later sync could not start.
			awaitSync();
			check(findModel(GROUP, "shop") != null, "tree kept");

			select(model(GROUP, "invoices"));
			ui(() -> handlers().executeCommand(CMD + "publishAppModel", null));
			// A failed publish shows "Problem Occurred", and the model keeps PENDING_PUBLISH_LOCAL
			// so that a later sync can send it.
			click(waitShell("Problem Occurred"), "OK");
			awaitJobs();
			check("PENDING_PUBLISH_LOCAL".equals(model(GROUP, "invoices").getModel().getStatus()), "publish kept");
		} finally {
			System.setProperty(RequestManager.ENDPOINT_PROPERTY, endpoint);
		}
		sync();
		check(findModel(GROUP, "shop") != null, "sync works again");
		// Once the endpoint is restored, this sync carries the kept publish to the server.
		check("PENDING_PUBLISH".equals(server.getAppModel(GROUP, draftId).getStatus()), "publish sent by the sync");
	}

	// ---------------------------------------------------------------- helpers

	private void sync() throws Exception {
		// Runs the same sync command as the tree's action, then waits for it to finish fully.
		ui(() -> handlers().executeCommand(CMD + "sync", null));
		awaitSync();
	}

	/** Waits for the sync jobs to end and for SyncHandler to take new ones again. */
	private static void awaitSync() throws Exception {
		awaitJobs();
		// syncLock is a private static boolean of SyncHandler, read by reflection with a null
		// target. Renaming it breaks this helper.
		Field lock = SyncHandler.class.getDeclaredField("syncLock");
		lock.setAccessible(true);
		waitUntil("sync lock released", () -> {
			try {
				return !lock.getBoolean(null);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	private static void awaitJobs() throws InterruptedException {
		// Job.getJobManager().find(null) matches every job, so this polls until none carries the
		// sync job's name.
		waitUntil("sync jobs done",
				() -> Arrays.stream(Job.getJobManager().find(null)).noneMatch(j -> SYNC_JOB.equals(j.getName())));
	}

	/** Approves the model's pending request as an administrator of the service would. */
	private static void approve(String modelId) throws Exception {
		// The current endpoint property is used, so approval reaches the same server the client is
		// talking to.
		String endpoint = System.getProperty(RequestManager.ENDPOINT_PROPERTY);
		HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest
				.newBuilder(URI.create(endpoint + "/admin/app-groups/" + GROUP + "/app-models/" + modelId + "/approve"))
				.POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
		// Any status other than 200 fails the job, with the response body in the message.
		check(response.statusCode() == 200, "approved: " + response.body());
	}

	/** Runs Configure Application with the project selected and returns the wizard's shell. */
	private static Shell configure(IProject project) throws Exception {
		async(() -> {
			// The evaluation context's type belongs to a bundle the plug-in does not import, so it
			// is only reached reflectively.
			ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
			// createContextSnapshot(false) leaves out the current selection; the project is added
			// below as the selection, so the command sees it whatever is selected in the UI.
			Object context = handlers().createContextSnapshot(false);
			// Every public method named addVariable is invoked with the selection variable.
			for (Method m : context.getClass().getMethods()) {
				if (m.getName().equals("addVariable")) {
					m.invoke(context, ISources.ACTIVE_CURRENT_SELECTION_NAME, new StructuredSelection(project));
				}
			}
			for (Method m : handlers().getClass().getMethods()) {
				// The three-parameter overload takes the command, a null trigger event and the
				// context built above.
				if (m.getName().equals("executeCommandInContext") && m.getParameterCount() == 3) {
					m.invoke(handlers(), ParameterizedCommand.generateCommand(commands.getCommand(CMD + "configure"), null),
							null, context);
				}
			}
		});
		// The wizard shell is found by its title once the handler has finished opening it.
		Shell wizard = waitShell("Configure Application");
		// The loading progress dialog must be gone by then, showing the catalog the pages read has
		// finished loading.
		check(ui(() -> Arrays.stream(display().getShells()).noneMatch(s -> s.getData() instanceof ProgressMonitorDialog)),
				"loading dialog closed");
		return wizard;
	}
}
