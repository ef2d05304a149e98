/*
 * Wizard page that collects a name and a YAML contract file for a new application contract in an
 * existing application model. Both text fields are bound to the page's AppContract, so its name
 * and path follow what is shown. The file field is read-only and filled only through a file dialog
 * that accepts paths starting with the model's local repository path. A Modify listener on both
 * fields marks the page complete only when both are non-empty and no existing contract of the
 * model already uses the same repository-relative path. setAppModelNode must be called before
 * createControl, since the dialog setup and the uniqueness check both read the model node.
 */
package com.huawei.cloud.servicestage.eclipse.views;

import com.huawei.cloud.servicestage.client.model.AppContract;
import com.huawei.cloud.servicestage.eclipse.common.Util;
import com.huawei.cloud.servicestage.eclipse.models.AppContractNode;
import com.huawei.cloud.servicestage.eclipse.models.AppModelNode;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.beans.PojoProperties;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.jface.databinding.swt.WidgetProperties;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * 
 *  Create Application Contract page
 *
 */
public class CreateAppContractWizardPage extends WizardPage {
    /**
     * Built by createControl through initDataBindings, and null until the page's control exists.
     */
    private DataBindingContext databindingContext;
    private Text name;

    private Text filePath;
    /**
     * Left null, createControl fails with a NullPointerException when it reads the repository
     * path, and so does isUniqueFilePath when it reads the contracts.
     */
    private AppModelNode appModelNode = null;

    /**
     * The data bindings update this same instance as the fields change, and it gets its id at the
     * end of createControl, so getContract returns the current values.
     */
    private AppContract contract = AppContract.newEmptyInstance();

    /**
     * The page name is also used as the title shown at the top of the page.
     */
    protected CreateAppContractWizardPage(String pageName) {
        super(pageName);
        super.setTitle(pageName);
    }

    public AppContract getContract() {
        return contract;
    }

    @Override
    public void createControl(Composite parent) {
        // Starts incomplete so Finish stays disabled until the mandatory-fields listener accepts
        // both values.
        setPageComplete(false);
        Composite container = new Composite(parent, SWT.NULL);

        setControl(container);
        // Six columns filled in creation order, so each empty Label is a placeholder that pushes
        // the next widget into its column; adding or removing one shifts every later widget.
        container.setLayout(new GridLayout(6, false));

        /*
         * Begin Panel
         */
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);

        Label nameLabel = new Label(container, SWT.NONE);
        nameLabel.setText("Name:*");

        new Label(container, SWT.NONE);

        name = new Text(container, SWT.BORDER);
        GridData gdText = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        gdText.widthHint = 396;
        name.setLayoutData(gdText);

        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);

        Label filePathLabel = new Label(container, SWT.NONE);
        filePathLabel.setText("File Path:*");

        new Label(container, SWT.NONE);

        filePath = new Text(container, SWT.BORDER);
        filePath.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        // Read-only so the path can only come from the file dialog, which applies the repository
        // check.
        filePath.setEditable(false);

        Button btnFilePath = new Button(container, SWT.NONE);
        btnFilePath.setText("...");

        // add filepath selection
        final String repoPath = appModelNode.getModel().getSource().getLocalRepoPath();
        // One dialog is reused for every button click; it starts in the repository folder and
        // lists only .yaml and .yml files.
        final FileDialog dlgFile = new FileDialog(btnFilePath.getShell(), SWT.OPEN);
        dlgFile.setFilterExtensions(new String[] {"*.yaml;*.yml"});
        dlgFile.setText("Open");
        dlgFile.setOverwrite(true);
        dlgFile.setFilterPath(repoPath);
        btnFilePath.addListener(SWT.Selection, e -> {
            // A null result means the user cancelled, and the field keeps its previous value.
            String path = dlgFile.open();
            if (path != null) {
                // only allow files under the Application Service repository
                if (!path.startsWith(repoPath)) {
                    Util.showErrorDialog("Create Application Contract",
                            "The selected contract file is outside of the Application Service repository",
                            "Please select a contract file from the Application Service repository: " + repoPath,
                            getShell());
                    return;
                }

                // Setting the text fires a Modify event, which updates the contract path through
                // the binding and reruns the mandatory-fields check.
                filePath.setText(path);
            }
            // Reset after every open so the next browse starts in the repository again rather than
            // in the last folder visited.
            dlgFile.setFilterPath(repoPath);
        });

        // Must run after name and filePath are created, because it observes those widgets.
        databindingContext = initDataBindings();

        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);

        // add listener for mandatory fields to enable/ disable the FINISH button
        addMandatoryFieldsListener();

        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);

        // Each build of the page gives the contract a fresh id, "local-" followed by a random UUID
        // string.
        contract.setId("local-" + UUID.randomUUID().toString());
    }

    private void addMandatoryFieldsListener() {
        Listener listener = new Listener() {
            public void handleEvent(Event event) {
                // The uniqueness check runs only when both fields are non-empty. Because it shows
                // an error dialog whenever the path is taken, the dialog appears again on each
                // keystroke in the name field while the path stays a duplicate.
                if (!Util.isNotEmpty(name.getText()) || !Util.isNotEmpty(filePath.getText())
                        || !isUniqueFilePath(filePath.getText())) {
                    setPageComplete(false);
                    return;
                }

                setPageComplete(true);
            }
        };

        name.addListener(SWT.Modify, listener);
        filePath.addListener(SWT.Modify, listener);
    }

    /**
     * Converts the absolute path to a repository-relative one with Util.getContractLocalPath and
     * compares it with each existing contract's path. Any match shows an error dialog and returns
     * false; with no contract nodes the path counts as unique.
     */
    private boolean isUniqueFilePath(String filePath) {
        // check if template is already used by an existing AppContract in the model
        if (appModelNode.getContractNodes() != null) {
            String localPath = Util.getContractLocalPath(filePath, appModelNode.getModel().getSource().getLocalRepoPath());
            List<AppContractNode> foundContracts = appModelNode.getContractNodes().stream()
                    .filter(contractNode -> contractNode.getContract().getPath().equals(localPath))
                    .collect(Collectors.toList());
            if (!foundContracts.isEmpty()) {
                Util.showErrorDialog("Contract Creation Error",
                        "This contract file has been used for another contract. Please choose another contract file.",
                        "Contract file must be unique within the Application Service", getShell());
                return false;
            }
        }

        return true;
    }

    @SuppressWarnings({"unchecked"})
    protected DataBindingContext initDataBindings() {
        DataBindingContext bindingContext = new DataBindingContext();

        // Name value to the UI mapping
        IObservableValue observeTextNameObserveWidget = WidgetProperties.text(SWT.Modify).observe(name);
        IObservableValue nameContractObserveValue =
                PojoProperties.value("name").observe(contract);
        // Both update strategies are null, so the defaults apply and the name text and the
        // contract's name property stay in step in both directions.
        bindingContext.bindValue(observeTextNameObserveWidget, nameContractObserveValue, null, null);

        // FilePath value to the UI mapping
        IObservableValue observeTextFilePathObserveWidget = WidgetProperties.text(SWT.Modify).observe(filePath);
        IObservableValue sourcepathContractObserveValue =
                PojoProperties.value("path").observe(contract);
        // The path stored in the contract is the full path returned by the dialog, not the
        // repository-relative form used in the uniqueness check.
        bindingContext.bindValue(observeTextFilePathObserveWidget, sourcepathContractObserveValue, null, null);

        return bindingContext;
    }

    protected void setAppModelNode(AppModelNode modelNode) {
        this.appModelNode = modelNode;
    }

    protected AppModelNode getAppModelNode() {
        return this.appModelNode;
    }

    /**
     * Null until createControl has run.
     */
    public DataBindingContext getDatabindingContext() {
        return databindingContext;
    }
}
