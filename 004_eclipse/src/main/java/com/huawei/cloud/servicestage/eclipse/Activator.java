package com.huawei.cloud.servicestage.eclipse;

import com.huawei.cloud.servicestage.eclipse.common.ProxyUtil;
import com.huawei.cloud.servicestage.eclipse.common.Util;
import com.huawei.cloud.servicestage.eclipse.models.ServiceStageRootNode;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in's activator. The local cache of groups, models and contracts lives as JSON files in
 * the plug-in's state location: "<g>.json", "<g>/<m>.json", "<g>/<m>/<c>.json".
 */
public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.huawei.cloud.servicestage.eclipse";

	private static Activator plugin;

	private TreeViewer treeViewer;

	private ServiceStageRootNode rootNode;

	public static Activator getDefault() {
		return plugin;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		ProxyUtil.startProxyTracker(context);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		ProxyUtil.stopProxyTracker();
		plugin = null;
		super.stop(context);
	}

	private File pluginFile(String relPath) {
		return getStateLocation().append(relPath).toFile();
	}

	public void writeToPluginFile(String relPath, String content) throws IOException {
		File file = pluginFile(relPath);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	public String readPluginFile(String relPath) throws IOException {
		return new String(Files.readAllBytes(pluginFile(relPath).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Deletes a file or a whole directory; a path that is already gone is no error.
	 */
	public void deletePluginFile(String relPath) throws IOException {
		File file = pluginFile(relPath);
		if (!file.exists()) {
			return;
		}
		try (Stream<java.nio.file.Path> walk = Files.walk(file.toPath())) {
			for (java.nio.file.Path p : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
				Files.deleteIfExists(p);
			}
		}
	}

	/**
	 * The cached "*.json" files directly in relDir; empty when the directory does not exist.
	 */
	public List<File> visitPluginFiles(IPath relDir) throws IOException, CoreException {
		File dir = getStateLocation().append(relDir).toFile();
		List<File> files = new ArrayList<>();
		File[] children = dir.listFiles();
		if (children == null) {
			return files;
		}
		for (File child : children) {
			if (child.isFile() && child.getName().endsWith(".json")) {
				files.add(child);
			}
		}
		return files;
	}

	/**
	 * All "*.yaml" and "*.yml" files under dir, outside ".git" folders.
	 */
	public Collection<File> findAllYamlFiles(File dir) {
		List<File> result = new ArrayList<>();
		File[] children = dir.listFiles();
		if (children == null) {
			return result;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				if (!child.getName().equals(".git")) {
					result.addAll(findAllYamlFiles(child));
				}
			} else if (child.getName().endsWith(".yaml") || child.getName().endsWith(".yml")) {
				result.add(child);
			}
		}
		return result;
	}

	public void setTreeViewer(TreeViewer treeViewer) {
		this.treeViewer = treeViewer;
	}

	public TreeViewer getTreeViewer() {
		return treeViewer;
	}

	public void setRootNode(ServiceStageRootNode rootNode) {
		this.rootNode = rootNode;
	}

	public ServiceStageRootNode getRootNode() {
		return rootNode;
	}

	/**
	 * True when a workspace project is located at localRepoPath.
	 */
	public static boolean projectExists(String localRepoPath) {
		if (Util.isEmpty(localRepoPath)) {
			return false;
		}
		File dir = new File(localRepoPath).getAbsoluteFile();
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (project.getLocation() != null && dir.equals(project.getLocation().toFile().getAbsoluteFile())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates and opens a workspace project for the folder dir, from its ".project" file when it
	 * has one.
	 */
	public static void createProject(File dir) throws CoreException {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		File dotProject = new File(dir, IProjectDescription.DESCRIPTION_FILE_NAME);
		IProjectDescription description;
		if (dotProject.isFile()) {
			description = workspace.loadProjectDescription(new Path(dotProject.getAbsolutePath()));
		} else {
			description = workspace.newProjectDescription(dir.getName());
		}
		IPath location = new Path(dir.getAbsolutePath());
		// A folder directly under the workspace root takes the default location.
		if (!workspace.getRoot().getLocation().equals(location.removeLastSegments(1))) {
			description.setLocation(location);
		}
		IProject project = workspace.getRoot().getProject(description.getName());
		if (!project.exists()) {
			project.create(description, null);
		}
		project.open(null);
	}

	public void openEditor(File file, Shell shell) {
		try {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			URI uri = file.toURI();
			IDE.openEditorOnFileStore(page, EFS.getLocalFileSystem().getStore(uri));
		} catch (PartInitException e) {
			Util.showExceptionDialog("Error opening contract " + file.getAbsolutePath(), shell, e);
		}
	}

	/**
	 * Writes an empty Swagger 2.0 contract named after the file.
	 */
	public void createNewDefaultFile(File file) throws IOException {
		file.getAbsoluteFile().getParentFile().mkdirs();
		String name = file.getName();
		if (name.contains(".")) {
			name = name.substring(0, name.lastIndexOf('.'));
		}
		String content = "swagger: \"2.0\"\n"
				+ "info:\n"
				+ "  title: " + name + "\n"
				+ "  version: 1.0.0\n"
				+ "basePath: /" + name + "\n"
				+ "paths: {}\n"
				+ "definitions: {}\n";
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}
}
