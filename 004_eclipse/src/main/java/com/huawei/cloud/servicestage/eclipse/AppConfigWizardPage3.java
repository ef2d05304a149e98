/*
 * Builds the wizard page where a DCS instance and an RDS instance are picked, filling its widgets
 * from RequestManager lookups, the dialog settings and the passwords ConfigWizard returns.
 * createControl lays both sections into one five-column grid, then setMandatoryFields hooks a
 * shared Modify listener that recomputes page completeness. Each instance combo starts with a
 * blank entry. Choosing that entry clears and disables the fields that depend on it, and the
 * checks accept those fields only when no instance is chosen or all of them are filled.
 * getNextPage builds the following page on demand.
 */
package com.huawei.cloud.servicestage.eclipse;

import com.huawei.cloud.servicestage.eclipse.common.RequestManager;
import com.huawei.cloud.servicestage.eclipse.common.Resources;
import com.huawei.cloud.servicestage.eclipse.common.Util;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AppConfigWizardPage3 extends WizardPage {

    private Text dcsPasswordText;

    private Text rdsDbNameText;

    private Text rdsDbUserText;

    private Text rdsDbPasswordText;

    private Combo dcsInstanceCombo;

    private Combo rdsInstanceCombo;

    private Combo rdsConnectionTypeCombo;

    /**
     * Last page built by getNextPage, replaced by a new instance on every call and null until the
     * first one.
     */
    private AppConfigWizardPage4 next;

    public AppConfigWizardPage3(String pageName) {
        super(pageName);
        setTitle(Resources.WIZARD_SERVICES_PAGE_TITLE);
        setDescription(Resources.WIZARD_SERVICES_PAGE_DESCRIPTION);
    }

    public Text getDcsPasswordText() {
        return dcsPasswordText;
    }

    public Text getRdsDbNameText() {
        return rdsDbNameText;
    }

    public Text getRdsDbUserText() {
        return rdsDbUserText;
    }

    public Text getRdsDbPasswordText() {
        return rdsDbPasswordText;
    }

    public Combo getDcsInstanceCombo() {
        return dcsInstanceCombo;
    }

    public Combo getRdsInstanceCombo() {
        return rdsInstanceCombo;
    }

    public Combo getRdsConnectionTypeCombo() {
        return rdsConnectionTypeCombo;
    }

    public AppConfigWizardPage4 getNext() {
        return next;
    }

    @Override
    public void createControl(Composite parent) {
        // Starts complete, but setMandatoryFields at the end recomputes the real state once all
        // widgets exist.
        setPageComplete(true);
        Composite container = new Composite(parent, SWT.NULL);
        setControl(container);

        container.setLayout(new GridLayout(5, false));

        // Each unnamed Label fills one cell of the five-column grid, so these padding labels
        // decide which column every later widget lands in; adding or dropping one shifts all
        // following rows.
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        // Both sections must be built before setMandatoryFields runs, because it hooks listeners
        // on their widgets.
        setupDCSControl(container, parent.getShell());
        setupRdsControl(container, parent.getShell());
        AppConfigWizardPage1.addRefreshButton(container, getShell());
        setMandatoryFields();

    }

    private void setupDCSControl(Composite container, Shell shell) {
        Label dcsGroupNameLabel = new Label(container, SWT.NONE);
        dcsGroupNameLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
        dcsGroupNameLabel.setText(Resources.WIZARD_SERVICES_PAGE_DCS_GROUP_NAME);
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);

        Label dcsInstanceLabel = new Label(container, SWT.NONE);
        dcsInstanceLabel.setText(Resources.WIZARD_SERVICES_PAGE_DCS_INSTANCE);

        new Label(container, SWT.NONE);
        dcsInstanceCombo = new Combo(container, SWT.READ_ONLY);
        dcsInstanceCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        // The blank first item stands for no DCS instance; if the lookup fails it is the only
        // item.
        dcsInstanceCombo.add(""); //$NON-NLS-1$
        try {
            // Each key of the returned map is compared with the saved distributed_session.id. On a
            // match the formatted entry, just added, is selected; a read-only combo accepts
            // setText only for text among its items.
            for (Map.Entry<String, String> entry : RequestManager.getInstance().getDCSInstances().entrySet()) {
                dcsInstanceCombo.add(Util.formatEntry(entry));
                if (entry.getKey().equals(getDialogSettings().get("distributed_session.id"))) //$NON-NLS-1$
                    dcsInstanceCombo.setText(Util.formatEntry(entry));
            }
        } catch (Exception e) {
            // A failed lookup leaves the combo with only the blank item and the page still usable,
            // and the error shows both on the page and in a dialog.
            setErrorMessage(Resources.WIZARD_SERVICES_PAGE_DCS_ERROR);
            Util.showJobExceptionDialog(Resources.WIZARD_SERVICES_PAGE_DCS_ERROR, shell, e);
        }
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);

        Label dcsPasswordLabel = new Label(container, SWT.NONE);
        dcsPasswordLabel.setText(Resources.WIZARD_SERVICES_PAGE_DCS_PASSWORD + "*"); //$NON-NLS-1$
        new Label(container, SWT.NONE);
        dcsPasswordText = new Text(container, SWT.BORDER | SWT.PASSWORD);
        dcsPasswordText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        // The passwords are read back from the secure storage, "" for one never stored.
        dcsPasswordText
                .setText(((ConfigWizard) getWizard()).getPassword("distributed_session.parameters.password")); //$NON-NLS-1$

        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);

        // Selecting the blank item clears and disables the password. The clearing fires Modify,
        // which reruns the completeness check once setMandatoryFields has hooked it.
        dcsInstanceCombo.addListener(SWT.Selection, e -> {
            if (Util.isEmpty(dcsInstanceCombo.getText())) {
                dcsPasswordText.setText(""); //$NON-NLS-1$
                dcsPasswordText.setEnabled(false);
            } else
                dcsPasswordText.setEnabled(true);
        });

        // Setting the combo text above raises no Selection event, so one is sent by hand to apply
        // the enabled state for the restored choice.
        dcsInstanceCombo.notifyListeners(SWT.Selection, new Event());

        new Label(container, SWT.NONE);

    }

    private void setupRdsControl(Composite container, Shell shell) {
        Label rdsGroupNameLabel = new Label(container, SWT.NONE);
        rdsGroupNameLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
        rdsGroupNameLabel.setText(Resources.WIZARD_SERVICES_PAGE_RDS_GROUP_NAME);
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);

        Label rdsInstanceLabel = new Label(container, SWT.NONE);
        rdsInstanceLabel.setText(Resources.WIZARD_SERVICES_PAGE_RDS_INSTANCE);

        new Label(container, SWT.NONE);
        rdsInstanceCombo = new Combo(container, SWT.READ_ONLY);
        rdsInstanceCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        rdsInstanceCombo.add(""); //$NON-NLS-1$

        try {
            for (Map.Entry<String, String> entry : RequestManager.getInstance().getRDSInstances().entrySet()) {
                rdsInstanceCombo.add(Util.formatEntry(entry));
                if (entry.getKey().equals(getDialogSettings().get("services.relational_database.id"))) //$NON-NLS-1$
                    rdsInstanceCombo.setText(Util.formatEntry(entry));
            }
        } catch (Exception e) {
            setErrorMessage(Resources.WIZARD_SERVICES_PAGE_RDS_ERROR);
            Util.showJobExceptionDialog(Resources.WIZARD_SERVICES_PAGE_RDS_ERROR, shell, e);
        }
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);

        Label rdsConnectionTypeLabel = new Label(container, SWT.NONE);
        rdsConnectionTypeLabel.setText(Resources.WIZARD_SERVICES_PAGE_RDS_CONNECTION_TYPE + "*"); //$NON-NLS-1$
        new Label(container, SWT.NONE);
        rdsConnectionTypeCombo = new Combo(container, SWT.READ_ONLY);
        rdsConnectionTypeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        // LinkedHashSet keeps insertion order, so the combo lists blank, SPRING_CLOUD_CONNECTOR
        // and JNDI in that order; the blank item is what the instance listener resets the field
        // to.
        Set<String> connectionTypes = new LinkedHashSet<>();
        connectionTypes.add(""); //$NON-NLS-1$
        connectionTypes.add("SPRING_CLOUD_CONNECTOR"); //$NON-NLS-1$
        connectionTypes.add("JNDI"); //$NON-NLS-1$

        for (String value : connectionTypes) {
            rdsConnectionTypeCombo.add(value);
            // Restores the saved connection type; a saved value outside these three leaves the
            // combo unselected.
            if (value.equals(getDialogSettings().get("services.relational_database.parameters.connection_type"))) //$NON-NLS-1$
                rdsConnectionTypeCombo.setText(value);
        }

        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);

        Label rdsDbNameLabel = new Label(container, SWT.NONE);
        rdsDbNameLabel.setText(Resources.WIZARD_SERVICES_PAGE_RDS_DB_NAME + "*"); //$NON-NLS-1$
        new Label(container, SWT.NONE);
        rdsDbNameText = new Text(container, SWT.BORDER);
        rdsDbNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        // Dialog settings return null for a key never stored, so null becomes an empty field.
        rdsDbNameText.setText(getDialogSettings().get("services.relational_database.parameters.db_name") == null ? "" : //$NON-NLS-1$ //$NON-NLS-2$
                getDialogSettings().get("services.relational_database.parameters.db_name")); //$NON-NLS-1$

        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);

        Label rdsDbUserLabel = new Label(container, SWT.NONE);
        rdsDbUserLabel.setText(Resources.WIZARD_SERVICES_PAGE_RDS_DB_USER + "*"); //$NON-NLS-1$
        new Label(container, SWT.NONE);
        rdsDbUserText = new Text(container, SWT.BORDER);
        rdsDbUserText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        rdsDbUserText.setText(getDialogSettings().get("services.relational_database.parameters.db_user") == null ? "" : //$NON-NLS-1$ //$NON-NLS-2$
                getDialogSettings().get("services.relational_database.parameters.db_user")); //$NON-NLS-1$

        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);

        Label rdsDbPasswordLabel = new Label(container, SWT.NONE);
        rdsDbPasswordLabel.setText(Resources.WIZARD_SERVICES_PAGE_RDS_DB_PASSWORD + "*"); //$NON-NLS-1$
        new Label(container, SWT.NONE);
        rdsDbPasswordText = new Text(container, SWT.BORDER | SWT.PASSWORD);
        rdsDbPasswordText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        rdsDbPasswordText.setText(((ConfigWizard) getWizard()).getPassword("services.relational_database.parameters.password")); //$NON-NLS-1$

        new Label(container, SWT.NONE);
        // With no RDS instance, the connection type, name, user and password are all cleared and
        // disabled, so checkRDSFields passes and no earlier values stay behind.
        rdsInstanceCombo.addListener(SWT.Selection, e -> {
            if (Util.isEmpty(rdsInstanceCombo.getText())) {
                rdsConnectionTypeCombo.setText(""); //$NON-NLS-1$
                rdsDbNameText.setText(""); //$NON-NLS-1$
                rdsDbUserText.setText(""); //$NON-NLS-1$
                rdsDbPasswordText.setText(""); //$NON-NLS-1$

                rdsConnectionTypeCombo.setEnabled(false);
                rdsDbNameText.setEnabled(false);
                rdsDbUserText.setEnabled(false);
                rdsDbPasswordText.setEnabled(false);
            } else {
                rdsConnectionTypeCombo.setEnabled(true);
                rdsDbNameText.setEnabled(true);
                rdsDbUserText.setEnabled(true);
                rdsDbPasswordText.setEnabled(true);
            }
        });

        // Applies the initial enabled state for the restored instance, as for DCS above.
        rdsInstanceCombo.notifyListeners(SWT.Selection, new Event());
    }

    /**
     * One listener instance is shared by all seven fields, so any Modify re-evaluates both
     * sections together.
     */
    private Listener createModifyListener() {
        return new Listener() {
            public void handleEvent(Event arg0) {
                handleModifyListenerEvent();
            }
        };
    }

    private void handleModifyListenerEvent() {
        boolean dscFields = checkDCSFields();
        boolean rdsFields = checkRDSFields();
        // Next is allowed only when both sections pass; for example, an RDS instance chosen with
        // an empty user blocks the page even if DCS is fine.
        if (dscFields && rdsFields)
            setPageComplete(true);
        else
            setPageComplete(false);

    }

    private boolean checkDCSFields() {
        // Passes when the DCS combo holds the blank item or the password field has text, so a
        // chosen instance with an empty password fails.
        return !Util.isNotEmpty(dcsInstanceCombo.getText()) || !Util.isEmpty(dcsPasswordText.getText());
    }

    private boolean checkRDSFields() {
        // Passes when no RDS instance is chosen; otherwise connection type, name, user and
        // password must all be non-empty.
        return !Util.isNotEmpty(rdsInstanceCombo.getText())
                || (!Util.isEmpty(rdsConnectionTypeCombo.getText()) && !Util.isEmpty(rdsDbNameText.getText())
                        && !Util.isEmpty(rdsDbUserText.getText()) && !Util.isEmpty(rdsDbPasswordText.getText()));
    }

    private void setMandatoryFields() {
        Listener listener = createModifyListener();
        dcsInstanceCombo.addListener(SWT.Modify, listener);
        dcsPasswordText.addListener(SWT.Modify, listener);
        rdsInstanceCombo.addListener(SWT.Modify, listener);
        rdsConnectionTypeCombo.addListener(SWT.Modify, listener);
        rdsDbNameText.addListener(SWT.Modify, listener);
        rdsDbUserText.addListener(SWT.Modify, listener);
        rdsDbPasswordText.addListener(SWT.Modify, listener);
        // Runs the check once directly, since no Modify has fired yet, replacing the true set at
        // the start of createControl; the event argument is unused, so null is passed.
        listener.handleEvent(null);
    }

    @Override
    public IWizardPage getNextPage() {
        // A fresh page is built on every call, and JFace's default canFlipToNextPage also calls
        // this, so next refers to the most recent instance. The wizard is set so the new page can
        // reach ConfigWizard and the first page.
        next = new AppConfigWizardPage4("page4"); //$NON-NLS-1$
        next.setWizard(getWizard());
        return next;
    }

}
