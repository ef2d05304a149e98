/*
 * Shows the model tree in an Eclipse view with a detail panel beside it. The panel shows the
 * fields of the selected group, model or contract node. createPartControl builds the TreeViewer
 * and one hidden SWT Group per node kind, then a selection listener routes each selection to a
 * handler that copies node values into that group's widgets and swaps it into the
 * ScrolledComposite. Editable fields write changes straight back into the node last shown, held in
 * the groupNode, modelNode and contractNode fields. For models, the local Git repository choice is
 * drawn from EGit's configured repositories and saved with the node.
 */
package com.huawei.cloud.servicestage.eclipse.views;

import com.huawei.cloud.servicestage.eclipse.Activator;
import com.huawei.cloud.servicestage.eclipse.common.Logger;
import com.huawei.cloud.servicestage.eclipse.common.Util;
import com.huawei.cloud.servicestage.eclipse.models.AppContractNode;
import com.huawei.cloud.servicestage.eclipse.models.AppGroupNode;
import com.huawei.cloud.servicestage.eclipse.models.AppModelNode;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.part.DrillDownAdapter;
import org.eclipse.ui.part.ViewPart;

/**
 * Tree on the left, detail panel on the right; both are children of the view's parent, which uses
 * a horizontal FillLayout, so they share the width equally.
 */
public class ServiceStageView extends ViewPart {

	/**
	 * Must be injected before createPartControl runs, since it feeds the label provider and the
	 * help system there.
	 */
	@Inject
	private IWorkbench workbench;
	
	/**
	 * The ID of the view as specified by the extension.
	 */
	public static final String ID = "com.huawei.cloud.servicestage.eclipse.views.ServiceStageView";

	/**
	 * Created in createPartControl; also handed to the Activator and used as the site's selection
	 * provider.
	 */
	private TreeViewer viewer;
	private DrillDownAdapter drillDownAdapter;
	
	/**
	 * The detail group now visible; showGroup hides it before switching, and it is never null once
	 * createPartControl has finished.
	 */
	private Group groupShowing;
	private Group emptyGroup;
	private Group appGroupNodeGroup;
	private Text appGroupNodeGroupIdText;
	private Text appGroupNodeGroupNameText;
	private Text appGroupNodeGroupDescText;
	/**
	 * The node last routed to each handler; the modify and selection listeners of the matching
	 * group write into it, so each handler assigns it before filling the widgets.
	 */
	private AppGroupNode groupNode;
	private Group appModelNodeGroup;
	private Text appModelNodeGroupIdText;
	private Text appModelNodeGroupNameText;
	private Text appModelNodeGroupDescText;
	private Text appModelNodeGroupRemoteGitRepoText;
	private Text appModelNodeGroupGitBranchText;
	private AppModelNode modelNode;
	private Group appContractNodeGroup;
	private Text appContractNodeGroupIdText;
	private Text appContractNodeGroupNameText;
	private Text appContractNodeGroupFilePathText;
	private AppContractNode contractNode;
	private ScrolledComposite scrolledComposite;
	private Text appModelNodeGroupVersionText;
	private Text appModelNodeGroupStatusText;
	private Combo appModelNodeGroupLocalGitRepoCombo;
	private Text appModelNodeGroupGitTypeText;
	private Link link;

	/**
	 * This is a callback that will allow us
	 * to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent) {
		// FillLayout sizes each child to an equal share of the parent, here the sash form and the
		// scrolled composite.
		parent.setLayout(new FillLayout(SWT.HORIZONTAL));
		SashForm sashForm = new SashForm(parent, SWT.VERTICAL);
		// SWT.MULTI allows several nodes to be selected; the detail panel still shows only the
		// first one.
		viewer = new TreeViewer(sashForm, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		drillDownAdapter = new DrillDownAdapter(viewer);
		
		// add drag support
		Transfer[] transferTypes = new Transfer[]{TextTransfer.getInstance()};
		// Drag and drop both carry plain text and allow copy or move; each listener gets the
		// viewer so it can work with the tree it is attached to.
		viewer.addDragSupport(DND.DROP_COPY | DND.DROP_MOVE,
							  transferTypes,
							  new NodeDragListener(viewer));
		// add drop support
		viewer.addDropSupport(DND.DROP_COPY | DND.DROP_MOVE,
				  transferTypes,
				  new NodeDropListener(viewer));
		
		// The view site is both the content provider's context and the tree's input.
		viewer.setContentProvider(new ServiceStageViewContentProvider(getViewSite()));
		viewer.setInput(getViewSite());
		viewer.setLabelProvider(new ServiceStageViewLabelProvider(workbench));
		// Opens the contractNode field, which the selection listener fills when a contract node is
		// selected; non-contract nodes are ignored.
		viewer.addDoubleClickListener(e->{
			IStructuredSelection thisSelection = (IStructuredSelection)e.getSelection();
			Object selectedNode = thisSelection.getFirstElement();
			if(!(selectedNode instanceof AppContractNode))
				return;
			OpenAppContractHandler.openContractNode(contractNode, viewer.getControl().getShell());
		});

		// Create the help context id for the viewer's control
		workbench.getHelpSystem().setHelp(viewer.getControl(), "com.huawei.cloud.servicestage.eclipse.viewer");
		// Publishing the viewer as selection provider lets other workbench parts see the tree's
		// selection.
		getSite().setSelectionProvider(viewer);
		
		// Hands the viewer to the Activator singleton.
		Activator.getDefault().setTreeViewer(viewer);
	
		// The sash form has a single child, so one weight is all it takes.
		sashForm.setWeights(new int[] {1});
			
		// Content is set later by showGroup; expanding in both directions fills the area, and
		// scrollbars appear only below the minimum size that showGroup sets.
		scrolledComposite = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
			
		// Every group must exist before groupShowing is assigned and before the selection listener
		// can call showGroup, which dereferences groupShowing.
		createEmptyGroup();
		createAppGroupGroup();
		createAppModelNodeGroup();
		createAppContractNodeGroup();
		
		// Each create method has already pointed the scrolled composite's content at its own
		// group; from here on only showGroup changes it.
		groupShowing = emptyGroup;
		groupShowing.setVisible(true);
		
		// The first selected element decides which panel appears; anything that is not one of the
		// three node types, or an empty selection, shows the blank group.
		viewer.addSelectionChangedListener(e->{
			
			// Handle each tree selection ...
			Object obj = getSelection(e.getSelection());
			
			if( obj instanceof AppGroupNode )
				handleAppGroupNodeSelection(obj);
			else if (obj instanceof AppModelNode)
				handleAppModelNodeSelection(obj);
			else if (obj instanceof AppContractNode)
				handleAppContractNodeSelection(obj);
			else
				handleNoSelection();
		});
		
		hookContextMenu();
		contributeToActionBars();
	}
	
	/**
	 * Fills the read-only ID, name and description fields from the node's group and shows that
	 * panel; null values become empty strings via setText.
	 */
	private void handleAppGroupNodeSelection(Object obj) {
		
		groupNode = (AppGroupNode)obj;
		
		setText(appGroupNodeGroupIdText, groupNode.getGroup().getId());
		setText(appGroupNodeGroupNameText, groupNode.getGroup().getName());
		setText(appGroupNodeGroupDescText, groupNode.getGroup().getDescription());
		
		showGroup(appGroupNodeGroup);
	}
	
	/**
	 * Fills the model panel, rebuilds the local repository list from EGit, and clears a stored
	 * local repository path that is no longer among the configured repositories.
	 */
	private void handleAppModelNodeSelection(Object obj) {
		
		appModelNodeGroup.setEnabled(true);
		
		// Assigned before any setText call, because setText fires the modify listeners, and those
		// write into modelNode.
		modelNode = (AppModelNode)obj;
		
		setText(appModelNodeGroupIdText, modelNode.getModel().getId());
		setText(appModelNodeGroupNameText, modelNode.getModel().getName());
		setText(appModelNodeGroupDescText, modelNode.getModel().getDescription());
		setText(appModelNodeGroupVersionText, modelNode.getModel().getVersion());
		setText(appModelNodeGroupStatusText, modelNode.getModel().getStatus());
		setText(appModelNodeGroupGitBranchText, modelNode.getModel().getSource().getRepoRef());
		setText(appModelNodeGroupRemoteGitRepoText, modelNode.getModel().getSource().getRepoUrl());
		setText(appModelNodeGroupGitTypeText, modelNode.getModel().getSource().getType());
		
		appModelNodeGroupLocalGitRepoCombo.removeAll();
		// EGit lists the .git directories of the repositories it knows about.
		List<String> configuredRepos = org.eclipse.egit.core.Activator.getDefault().getRepositoryUtil().getConfiguredRepositories();
		for(String path : configuredRepos) {
			
			// strip the trailing separator and ".git" directory
			path = path.substring(0, path.lastIndexOf(".git")-1);
			appModelNodeGroupLocalGitRepoCombo.add(path);
		}
		
		// On a READ_ONLY combo, setText only takes effect when the string matches a list item, so
		// the combo stays empty when the stored path is not among the configured repositories.
		setText(appModelNodeGroupLocalGitRepoCombo, modelNode.getModel().getSource().getLocalRepoPath());
		
		// See if git repo still exist
		if(Util.isEmpty(appModelNodeGroupLocalGitRepoCombo.getText())) {
			if(Util.isNotEmpty(modelNode.getModel().getSource().getLocalRepoPath())) {
				modelNode.getModel().getSource().setLocalRepoPath(null);
				try {
					modelNode.save();
				} catch (IOException e) {
					Logger.exception(e);

				}
			}
		}
		
		showGroup(appModelNodeGroup);
	}

	/**
	 * Decides whether a contract's owning model may be edited: a missing node or model, or a
	 * status that Util.isEmpty reports empty, "DRAFT" or "LOCAL", is editable; any other status is
	 * not.
	 */
	private boolean isModelEditable(AppModelNode modelNode) {
		
		if(modelNode == null || modelNode.getModel() == null)
			return true;
		
		String status = modelNode.getModel().getStatus();
		
		if(Util.isEmpty(status) || status.equals("DRAFT") || status.equals("LOCAL"))
			return true;
		else
			return false;
		
	}
	
	/**
	 * Enabled first so that filling the fields is not affected by the previous state; the final
	 * enabled state is set from the owning model's status after the panel is shown.
	 */
	private void handleAppContractNodeSelection(Object obj) {
		appContractNodeGroup.setEnabled(true);
		// Set before the setText calls, whose modify listeners write the name and path back into
		// contractNode.
		contractNode = (AppContractNode)obj;
		
		setText(appContractNodeGroupIdText, contractNode.getContract().getId());
		setText(appContractNodeGroupNameText, contractNode.getContract().getName());
		setText(appContractNodeGroupFilePathText, contractNode.getContract().getPath());
		
		showGroup(appContractNodeGroup);
		
		
		appContractNodeGroup.setEnabled(isModelEditable(contractNode.getAppModelNode()));
		
	}
	
	private void handleNoSelection() {
		showGroup(emptyGroup);
	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus() {
		viewer.getControl().setFocus();
	}
	
	/**
	 * Hides the old group, makes the new one the scrolled content, and sets the minimum size to
	 * its preferred size so scrollbars appear when the panel is smaller.
	 */
	private void showGroup(Group group) {
		
		groupShowing.setVisible(false);
		groupShowing = group;
		scrolledComposite.setContent(groupShowing);
		scrolledComposite.setMinSize(groupShowing.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		groupShowing.setVisible(true);
	}

	/**
	 * An empty group shown when nothing usable is selected.
	 */
	private void createEmptyGroup() {
		
		emptyGroup = new Group(scrolledComposite, SWT.NONE);
		emptyGroup.setVisible(false);;
	}
	
	/**
	 * The four-column grid gives each row a spacer label, a caption, a spacer and a field; only
	 * the field grabs extra width. The last four labels form an empty trailing row.
	 */
	private void createAppGroupGroup() {
		appGroupNodeGroup = new Group(scrolledComposite, SWT.NONE);
		appGroupNodeGroup.setLayout(new GridLayout(4, false));
		
		Label label_1 = new Label(appGroupNodeGroup, SWT.NONE);
	
		Label appGroupNodeGroupIdLabel = new Label(appGroupNodeGroup, SWT.NONE);
		appGroupNodeGroupIdLabel.setText("ID");
		Label label = new Label(appGroupNodeGroup, SWT.NONE);
		
		appGroupNodeGroupIdText = new Text(appGroupNodeGroup, SWT.BORDER | SWT.READ_ONLY);
		appGroupNodeGroupIdText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblNewLabel = new Label(appGroupNodeGroup, SWT.NONE);
	
		Label appGroupNodeGroupNameLabel = new Label(appGroupNodeGroup, SWT.NONE);
		appGroupNodeGroupNameLabel.setText("Name");
		Label label_2 = new Label(appGroupNodeGroup, SWT.NONE);
		appGroupNodeGroupNameText = new Text(appGroupNodeGroup, SWT.BORDER | SWT.READ_ONLY);
		appGroupNodeGroupNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label label_3 = new Label(appGroupNodeGroup, SWT.NONE);
		
		Label appGroupNodeGroupDescLabel = new Label(appGroupNodeGroup, SWT.NONE);
		appGroupNodeGroupDescLabel.setText("Description");
		Label label_5 = new Label(appGroupNodeGroup, SWT.NONE);
		appGroupNodeGroupDescText = new Text(appGroupNodeGroup, SWT.BORDER | SWT.READ_ONLY);
		appGroupNodeGroupDescText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		new Label(appGroupNodeGroup, SWT.NONE);
		
		// Content and minimum size are overwritten by later create methods and by showGroup.
		scrolledComposite.setContent(appGroupNodeGroup);
		scrolledComposite.setMinSize(appGroupNodeGroup.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		
		new Label(appGroupNodeGroup, SWT.NONE);
		
		Label label_9 = new Label(appGroupNodeGroup, SWT.NONE);
		
		Label label_12 = new Label(appGroupNodeGroup, SWT.NONE);
		appGroupNodeGroup.setVisible(false);
		
	}
	
	/**
	 * The model panel has the same four-column rows. Name, description and version are editable
	 * and write through to modelNode. The repository combo saves its choice at once, and a link
	 * sits under the combo in the fourth column.
	 */
	private void createAppModelNodeGroup() {
		appModelNodeGroup = new Group(scrolledComposite, SWT.NONE);
		appModelNodeGroup.setLayout(new GridLayout(4, false));

		new Label(appModelNodeGroup, SWT.NONE);
	
		Label appModelNodeGroupIdLabel = new Label(appModelNodeGroup, SWT.NONE);
		appModelNodeGroupIdLabel.setText("Id");
		new Label(appModelNodeGroup, SWT.NONE);
		
		appModelNodeGroupIdText = new Text(appModelNodeGroup, SWT.BORDER | SWT.READ_ONLY);
		appModelNodeGroupIdText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		new Label(appModelNodeGroup, SWT.NONE);
		
		Label appModelNodeGroupNameLabel = new Label(appModelNodeGroup, SWT.NONE);
		appModelNodeGroupNameLabel.setText("Name");
		new Label(appModelNodeGroup, SWT.NONE);
		
		// Editable; each accepted change is written into the model's name and the tree is
		// refreshed so its label follows.
		appModelNodeGroupNameText = new Text(appModelNodeGroup, SWT.BORDER );
		appModelNodeGroupNameText.addModifyListener(
			new ModifyListener() {
				public void modifyText (ModifyEvent e) {
					// save the changes to the model
					modelNode.getModel().setName(appModelNodeGroupNameText.getText());
					viewer.refresh();
				}
			}
		);
		
		// Make sure not to set the name to empty
		appModelNodeGroupNameText.addVerifyListener(e->{
			
			String text = appModelNodeGroupNameText.getText();
			text = text.substring(0, e.start) + e.text + text.substring(e.end);
			if( text.isEmpty() )
				e.doit = false;
			else
				e.doit = true;
			
		});
		
		appModelNodeGroupNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		new Label(appModelNodeGroup, SWT.NONE);
		
		Label appModelNodeGroupDescLabel = new Label(appModelNodeGroup, SWT.NONE);
		appModelNodeGroupDescLabel.setText("Description");
		new Label(appModelNodeGroup, SWT.NONE);
		
		appModelNodeGroupDescText = new Text(appModelNodeGroup, SWT.BORDER);
		appModelNodeGroupDescText.addModifyListener(
				new ModifyListener() {
					// Empty text is not written back, so clearing the field leaves the model's
					// description as it was.
					public void modifyText (ModifyEvent e) {
						// save the changes to the model
						if(modelNode != null && (!Util.isEmpty(appModelNodeGroupDescText.getText())))
							modelNode.getModel().setDescription(appModelNodeGroupDescText.getText());
					}
				}
			);
		appModelNodeGroupDescText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		new Label(appModelNodeGroup, SWT.NONE);

		Label appModelNodeGroupVersionLabel = new Label(appModelNodeGroup, SWT.NONE);
		appModelNodeGroupVersionLabel.setText("Version");
		Label label_3 = new Label(appModelNodeGroup, SWT.NONE);

		appModelNodeGroupVersionText = new Text(appModelNodeGroup, SWT.BORDER);
		appModelNodeGroupVersionText.addModifyListener(
				new ModifyListener() {
					// Same rule as the description: only non-empty text reaches the model's
					// version.
					public void modifyText (ModifyEvent e) {
						// save the changes to the model
						if(modelNode != null && (!Util.isEmpty(appModelNodeGroupVersionText.getText())))
							modelNode.getModel().setVersion(appModelNodeGroupVersionText.getText());
					}
				}
			);
		appModelNodeGroupVersionText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label label_5 = new Label(appModelNodeGroup, SWT.NONE);
		
		Label appModelNodeGroupStatusLabel = new Label(appModelNodeGroup, SWT.NONE);
		appModelNodeGroupStatusLabel.setText("Status");
		Label label_7 = new Label(appModelNodeGroup, SWT.NONE);
		appModelNodeGroupStatusText = new Text(appModelNodeGroup, SWT.BORDER | SWT.READ_ONLY);
		appModelNodeGroupStatusText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label label_8 = new Label(appModelNodeGroup, SWT.NONE);
		
		Label appModelNodeGroupLocalGitRepoLabel = new Label(appModelNodeGroup, SWT.NONE);
		appModelNodeGroupLocalGitRepoLabel.setText("Local Git Repo");
		Label label_16 = new Label(appModelNodeGroup, SWT.NONE);
		
		// READ_ONLY limits the choice to the listed repositories; handleAppModelNodeSelection
		// refills the list on every model selection.
		appModelNodeGroupLocalGitRepoCombo = new Combo(appModelNodeGroup, SWT.READ_ONLY);
		appModelNodeGroupLocalGitRepoCombo.addSelectionListener(new SelectionListener() {
			
			// Stores the chosen path in the model's source and saves the node at once; any
			// exception from the save is logged, not rethrown.
			public void widgetSelected(SelectionEvent e) {
				
				modelNode.getModel().getSource().setLocalRepoPath(appModelNodeGroupLocalGitRepoCombo.getText());
				
				try {
					modelNode.save();
				} catch (Exception e1) {
					Logger.exception(e1);
				}
				
				
			}
			
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});
		appModelNodeGroupLocalGitRepoCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Three spacers push the link into the fourth column, under the combo.
		new Label(appModelNodeGroup, SWT.NONE);
		new Label(appModelNodeGroup, SWT.NONE);
		new Label(appModelNodeGroup, SWT.NONE);

		link = new Link(appModelNodeGroup, SWT.NONE);
		link.setText("Open the <a>Git Repositories</a> to add new local repositories");
		link.addSelectionListener(new SelectionListener() {
			
			public void widgetSelected(SelectionEvent e) {
				
				// Opens EGit's repositories view in the active page so the user can add
				// repositories; a failure to open it is logged.
				IWorkbench workbench = PlatformUI.getWorkbench();
				try {
					workbench.getActiveWorkbenchWindow().getActivePage().showView("org.eclipse.egit.ui.RepositoriesView");
				} catch (WorkbenchException e1) {
					Logger.exception(e1);
				}
			}
			
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		
		new Label(appModelNodeGroup, SWT.NONE);
		
		Label appModelNodeGroupRemoteGitRepoLabel = new Label(appModelNodeGroup, SWT.NONE);
		appModelNodeGroupRemoteGitRepoLabel.setText("Remote Repo URL");
		Label label_9 = new Label(appModelNodeGroup, SWT.NONE);
		
		appModelNodeGroupRemoteGitRepoText = new Text(appModelNodeGroup, SWT.BORDER | SWT.READ_ONLY);
		appModelNodeGroupRemoteGitRepoText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		new Label(appModelNodeGroup, SWT.NONE);
		
		Label appModelNodeGroupGitTypeLabel = new Label(appModelNodeGroup, SWT.NONE);
		appModelNodeGroupGitTypeLabel.setText("Remote Repo Type");
		Label label_10 = new Label(appModelNodeGroup, SWT.NONE);
		
		appModelNodeGroupGitTypeText = new Text(appModelNodeGroup, SWT.BORDER | SWT.READ_ONLY);
		appModelNodeGroupGitTypeText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label label_11 = new Label(appModelNodeGroup, SWT.NONE);
		
		Label appModelNodeGroupGitBranchLabel = new Label(appModelNodeGroup, SWT.NONE);
		appModelNodeGroupGitBranchLabel.setText("Branch");
		Label label_4 = new Label(appModelNodeGroup, SWT.NONE);;

		appModelNodeGroupGitBranchText = new Text(appModelNodeGroup, SWT.BORDER | SWT.READ_ONLY);
		appModelNodeGroupGitBranchText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		scrolledComposite.setContent(appModelNodeGroup);
		scrolledComposite.setMinSize(appModelNodeGroup.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		appModelNodeGroup.setVisible(false);
	}
	
	/**
	 * Contract panel: the ID is read-only, the name is editable and cannot be made empty, and the
	 * file path is shown but not user-editable.
	 */
	private void createAppContractNodeGroup() {
		appContractNodeGroup = new Group(scrolledComposite, SWT.NONE);
		appContractNodeGroup.setLayout(new GridLayout(4, false));

		new Label(appContractNodeGroup, SWT.NONE);
	
		Label appContractNodeGroupIdLabel = new Label(appContractNodeGroup, SWT.NONE);
		appContractNodeGroupIdLabel.setText("Id");
		new Label(appContractNodeGroup, SWT.NONE);
		
		appContractNodeGroupIdText = new Text(appContractNodeGroup, SWT.BORDER | SWT.READ_ONLY);
		appContractNodeGroupIdText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		new Label(appContractNodeGroup, SWT.NONE);
		
		Label appContractNodeGroupNameLabel = new Label(appContractNodeGroup, SWT.NONE);
		appContractNodeGroupNameLabel.setText("Name");
		new Label(appContractNodeGroup, SWT.NONE);
		
		appContractNodeGroupNameText = new Text(appContractNodeGroup, SWT.BORDER);
		appContractNodeGroupNameText.addModifyListener(
				new ModifyListener() {
					public void modifyText (ModifyEvent e) {
						// save the changes to the model
						contractNode.getContract().setName(appContractNodeGroupNameText.getText());
						// Refreshing after each keystroke keeps the tree label in step with the
						// edited name.
						viewer.refresh();
					}
				}
			);
		addNotEmptyListener(appContractNodeGroupNameText);
		appContractNodeGroupNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		new Label(appContractNodeGroup, SWT.NONE);
		
		Label appContractNodeGroupFilePathLabel = new Label(appContractNodeGroup, SWT.NONE);
		appContractNodeGroupFilePathLabel.setText("File Path");
		new Label(appContractNodeGroup, SWT.NONE);
		
		appContractNodeGroupFilePathText = new Text(appContractNodeGroup, SWT.BORDER);
		// The path can still change through setText, which fires this modify listener and the
		// not-empty check below.
		appContractNodeGroupFilePathText.setEditable(false);
		appContractNodeGroupFilePathText.addModifyListener(
			new ModifyListener() {
				public void modifyText (ModifyEvent e) {
					// save the changes to the model
					contractNode.getContract().setPath(appContractNodeGroupFilePathText.getText());
					viewer.refresh();
				}
			}
		);
		addNotEmptyListener(appContractNodeGroupFilePathText);
		appContractNodeGroupFilePathText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		new Label(appContractNodeGroup, SWT.NONE);
		
		scrolledComposite.setContent(appContractNodeGroup);
		scrolledComposite.setMinSize(appContractNodeGroup.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		// The filler labels after this line form a trailing empty row of the grid.
		appContractNodeGroup.setVisible(false);
		
		new Label(appContractNodeGroup, SWT.NONE);
		new Label(appContractNodeGroup, SWT.NONE);
		new Label(appContractNodeGroup, SWT.NONE);
	}
	
	/**
	 * Skips a null widget and turns a null value into "", since SWT's setText rejects null.
	 */
	private void setText(Text text, String string) {
		
		if(text == null)
			return;
		
		if(string == null)
			string = "";
		
		text.setText(string);
	}
	
	/**
	 * Same guard for the combo; on a READ_ONLY combo the text changes only if it matches an item.
	 */
	private void setText(Combo combo, String string) {
		
		if(combo == null)
			return;
		
		if(string == null)
			string = "";
		
		combo.setText(string);
	}
	
	/**
	 * Check if more than one node is selected in a tree
	 * @param sel
	 * @return
	 */
	public static boolean isMultipSelection(ISelection sel)	{
		
		// True only when the tree selection holds more than one path; any other kind of selection
		// gives false.
		if(sel instanceof ITreeSelection) {
			
			TreeSelection tSel = (TreeSelection)sel;
			TreePath[] paths = tSel.getPaths();

			if(paths.length > 1)
				return true;
			else
				return false;
		}
		else
			return false;
	}
	
	/**
	 * Get the first selected object in the tree
	 * @param sel
	 * @return
	 */
	public static Object getSelection(ISelection sel)	{
		
		// Returns the last segment of the first selected path, the node itself rather than its
		// ancestors; for a path root then child it returns the child. Non-tree selections and
		// empty ones give null.
		if(sel instanceof ITreeSelection) {
			
			TreeSelection tSel = (TreeSelection)sel;
			TreePath[] paths = tSel.getPaths();

			if(paths.length <= 0)
				return null;
			
			TreePath path = paths[0];
			if(path.getSegmentCount() <= 0)
				return null;
			
			Object obj = path.getLastSegment();
			
			return obj;
		}
		else
			return null;
	}
	
	private void hookContextMenu() {
		// Remove-all-when-shown makes the menu get rebuilt through fillContextMenu each time it
		// opens.
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				ServiceStageView.this.fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		// Registering with the site lets the workbench add its own contributions to this menu.
		getSite().registerContextMenu(menuMgr, viewer);
	}
	
	/**
	 * Defines the context menu for the view
	 * @param manager
	 */
	private void fillContextMenu(IMenuManager manager)	{
	}

	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalPullDown(bars.getMenuManager());
		fillLocalToolBar(bars.getToolBarManager());
	}
	
	/**
	 * Defines the pull down menu for the view
	 * @param manager
	 */
	private void fillLocalPullDown(IMenuManager manager) {
	}

	/**
	 * Defines the tool bar for the view
	 * @param manager
	 */
	private void fillLocalToolBar(IToolBarManager manager) {
		// Adds the drill-down navigation actions for the tree to the view's toolbar.
		drillDownAdapter.addNavigationActions(manager);
	}
	
	/**
	 * Shares the name field's rule: an edit is refused whenever the text it would leave is empty,
	 * whether it comes from typing or from setText.
	 */
	private void addNotEmptyListener(Text text) {
		text.addVerifyListener(e->{
			
			String str = text.getText();
			str = str.substring(0, e.start) + e.text + str.substring(e.end);
			
			if( str.isEmpty() )
				e.doit = false;
			else
				e.doit = true;
			
		});
	}
}
