/*
 * Builds the first page of a wizard that collects an application model's name, description and
 * version, plus its Git source: a local repository chosen from those EGit has configured, a remote
 * URL, a repository type and a branch. Picking a local repository refills the URL and branch
 * combos from that repository and writes the paths of the YAML files the plugin finds under it
 * into the next page's list. Data binding copies each field into the model as it changes. A shared
 * listener marks the page complete only when all six starred inputs hold text. createControl must
 * run before the model, the binding context or the next page are usable.
 */
package com.huawei.cloud.servicestage.eclipse.views;

import com.huawei.cloud.servicestage.client.model.AppModel;
import com.huawei.cloud.servicestage.eclipse.common.GitUtil;
import com.huawei.cloud.servicestage.eclipse.common.Logger;
import com.huawei.cloud.servicestage.eclipse.common.Util;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.UUID;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.beans.PojoProperties;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.egit.core.Activator;
import org.eclipse.jface.databinding.swt.WidgetProperties;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;

public class CreateAppModelWizardPage extends WizardPage
{
    /**
     * Created by initDataBindings during createControl; stays null until then.
     */
    private DataBindingContext databindingContext;

    private Text name;
    
    private Text description;
    
    private Text version;
    
    /**
     * Starts empty and is filled through the bindings; createControl also gives it an id of
     * "local-" followed by a random UUID.
     */
    private AppModel model = AppModel.newEmptyInstance();

    private Combo gitLocalRepoCombo;

    private Combo gitRemoteUrlCombo;

    private Combo gitBranchCombo;
    
    private Combo gitTypeCombo;

    /**
     * Looked up from the wizard in createControl; updateContractsList writes YAML file paths into
     * its list.
     */
    private CreateAppModelWizardPage2 nextPage;

    /**
     * Create the wizard page.
     * @param pageName page name, also used as title
     */
    protected CreateAppModelWizardPage(String pageName)
    {
        super(pageName);
        // The page name doubles as the visible title.
        super.setTitle(pageName);
    }

    /**
     * Getter 
     */
    public AppModel getModel()
    {
        return model;
    }

    @Override
    public CreateAppModelWizardPage2 getNextPage()
    {
        // Returns the page cached in createControl, typed as the concrete second page, instead of
        // asking the wizard each time; null before createControl.
        return this.nextPage;
    }

    /**
     * Create contents of the wizard.
     * @param parent container
     */
    public void createControl(Composite parent)
    {
        // No input holds text yet, so the page starts incomplete; the mandatory-fields listener
        // flips this later.
        setPageComplete(false);

        // Cached before any widget exists because the local-repo listener's updateContractsList
        // writes into this page's list.
        nextPage = (CreateAppModelWizardPage2) getWizard().getNextPage(this);

        Composite container = new Composite(parent, SWT.NULL);
        
        setControl(container);
        // Six columns: every field row is a blank cell, the label, a blank, the input in column 3
        // and two blanks, so all labels and inputs line up vertically.
        container.setLayout(new GridLayout(6, false));

        // Six blanks make an empty top row; the seventh fills column 0 of the name row, putting
        // the label in column 1.
        new Label(container, 0);
        new Label(container, 0);
        new Label(container, 0);
        new Label(container, 0);
        new Label(container, 0);
        new Label(container, 0);
        new Label(container, 0);

        Label nameLabel = new Label(container, SWT.NONE);
        nameLabel.setText("Name:*");

        new Label(container, 0);

        name = new Text(container, SWT.BORDER);
        GridData gdText = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        // Sets the preferred width of column 3, which every input on the page shares.
        gdText.widthHint = 396;
        name.setLayoutData(gdText);
        
        // Columns 4 and 5, then column 0 of the next row; this three-blank tail repeats after each
        // field so the next label lands in column 1.
        new Label(container, 0);
        new Label(container, 0);
        new Label(container, 0);
        
        Label descriptionLabel = new Label(container, SWT.NONE);
        descriptionLabel.setText("Description:");

        new Label(container, 0);

        description= new Text(container, SWT.BORDER);
        description.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
     
        new Label(container, 0);
        new Label(container, 0);
        new Label(container, 0);
        
        Label versionLabel = new Label(container, SWT.NONE);
        versionLabel.setText("Version:*");

        new Label(container, 0);

        version = new Text(container, SWT.BORDER);
        version.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        
        new Label(container, 0);
        new Label(container, 0);
        new Label(container, 0);
        
        // Adds the four Git rows in the same column scheme, starting at column 1 of the row opened
        // by the blanks above.
        loadGitControls(container);

        // Twelve blanks pad two empty rows at the bottom, since the branch row already ends with
        // its own two blanks.
        new Label(container, 0);
        new Label(container, 0);
        new Label(container, 0);
        new Label(container, 0);
        new Label(container, 0);
        new Label(container, 0);
        new Label(container, 0);
        new Label(container, 0);
        new Label(container, 0);
        new Label(container, 0);
        new Label(container, 0);
        new Label(container, 0);

        // Must follow loadGitControls, since it fills gitTypeCombo and listens on
        // gitRemoteUrlCombo, both created there.
        loadGitTypes();
        
        // For data bindings
        databindingContext = initDataBindings();

        // Needs every input widget to exist, so it comes after the whole layout is built.
        addMandatoryFieldsListener();

        // A fresh random id on each createControl, e.g.
        // local-123e4567-e89b-12d3-a456-426614174000.
        model.setId("local-" + UUID.randomUUID().toString());
        getWizard().performCancel();
    }

    /**
     * Load all the git controls
     * @param container
     */
    private void loadGitControls(Composite container)
    {
        Label gitLocalRepoLabel = new Label(container, SWT.NONE);
        gitLocalRepoLabel.setText("Local Git Repo:*");

        new Label(container, 0);
        
        // Read-only, so only the repositories added by loadRepos can be chosen.
        gitLocalRepoCombo = new Combo(container, SWT.READ_ONLY);
        // Registered before addMandatoryFieldsListener adds its own Modify listener, so on each
        // selection this loader runs before completion is rechecked.
        gitLocalRepoCombo.addModifyListener(new ModifyListener() {
            
            @Override
            public void modifyText(ModifyEvent e)
            {
                String localRepo = gitLocalRepoCombo.getText();
                // Nothing to load when the text is empty.
                if (Util.isEmpty(localRepo))
                    return;

                try
                {
                    // Runs URLs, then branches, then contracts; if one step throws, the later
                    // steps are skipped and the error is only logged.
                    loadRepoUrls(gitLocalRepoCombo.getText());
                    localRepoBranches(gitLocalRepoCombo.getText());
                    updateContractsList();
                }
                catch (IOException | GitAPIException e1)
                {
                    Logger.exception(e1);
                }
            }
        });
        gitLocalRepoCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        
        // Fills the combo once, at page creation; repositories added later in EGit appear only
        // when the page is built again.
        loadRepos();
        
        // Five blanks cover columns 4, 5, 0, 1 and 2, so the link sits in column 3 under the
        // combo.
        new Label(container, 0);
        new Label(container, 0);
        new Label(container, 0);
        new Label(container, 0);
        new Label(container, 0);
        
        Link link = new Link(container, SWT.NONE);
        // Only the text inside the a tags is clickable and fires widgetSelected.
        link.setText ("Open the <a>Git Repositories</a> to add new local repositories");
        link.addSelectionListener(new SelectionListener() {
            
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                IWorkbench workbench = PlatformUI.getWorkbench();
                
                try
                {
                    // Opens or activates the EGit Repositories view by its view id; a failure to
                    // show it is only logged.
                    workbench.getActiveWorkbenchWindow()
                    .getActivePage()
                    .showView("org.eclipse.egit.ui.RepositoriesView");
                } 
                catch (WorkbenchException e1)
                {
                    Logger.exception(e1);
                }
            }
            
            @Override
            public void widgetDefaultSelected(SelectionEvent e)
            {
            }
        });
        
        new Label(container, 0);
        new Label(container, 0);
        new Label(container, 0);
        
        Label gitRemoteUrlLabel = new Label(container, SWT.NONE);
        gitRemoteUrlLabel.setText("Remote Repo URL:*");

        new Label(container, 0);
        
        gitRemoteUrlCombo = new Combo(container, SWT.READ_ONLY);
        gitRemoteUrlCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        
        new Label(container, 0);
        new Label(container, 0);
        new Label(container, 0);
        
        Label gitTypeLabel = new Label(container, SWT.NONE);
        gitTypeLabel.setText("Remote Repo Type:*");

        new Label(container, 0);
        
        // Filled by loadGitTypes and also set automatically when the chosen remote URL contains a
        // type's name.
        gitTypeCombo = new Combo(container, SWT.READ_ONLY);
        gitTypeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        
        new Label(container, 0);
        new Label(container, 0);
        new Label(container, 0);
        
        Label gitBranchLabel = new Label(container, SWT.NONE);
        gitBranchLabel.setText("Branch:*");

        new Label(container, 0);
        
        gitBranchCombo = new Combo(container, SWT.READ_ONLY);
        gitBranchCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        // Only two blanks here, so the row ends at column 5 and the twelve blanks in createControl
        // start a fresh row.
        new Label(container, 0);
        new Label(container, 0);
    }

    private void loadGitTypes()
    {
        // One array feeds both the combo items and the URL matching below, so a matched entry is
        // always one of the combo's own items.
        String[] gitTypes = new String[] {"GitHub", "GitLab", "Gitee", "Bitbucket", "DevCloud"};
        
        for (String type : gitTypes)
            gitTypeCombo.add(type);

        // Guess the repo type from the remote URL
        gitRemoteUrlCombo.addModifyListener(e -> {
            String remoteRepo = gitRemoteUrlCombo.getText();
            // Checks every entry without stopping: if the lowercased URL contains two entries'
            // lowercased names, the later entry in the array stays selected; with no match the
            // type is left as it was.
            for (String type : gitTypes)
            {
                if (remoteRepo.toLowerCase().contains(type.toLowerCase()))
                    gitTypeCombo.setText(type);
            }
        });
    }

    private void addMandatoryFieldsListener()
    {
        // Listener for mandatory fields
        Listener listener = new Listener()
        {
            @Override
            public void handleEvent(Event event)
            {
                // Description is the one input not checked; an empty value in any of the other six
                // marks the page incomplete.
                if (Util.isNotEmpty(name.getText()) && Util.isNotEmpty(version.getText()) && Util.isNotEmpty(gitLocalRepoCombo.getText()) &&
                        Util.isNotEmpty(gitRemoteUrlCombo.getText()) && Util.isNotEmpty(gitTypeCombo.getText()) && 
                        Util.isNotEmpty(gitBranchCombo.getText()))
                    setPageComplete(true);
                else
                    setPageComplete(false);
            }
        };

        // Register the listener
        name.addListener(SWT.Modify, listener);
        version.addListener(SWT.Modify, listener);
        // One listener shared by all six inputs, so a change to any of them re-evaluates the whole
        // set.
        gitLocalRepoCombo.addListener(SWT.Modify, listener);
        gitRemoteUrlCombo.addListener(SWT.Modify, listener);
        gitTypeCombo.addListener(SWT.Modify, listener);
        gitBranchCombo.addListener(SWT.Modify, listener);
    }

    private void loadRepos()
    {
        // Cleared first so a repeated call would not duplicate entries.
        gitLocalRepoCombo.removeAll();

        for (String repoPath : Activator.getDefault().getRepositoryUtil().getConfiguredRepositories()) 
        {
            // EGit reports each repository by its .git directory path; cutting one character
            // before .git also drops the separator, e.g. /home/u/proj/.git has .git at index 13,
            // so substring(0, 12) gives /home/u/proj.
            gitLocalRepoCombo.add(repoPath.substring(0, repoPath.lastIndexOf(".git") - 1));
        }
    }

    private void localRepoBranches(String repoPath) throws IOException, GitAPIException
    {
        // Replaces rather than appends, so after switching repositories only the new repository's
        // branches are listed.
        gitBranchCombo.removeAll();

        for (String branch : GitUtil.getRepoBranches(repoPath))
        {
            gitBranchCombo.add(branch);
        }
    }

    private void loadRepoUrls(String repoPath) throws IOException
    {
        // Same replace-then-fill as the branch combo, using the remote URLs GitUtil reads for that
        // path.
        gitRemoteUrlCombo.removeAll();

        for (String repoUrl : GitUtil.getGitRepoUrls(repoPath))
        {
            gitRemoteUrlCombo.add(repoUrl);
        }
    }

    /**
     * Generate the list of contracts
     */
    public void updateContractsList()
    {
        String repoPath = gitLocalRepoCombo.getText();
        // With no repository chosen there is nothing to scan and the list is left untouched.
        if (Util.isEmpty(repoPath))
            return;

        // Fully qualified because the imported Activator is EGit's; this is the plugin's own,
        // which supplies the YAML search under the work tree.
        Collection<File> yamlFiles = com.huawei.cloud.servicestage.eclipse.Activator.getDefault()
                .findAllYamlFiles(new File(repoPath));

        // Cleared first so paths from a previously chosen repository do not remain.
        nextPage.getList().removeAll();

        // Each entry is the file's absolute path.
        for (File f : yamlFiles)
            nextPage.getList().add(f.getAbsolutePath());
    }

    /**
     * Wizard data binding initialization
     * @return the binding context
     */
    protected DataBindingContext initDataBindings() 
    {
        // Builds seven bindings, each from a widget's text to a model property; null strategies
        // take the default update policy in both directions.
        DataBindingContext bindingContext = new DataBindingContext();
        // Text fields observe SWT.Modify, so every keystroke reaches the model rather than only
        // focus loss.
        IObservableValue observeTextNameObserveWidget = WidgetProperties.text(SWT.Modify).observe(name);
        // PojoProperties goes through plain getters and setters and cannot listen for model
        // changes, so values set on the model in code do not show in the widgets.
        IObservableValue nameModelObserveValue = PojoProperties.value("name").observe(model);
        bindingContext.bindValue(observeTextNameObserveWidget, nameModelObserveValue, null, null);
        IObservableValue observeTextDescriptionObserveWidget = WidgetProperties.text(SWT.Modify).observe(description);
        IObservableValue descriptionModelObserveValue = PojoProperties.value("description").observe(model);
        bindingContext.bindValue(observeTextDescriptionObserveWidget, descriptionModelObserveValue, null, null);
        IObservableValue observeTextVersionObserveWidget = WidgetProperties.text(SWT.Modify).observe(version);
        IObservableValue versionModelObserveValue = PojoProperties.value("version").observe(model);
        bindingContext.bindValue(observeTextVersionObserveWidget, versionModelObserveValue, null, null);
        // Combos use the plain text property, which follows the selected item.
        IObservableValue observeTextGitBranchComboObserveWidget = WidgetProperties.text().observe(gitBranchCombo);
        // Dotted paths go through the model's source object, e.g. source.repoRef sets the branch
        // on whatever getSource returns.
        IObservableValue sourceprojBranchModelObserveValue = PojoProperties.value("source.repoRef").observe(model);
        bindingContext.bindValue(observeTextGitBranchComboObserveWidget, sourceprojBranchModelObserveValue, null, null);
        IObservableValue observeTextGitLocalRepoComboObserveWidget = WidgetProperties.text().observe(gitLocalRepoCombo);
        IObservableValue sourcelocalRepoPathModelObserveValue = PojoProperties.value("source.localRepoPath").observe(model);
        bindingContext.bindValue(observeTextGitLocalRepoComboObserveWidget, sourcelocalRepoPathModelObserveValue, null, null);
        IObservableValue observeTextGitRemoteUrlComboObserveWidget = WidgetProperties.text().observe(gitRemoteUrlCombo);
        IObservableValue sourcerepoUrlModelObserveValue = PojoProperties.value("source.repoUrl").observe(model);
        bindingContext.bindValue(observeTextGitRemoteUrlComboObserveWidget, sourcerepoUrlModelObserveValue, null, null);
        IObservableValue observeTextGitTypeComboObserveWidget = WidgetProperties.text().observe(gitTypeCombo);
        IObservableValue sourcetypeModelObserveValue = PojoProperties.value("source.type").observe(model);
        bindingContext.bindValue(observeTextGitTypeComboObserveWidget, sourcetypeModelObserveValue, null, null);
        return bindingContext;
    }

    /**
     * Null until createControl has run.
     */
    public DataBindingContext getDatabindingContext()
    {
        return databindingContext;
    }
}
