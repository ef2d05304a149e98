/*
 * Drives the plug-in inside a running workbench as a user would: each public job or rule method
 * runs commands through the handler service, fills wizard pages by reading their private widgets
 * reflectively, presses buttons by firing Selection events, and then checks the tree, the cache
 * files under the plug-in state location and the Git repository under tmp. All widget work goes
 * through ui, which blocks until the UI thread ran it, or async, which does not wait, for commands
 * that open a modal dialog. The test thread then polls with waitUntil and waitShell. The jobs
 * share state across calls: makeRepo in job01 builds the repository that job02 turns into the
 * model "shop" in group "0", job10 moves that model to "g1", and job11 and job12 delete it and
 * then the group.
 */
package com.huawei.cloud.servicestage.eclipse.tests;

import com.huawei.cloud.servicestage.client.model.AppContract;
import com.huawei.cloud.servicestage.client.model.AppModel;
import com.huawei.cloud.servicestage.eclipse.Activator;
import com.huawei.cloud.servicestage.eclipse.models.AppContractNode;
import com.huawei.cloud.servicestage.eclipse.models.AppGroupNode;
import com.huawei.cloud.servicestage.eclipse.models.AppModelNode;
import com.huawei.cloud.servicestage.eclipse.views.NodeDragListener;
import com.huawei.cloud.servicestage.eclipse.views.NodeDropListener;
import com.huawei.cloud.servicestage.eclipse.views.ServiceStageView;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jgit.api.Git;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * The plug-in's jobs, run inside a real workbench by JobsApp, in name order: each job works on what
 * the earlier ones left (the cached group "g1", the model "shop" in a Git repository).
 */
public class WorkbenchJobs {

	/**
	 * Command ids are this prefix plus a short name, e.g. CMD + "openView".
	 */
	protected static final String CMD = "com.huawei.cloud.servicestage.eclipse.";
	/**
	 * Milliseconds; waitUntil and so waitShell give up after 30 s.
	 */
	protected static final long TIMEOUT = 30_000;

	/**
	 * Set by WorkbenchIT.jobTests to the run's tmp folder; the initializer runs at construction,
	 * so a missing property fails there.
	 */
	protected final java.nio.file.Path tmp = java.nio.file.Path.of(System.getProperty("ss.test.tmp"));
	/**
	 * Every repo-relative contract path in the checks, such as api/orders.yaml, is resolved
	 * against this folder.
	 */
	protected final File repo = tmp.resolve("shop").toFile();

	// ---------------------------------------------------------------- jobs

	/** The view opens from its command and shows the cached tree; DELETED contracts stay hidden. */
	public void job01OpenViewAndBrowseCache() throws Exception {
		// The repository must exist before job02 picks it in the create wizard.
		makeRepo();
		Activator act = Activator.getDefault();
		// Cache layout as rule01 confirms it: a group is g.json, its models g/m.json and their
		// contracts g/m/c.json; c2 carries status DELETED so it can be checked as hidden.
		act.writeToPluginFile("g1.json", "{\"id\":\"g1\",\"name\":\"Shop Group\"}");
		act.writeToPluginFile("g1/m1.json", "{\"id\":\"m1\",\"name\":\"orders\",\"status\":\"DRAFT\",\"source\":{}}");
		act.writeToPluginFile("g1/m1/c1.json", "{\"id\":\"c1\",\"name\":\"orders-api\",\"path\":\"api/orders.yaml\"}");
		act.writeToPluginFile("g1/m1/c2.json", "{\"id\":\"c2\",\"name\":\"old-api\",\"status\":\"DELETED\"}");

		ui(() -> handlers().executeCommand(CMD + "openView", null));
		// expandAll makes the items of nested models and contracts exist before collect walks the
		// tree.
		List<String> labels = ui(() -> {
			TreeViewer viewer = Activator.getDefault().getTreeViewer();
			viewer.expandAll();
			List<String> all = new ArrayList<>();
			collect(viewer.getTree().getItems(), all);
			return all;
		});
		check(labels.contains("Local Services"), "default group shown: " + labels);
		// A model's label carries its status in parentheses, so the DRAFT model m1 shows as
		// "orders (DRAFT)".
		check(labels.contains("Shop Group") && labels.contains("orders (DRAFT)") && labels.contains("orders-api"),
				"cached group, model and contract shown: " + labels);
		check(!labels.contains("old-api"), "deleted contract hidden: " + labels);
	}

	/** The create wizard adds a LOCAL model with the picked contract and a workspace project. */
	public void job02CreateAppModel() throws Exception {
		// Group "0" is the group the model is created in and cached under, as the 0/<id>.json
		// check shows.
		createShopModel(group("0"));

		AppModelNode shop = model("0", "shop");
		check("LOCAL".equals(shop.getModel().getStatus()), "status LOCAL");
		// makeRepo creates the branch master, so the wizard's first branch item must be stored as
		// "master" and not as refs/heads/master.
		check("master".equals(shop.getModel().getSource().getRepoRef()), "branch name kept without refs/heads");
		// The origin URL that makeRepo sets contains /github/, and no type is chosen in the
		// wizard.
		check("GitHub".equals(shop.getModel().getSource().getType()), "repo type guessed from the URL");
		check(shop.getContractNodes().size() == 1
				&& "api/orders.yaml".equals(shop.getContractNodes().iterator().next().getContract().getPath()),
				"one contract, path relative to the repo");
		check(stateFile("0/" + shop.getModel().getId() + ".json").isFile(), "model cached");
		check(Activator.projectExists(repo.getAbsolutePath()), "workspace project created");
	}

	/** The create-contract wizard adds the node, writes a default file and opens it. */
	public void job03CreateContract() throws Exception {
		select(model("0", "shop"));
		async(() -> handlers().executeCommand(CMD + "createAppContract", null));
		// The empty title matches any dialog; the create-contract wizard is the only one open
		// here.
		Shell shell = waitShell("");
		// A JFace Window stores itself as its shell's data, which is how the WizardDialog is
		// reached.
		WizardDialog dialog = (WizardDialog) ui(shell::getData);
		ui(() -> {
			Object page = dialog.getCurrentPage();
			((Text) field(page, "name")).setText("payments");
			((Text) field(page, "filePath")).setText(new File(repo, "api/payments.yaml").getAbsolutePath());
			return null;
		});
		// Finish writes the file, adds the node and opens the editor; the dialog is disposed only
		// afterwards, so waitUntil waits for that before any check.
		click(shell, "Finish");
		waitUntil("wizard closed", () -> ui(shell::isDisposed));

		File file = new File(repo, "api/payments.yaml");
		check(file.isFile() && Files.readString(file.toPath()).contains("swagger: \"2.0\""), "default contract written");
		// contract matches by name prefix, so "payments" finds the node just added.
		check(contract(model("0", "shop"), "payments").getContract().getPath().equals("api/payments.yaml"),
				"contract node added with a repo-relative path");
		check("payments.yaml".equals(ui(() -> page().getActiveEditor().getEditorInput().getName())), "editor opened");
	}

	/** Open Contract opens the contract file in an editor. */
	public void job04OpenContract() throws Exception {
		// false closes without save prompts, so the active editor afterwards can only be the one
		// Open Contract opens.
		ui(() -> page().closeAllEditors(false));
		// Prefix match: the contract picked from api/orders.yaml in job02 is found by "orders".
		select(contract(model("0", "shop"), "orders"));
		ui(() -> handlers().executeCommand(CMD + "openAppContract", null));
		IEditorPart editor = ui(() -> page().getActiveEditor());
		check(editor != null && "orders.yaml".equals(ui(() -> editor.getEditorInput().getName())), "orders.yaml open");
	}

	/** Edits in the side pane go to the model; choosing a local repository saves it at once. */
	public void job05EditDetails() throws Exception {
		AppModelNode shop = model("0", "shop");
		select(shop);
		ServiceStageView view = view();
		ui(() -> {
			((Text) field(view, "appModelNodeGroupDescText")).setText("shop front");
			// The repository path is cleared first, so a localRepoPath in the cache can only come
			// from the combo choice below.
			shop.getModel().getSource().setLocalRepoPath(null);
			choose((Combo) field(view, "appModelNodeGroupLocalGitRepoCombo"), repo.getAbsolutePath());
			return null;
		});
		check("shop front".equals(shop.getModel().getDescription()), "description edited in memory");
		// Reads the cached model JSON back to prove the choice was saved without any further
		// action.
		String cached = Activator.getDefault().readPluginFile("0/" + shop.getModel().getId() + ".json");
		check(cached.contains("shop front") && cached.contains("localRepoPath"), "saved with the chosen repo: " + cached);
	}

	/**
	 * Stubs come from openapi-generator and from the ServiceComb generator, imported as projects;
	 * each renders its own templates of the same names.
	 */
	public void job06GenerateContractStub() throws Exception {
		// Both stubs go into new projects named here; the checks below look them up in the
		// workspace root by these names.
		generate("Spring", "shop-spring");
		generate("ServiceComb-Spring", "shop-sc");
		IProject spring = ResourcesPlugin.getWorkspace().getRoot().getProject("shop-spring");
		IProject sc = ResourcesPlugin.getWorkspace().getRoot().getProject("shop-sc");
		check(spring.exists() && spring.getFile("pom.xml").exists(), "openapi-generator project imported");
		check(sc.exists() && hasJava(sc.getLocation().toFile()), "ServiceComb stub project imported");
		// Each generator lays out its sources differently: openapi-generator under
		// org/openapitools/api, the ServiceComb one under the contract's own package.
		check(Files.readString(spring.getLocation().toFile().toPath().resolve("src/main/java/org/openapitools/api/OrdersApi.java"))
				.contains("by OpenAPI Generator"), "openapi-generator's templates");
		check(Files.readString(sc.getLocation().toFile().toPath().resolve("src/main/java/orders/OrdersApi.java"))
				.contains("by the swagger code generator program (2.4.53)"), "swagger-codegen's templates");
	}

	/** The merge wizard shows the plan of a contract against the project's code and writes it. */
	public void job07MergeContract() throws Exception {
		select(contract(model("0", "shop"), "orders"));
		async(() -> handlers().executeCommand(CMD + "mergeContract", null));
		Shell shell = waitShell("Merge Contract");
		List<String> rows = ui(() -> {
			List<String> all = new ArrayList<>();
			// The predicate accepts any tree, so the first Tree in the dialog, the plan, is read.
			collect(find(shell, org.eclipse.swt.widgets.Tree.class, t -> true).getItems(), all);
			return all;
		});
		check(rows.contains("Endpoints") && rows.stream().anyMatch(r -> r.contains("/orders")), "plan shown: " + rows);
		click(shell, "Finish");
		waitUntil("wizard closed", () -> ui(shell::isDisposed));
		// api/orders.yaml has the endpoint /orders/{id} that the controller lacks; after Finish it
		// must appear as a mapping in some Java file under src.
		check(javaSources().stream().anyMatch(src -> src.contains("\"/orders/{id}\"")),
				"the contract's new endpoint written into the project's code");
	}

	/** The Git Staging and Git Repositories views open (EGit stand-in). */
	public void job08OpenGitViews() throws Exception {
		ui(() -> handlers().executeCommand(CMD + "openGitStaging", null));
		IViewPart staging = ui(() -> page().findView("org.eclipse.egit.ui.StagingView"));
		check(staging != null, "staging view open");
		select(model("0", "shop"));
		ServiceStageView view = view();
		ui(() -> {
			((Link) field(view, "link")).notifyListeners(SWT.Selection, new Event());
			return null;
		});
		IViewPart repos = ui(() -> page().findView("org.eclipse.egit.ui.RepositoriesView"));
		check(repos != null, "repositories view open");
	}

	/** "Contract and File" on a local model removes the node, its cache and the file. */
	public void job09DeleteContract() throws Exception {
		AppModelNode shop = model("0", "shop");
		AppContractNode payments = contract(shop, "payments");
		select(payments);
		async(() -> handlers().executeCommand(CMD + "deleteAppContract", null));
		Shell shell = waitShell("Delete Contract");
		// The dialog offers to delete only the contract or the contract with its file; this button
		// tests the second.
		click(shell, "Contract and File");
		waitUntil("dialog closed", () -> ui(shell::isDisposed));
		// getContractNode looks up by contract id and gives null once the node is gone.
		check(shop.getContractNode(payments.getContract().getId()) == null, "node removed");
		check(!new File(repo, "api/payments.yaml").exists(), "file deleted");
		check(!stateFile("0/" + shop.getModel().getId() + "/" + payments.getContract().getId() + ".json").exists(),
				"cache removed");
	}

	/** A local model dragged onto another group moves there, with its cache. */
	public void job10DragModelToGroup() throws Exception {
		AppModelNode shop = model("0", "shop");
		AppGroupNode g1 = group("g1");
		select(shop);
		ui(() -> {
			TreeViewer viewer = Activator.getDefault().getTreeViewer();
			// SWT drag and drop events can only be built around its internal DNDEvent, hence
			// dndEvent; dragSetData fills drag.data from the current selection.
			DragSourceEvent drag = dndEvent(DragSourceEvent.class, viewer);
			new NodeDragListener(viewer).dragSetData(drag);
			NodeDropListener drop = new NodeDropListener(viewer);
			// The drop event carries no target item, so g1 reaches the drop listener only through
			// this validateDrop call, which must precede drop.
			drop.validateDrop(g1, DND.DROP_MOVE, null);
			DropTargetEvent event = dndEvent(DropTargetEvent.class, viewer);
			event.data = drag.data;
			drop.drop(event);
			return null;
		});
		String id = shop.getModel().getId();
		// Identity, not equality: the same node object must now sit in g1 and be gone from group
		// "0".
		check(g1.getModelNode(id) == shop && group("0").getModelNode(id) == null, "model moved to g1");
		check(stateFile("g1/" + id + ".json").isFile() && !stateFile("0/" + id + ".json").exists(), "cache moved");
	}

	/** Deleting a local model removes it and its cache after the confirmation. */
	public void job11DeleteAppModel() throws Exception {
		AppModelNode shop = model("g1", "shop");
		String id = shop.getModel().getId();
		select(shop);
		async(() -> handlers().executeCommand(CMD + "deleteAppModel", null));
		Shell shell = waitShell("Delete");
		click(shell, "OK");
		// The delete runs after the dialog closes, so the test polls rather than checking at once.
		waitUntil("model removed", () -> group("g1").getModelNode(id) == null);
		// Both the model file g1/<id>.json and its contract folder g1/<id> must be gone.
		check(!stateFile("g1/" + id + ".json").exists() && !stateFile("g1/" + id).exists(), "cache removed");
	}

	/** Deleting a group removes it, its models and their cache; the local group cannot go. */
	public void job12DeleteAppGroup() throws Exception {
		select(group("g1"));
		async(() -> handlers().executeCommand(CMD + "deleteAppGroup", null));
		Shell shell = waitShell("Delete");
		click(shell, "OK");
		waitUntil("group removed", () -> Activator.getDefault().getRootNode().getGroupNode("g1") == null);
		check(!stateFile("g1.json").exists() && !stateFile("g1").exists(), "group cache removed");
	}

	// ---------------------------------------------------------------- rules

	/** Cache files live under the state location; listing ignores non-JSON files and missing folders. */
	public void rule01CachePaths() throws Exception {
		Activator act = Activator.getDefault();
		// A node built from a group that has only an id, never added to the tree; save still
		// derives the cache paths from it.
		AppGroupNode group = new AppGroupNode(new com.google.gson.Gson().fromJson("{\"id\":\"gr\"}",
				com.huawei.cloud.servicestage.client.model.AppGroup.class));
		AppModel m = AppModel.newEmptyInstance();
		m.setId("mr");
		AppModelNode model = new AppModelNode(m);
		model.setAppGroupNode(group);
		AppContract c = AppContract.newEmptyInstance();
		c.setId("cr");
		model.addContractNode(new AppContractNode(c));
		// One save writes the model file and its contract under the model's folder: gr/mr.json and
		// gr/mr/cr.json.
		model.save();
		check(stateFile("gr/mr.json").isFile() && stateFile("gr/mr/cr.json").isFile(), "paths g/m.json and g/m/c.json");
		// gr now holds mr.json, the folder mr and notes.txt; the listing must count only mr.json,
		// one entry.
		act.writeToPluginFile("gr/notes.txt", "x");
		check(act.visitPluginFiles(new Path("gr")).size() == 1, "only *.json listed");
		check(act.visitPluginFiles(new Path("missing")).isEmpty(), "missing folder lists nothing");
		check(AppModelNode.loadFromCache("gr", "mr").getSource() != null, "model read back");
		act.deletePluginFile("gr");
		// The second delete is of a folder that no longer exists and must not throw.
		act.deletePluginFile("gr");
		check(!stateFile("gr").exists(), "folder deleted, twice without error");
	}

	/**
	 * A schema that a contract endpoint without a counterpart in the code shares with a matched
	 * one is updated, as ContractMerger plans it (not planned as new plus removed).
	 */
	public void rule02MergePlanOfSharedSchema() throws Exception {
		// Contract: GET /{isbn} and POST / both use Book with isbn and pages. Code: Book has only
		// isbn, and the controller maps only GET /{isbn}. Expected plan: Book UPDATE, POST / NEW,
		// GET /{isbn} NO_CHANGE, three rows.
		java.nio.file.Path books = tmp.resolve("books");
		Files.createDirectories(books.resolve("src/books"));
		Files.writeString(books.resolve("books.yaml"), "openapi: 3.0.1\ninfo: {title: books, version: 1.0.0}\n"
				+ "servers: [{url: /books}]\npaths:\n  /{isbn}:\n    get:\n"
				+ "      parameters: [{name: isbn, in: path, required: true, schema: {type: string}}]\n"
				+ "      responses: {'200': {description: ok, content: {application/json: {schema: {$ref: '#/components/schemas/Book'}}}}}\n"
				+ "  /:\n    post:\n"
				+ "      requestBody: {content: {application/json: {schema: {$ref: '#/components/schemas/Book'}}}}\n"
				+ "      responses: {'200': {description: ok}}\n"
				+ "components:\n  schemas:\n    Book: {type: object, properties: {isbn: {type: string}, pages: {type: integer}}}\n");
		Files.writeString(books.resolve("src/books/Book.java"), "package books;\npublic class Book {\n    private String isbn;\n}\n");
		Files.writeString(books.resolve("src/books/BookController.java"), "package books;\n"
				+ "import org.springframework.web.bind.annotation.*;\n@RestController\n@RequestMapping(\"/books\")\n"
				+ "public class BookController {\n    @GetMapping(\"/{isbn}\")\n"
				+ "    public Book getBook(@PathVariable(\"isbn\") String isbn) {\n        return null;\n    }\n}\n");
		AppModel m = AppModel.newEmptyInstance();
		m.setId("mb");
		m.setName("books");
		m.getSource().setLocalRepoPath(books.toString());
		AppModelNode model = new AppModelNode(m);
		// Opening the view first makes sure the tree viewer exists before it is refreshed below.
		view();
		group("0").addModel(model);
		AppContract c = AppContract.newEmptyInstance();
		c.setId("cb");
		c.setName("books-api");
		c.setPath("books.yaml");
		model.addContractNode(new AppContractNode(c));
		ui(() -> {
			Activator.getDefault().getTreeViewer().refresh();
			return null;
		});
		select(contract(model, "books"));
		async(() -> handlers().executeCommand(CMD + "mergeContract", null));
		Shell shell = waitShell("Merge Contract");
		List<String> rows = ui(() -> {
			List<String> all = new ArrayList<>();
			// Top items are row groups; each child row has its name in column 0 and the planned
			// action in column 1.
			for (TreeItem group : find(shell, org.eclipse.swt.widgets.Tree.class, t -> true).getItems()) {
				for (TreeItem row : group.getItems()) {
					all.add(row.getText(0) + " " + row.getText(1));
				}
			}
			return all;
		});
		// The rows were read before Cancel, so the plan is checked without writing anything into
		// the books folder.
		click(shell, "Cancel");
		check(rows.size() == 3 && rows.containsAll(List.of("Book UPDATE", "POST / NEW", "GET /{isbn} NO_CHANGE")),
				"plan: " + rows);
	}

	/**
	 * A contract whose cache can't be written fails Finish, and the model is taken out of the group
	 * again, so a second Finish adds it once, with its contract.
	 */
	public void rule03CreateAfterFailedContractImport() throws Exception {
		Shell shell = openShopWizard(group("0"));
		WizardDialog dialog = (WizardDialog) ui(shell::getData);
		// The model's id is read from the first wizard page before Finish, because the blocking
		// file must sit at its cache folder's path.
		String id = ui(() -> ((AppModel) field(dialog.getCurrentPage().getWizard().getPage("Create Application Service"),
				"model")).getId());
		// A file stands where the model's cache folder goes, so the contract's cache can't be written.
		Files.writeString(stateFile("0/" + id).toPath(), "");
		// click would run inside syncExec, and this Finish opens a modal Error dialog that would
		// keep syncExec from returning; async leaves the test thread free to answer it.
		async(() -> find(shell, Button.class, b -> b.getText().replace("&", "").equals("Finish"))
				.notifyListeners(SWT.Selection, new Event()));
		click(waitShell("Error"), "OK");
		waitUntil("model taken out of the group", () -> group("0").getModelNode(id) == null);
		click(shell, "Finish");
		waitUntil("wizard closed", () -> ui(shell::isDisposed));
		// The second Finish must not add the model twice: getModelNode finds it and it holds
		// exactly one contract node.
		check(group("0").getModelNode(id).getContractNodes().size() == 1, "model added once, with its contract");
	}

	// ---------------------------------------------------------------- helpers

	protected void makeRepo() throws Exception {
		// Writes the fixtures, then commits them all, so master and its files exist when the
		// wizard reads the repository.
		Files.createDirectories(repo.toPath().resolve("api"));
		Files.writeString(repo.toPath().resolve("api/orders.yaml"), Fixtures.ORDERS_YAML);
		Files.createDirectories(controller().getParent());
		Files.writeString(controller(), Fixtures.CONTROLLER);
		Files.writeString(repo.toPath().resolve("pom.xml"), Fixtures.POM);
		try (Git git = Git.init().setDirectory(repo).setInitialBranch("master").call()) {
			// The remote URL decides the guessed repo type, GitHub, that job02 checks.
			git.getRepository().getConfig().setString("remote", "origin", "url", "http://localhost/github/shop.git");
			git.getRepository().getConfig().setString("user", null, "name", "tester");
			git.getRepository().getConfig().save();
			git.add().addFilepattern(".").call();
			git.commit().setMessage("init").setAuthor("tester", "tester@localhost").setCommitter("tester", "tester@localhost").call();
		}
		// Records the repository's .git folder in the instance preferences of
		// org.eclipse.egit.core under GitRepositoriesView.GitDirs; the value holds this one path.
		InstanceScope.INSTANCE.getNode("org.eclipse.egit.core").put("GitRepositoriesView.GitDirs",
				new File(repo, ".git").getAbsolutePath());
	}

	protected java.nio.file.Path controller() {
		return repo.toPath().resolve("src/main/java/shop/OrdersController.java");
	}

	/** Runs the create wizard on the group: the model "shop" on the repository, with api/orders.yaml. */
	protected void createShopModel(AppGroupNode group) throws Exception {
		Shell shell = openShopWizard(group);
		click(shell, "Finish");
		waitUntil("wizard closed", () -> ui(shell::isDisposed));
	}

	/** The create wizard on the group, filled for createShopModel up to Finish. */
	protected Shell openShopWizard(AppGroupNode group) throws Exception {
		select(group);
		async(() -> handlers().executeCommand(CMD + "createAppModel", null));
		Shell shell = waitShell("");
		WizardDialog dialog = (WizardDialog) ui(shell::getData);
		ui(() -> {
			// Setting the text fires Modify, so the page sees the values as if typed.
			Object page = dialog.getCurrentPage();
			((Text) field(page, "name")).setText("shop");
			((Text) field(page, "version")).setText("1.0.0");
			// Choosing the local repository comes first; the remote URL and branch combos are then
			// set to their first items, which job02 expects to be the origin URL and master.
			choose((Combo) field(page, "gitLocalRepoCombo"), repo.getAbsolutePath());
			choose((Combo) field(page, "gitRemoteUrlCombo"), null);
			choose((Combo) field(page, "gitBranchCombo"), null);
			return null;
		});
		// The next page lists contract files by absolute path; api/orders.yaml is selected so the
		// model gets exactly one contract.
		click(shell, "Next >");
		ui(() -> {
			org.eclipse.swt.widgets.List list = (org.eclipse.swt.widgets.List) field(dialog.getCurrentPage(), "list");
			list.select(list.indexOf(new File(repo, "api/orders.yaml").getAbsolutePath()));
			return null;
		});
		// The shell is returned still open, so rule03 can tamper with the cache before pressing
		// Finish.
		return shell;
	}

	protected void generate(String generator, String project) throws Exception {
		select(model("0", "shop"));
		async(() -> handlers().executeCommand(CMD + "generateContractStub", null));
		Shell shell = waitShell("");
		WizardDialog dialog = (WizardDialog) ui(shell::getData);
		ui(() -> {
			com.huawei.cloud.servicestage.eclipse.views.GenerateContractStubWizardPage page =
					(com.huawei.cloud.servicestage.eclipse.views.GenerateContractStubWizardPage) dialog.getCurrentPage();
			// Server is chosen before the generator, since the generator is picked by its name in
			// the generator combo.
			choose(page.getTypeCombo(), "Server");
			choose(page.getGeneratorCombo(), generator);
			page.getProjectNameText().setText(project);
			return null;
		});
		click(shell, "Finish");
		waitUntil("wizard closed", () -> ui(shell::isDisposed));
	}

	/**
	 * Reads every .java file under the repository's src folder as text; Files.walk throws if src
	 * is missing.
	 */
	protected List<String> javaSources() throws Exception {
		List<String> sources = new ArrayList<>();
		try (var walk = Files.walk(repo.toPath().resolve("src"))) {
			for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) walk.filter(f -> f.toString().endsWith(".java"))::iterator) {
				sources.add(Files.readString(p));
			}
		}
		return sources;
	}

	protected static boolean hasJava(File dir) throws Exception {
		try (var walk = Files.walk(dir.toPath())) {
			return walk.anyMatch(p -> p.toString().endsWith(".java"));
		}
	}

	/**
	 * Cache files live under the plug-in's state location; rel uses the g/m/c layout, e.g.
	 * "0/<id>.json".
	 */
	protected File stateFile(String rel) {
		return Activator.getDefault().getStateLocation().append(rel).toFile();
	}

	/**
	 * Fails the job with an AssertionError instead of returning null.
	 */
	protected AppGroupNode group(String id) {
		AppGroupNode g = Activator.getDefault().getRootNode().getGroupNode(id);
		check(g != null, "group " + id);
		return g;
	}

	/**
	 * Matches on the model's name, not its id, and gives null when the group has no such model;
	 * model asserts instead.
	 */
	protected AppModelNode findModel(String groupId, String name) {
		for (AppModelNode m : group(groupId).getModels()) {
			if (name.equals(m.getModel().getName())) {
				return m;
			}
		}
		return null;
	}

	protected AppModelNode model(String groupId, String name) {
		AppModelNode m = findModel(groupId, name);
		check(m != null, "model " + name + " in group " + groupId);
		return m;
	}

	/**
	 * First contract, in the model's own order, whose name starts with the given text; none found
	 * fails the job.
	 */
	protected static AppContractNode contract(AppModelNode model, String name) {
		for (AppContractNode c : model.getContractNodes()) {
			if (c.getContract().getName().startsWith(name)) {
				return c;
			}
		}
		throw new AssertionError("contract " + name);
	}

	/**
	 * Depth first: each item's label comes before its children's, so a group's label precedes its
	 * models.
	 */
	protected static void collect(TreeItem[] items, List<String> out) {
		for (TreeItem item : items) {
			out.add(item.getText());
			collect(item.getItems(), out);
		}
	}

	/** A drag or drop event on the tree, as SWT builds it from its internal DNDEvent. */
	protected static <T> T dndEvent(Class<T> type, TreeViewer viewer) throws Exception {
		// DNDEvent isn't public, so it is loaded by name through the class loader of SWT's dnd
		// package and its constructor is made accessible.
		Class<?> cls = Class.forName("org.eclipse.swt.dnd.DNDEvent", true, DND.class.getClassLoader());
		Constructor<?> ctor = cls.getDeclaredConstructor();
		ctor.setAccessible(true);
		Event e = (Event) ctor.newInstance();
		e.widget = viewer.getControl();
		e.display = viewer.getControl().getDisplay();
		// doit true, as for an event no listener has vetoed yet.
		e.doit = true;
		Constructor<T> typed = type.getDeclaredConstructor(cls);
		typed.setAccessible(true);
		return typed.newInstance(e);
	}

	/** The first control of the type under root (root included) that matches. */
	@SuppressWarnings("unchecked")
	protected static <T> T find(Control root, Class<T> type, Predicate<T> which) {
		// root is tested before its children, and the children in order, so the first match in a
		// depth-first walk wins.
		if (type.isInstance(root) && which.test((T) root)) {
			return (T) root;
		}
		if (root instanceof Composite) {
			for (Control child : ((Composite) root).getChildren()) {
				T found = find(child, type, which);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Selects the item (or the first one when null) and fires what a user's choice fires. */
	protected static void choose(Combo combo, String item) {
		// null picks index 0; an item that isn't listed gives -1, and an empty combo also fails
		// the check.
		int index = item == null ? 0 : combo.indexOf(item);
		check(index >= 0 && combo.getItemCount() > 0, "combo item " + item + " in " + List.of(combo.getItems()));
		combo.select(index);
		// select alone notifies no listeners, so Modify and Selection are fired as a user's choice
		// would fire them.
		combo.notifyListeners(SWT.Modify, new Event());
		combo.notifyListeners(SWT.Selection, new Event());
	}

	protected static Object field(Object o, String name) throws Exception {
		// getDeclaredField sees only one class, so the walk goes up the superclasses; the nearest
		// declaration of the name wins.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// next superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	protected static void check(boolean cond, String what) {
		if (!cond) {
			// AssertionError passes through ui unwrapped, so the message stays the failure text.
			throw new AssertionError(what);
		}
	}

	protected static Display display() {
		return PlatformUI.getWorkbench().getDisplay();
	}

	protected static IHandlerService handlers() {
		return PlatformUI.getWorkbench().getService(IHandlerService.class);
	}

	protected static IWorkbenchPage page() {
		// No active window can be reported, e.g. while a dialog has focus; the first workbench
		// window is used then.
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null
				? PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				: PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
	}

	protected ServiceStageView view() {
		return ui(() -> (ServiceStageView) page().showView(ServiceStageView.ID));
	}

	protected void select(Object node) {
		ui(() -> {
			// The view is shown and activated so commands see its selection; expandAll creates the
			// node's item, and true reveals it.
			ServiceStageView view = (ServiceStageView) page().showView(ServiceStageView.ID);
			page().activate(view);
			TreeViewer viewer = Activator.getDefault().getTreeViewer();
			viewer.expandAll();
			viewer.setSelection(new StructuredSelection(node), true);
			return null;
		});
	}

	protected interface UiCall<T> extends Callable<T> {
	}

	protected interface UiRun {
		void run() throws Exception;
	}

	/**
	 * syncExec blocks the test thread until the call has run on the UI thread; it must not open a
	 * modal dialog, or this never returns.
	 */
	protected static <T> T ui(UiCall<T> call) {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Throwable> error = new AtomicReference<>();
		display().syncExec(() -> {
			try {
				// Every Throwable is caught so nothing escapes into the UI thread's event loop.
				result.set(call.call());
			} catch (Throwable t) {
				error.set(t);
			}
		});
		if (error.get() instanceof AssertionError) {
			throw (AssertionError) error.get();
		}
		if (error.get() != null) {
			// Other errors are wrapped so the job fails with the original as cause.
			throw new IllegalStateException(error.get());
		}
		return result.get();
	}

	/** Runs on the UI thread without waiting: for commands that open a modal dialog. */
	protected static void async(UiRun run) {
		// Errors are only printed here; a failing command then shows up as a timeout in the
		// waitShell that follows.
		display().asyncExec(() -> {
			try {
				run.run();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	protected static void waitUntil(String what, BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT;
		// The condition is tested before the deadline, so one that holds passes even late; polling
		// is every 100 ms.
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out: " + what);
			}
			Thread.sleep(100);
		}
	}

	/** A newly shown dialog whose title contains the text (any dialog for ""). */
	protected static Shell waitShell(String title) throws InterruptedException {
		// A parent shell marks a dialog and excludes the workbench window; contains("") is true
		// for any title.
		return waitShell("dialog \"" + title + "\"", s -> s.getParent() != null && s.getText().contains(title));
	}

	/** A shown dialog whose shell matches. */
	protected static Shell waitShell(String what, Predicate<Shell> which) throws InterruptedException {
		AtomicReference<Shell> found = new AtomicReference<>();
		waitUntil(what, () -> ui(() -> {
			for (Shell s : display().getShells()) {
				// Only visible JFace windows count; the first match in getShells order is taken,
				// each poll running on the UI thread.
				if (s.isVisible() && s.getData() instanceof Window && which.test(s)) {
					found.set(s);
					return true;
				}
			}
			return false;
		}));
		return found.get();
	}

	protected static void click(Shell shell, String label) {
		ui(() -> {
			// Mnemonic ampersands are dropped, so "&Finish" matches "Finish".
			Button b = find(shell, Button.class, c -> c.getText().replace("&", "").equals(label));
			// notifyListeners ignores the enabled state, so the check stops a press that a user
			// could not make.
			check(b != null && b.isEnabled(), "enabled button " + label + " on " + shell.getText());
			b.notifyListeners(SWT.Selection, new Event());
			return null;
		});
	}

	/** After a failure: closes any dialog left open, so the next job starts clean. */
	protected void closeDialogs() {
		ui(() -> {
			for (Shell s : display().getShells()) {
				// close on each JFace dialog still open, including those a failed job left behind.
				if (s.getParent() != null && s.getData() instanceof Window) {
					((Window) s.getData()).close();
				}
			}
			return null;
		});
	}
}
