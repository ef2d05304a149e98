/*
 * Builds the first wizard page, where a user describes an application: instance ID, name, display
 * name, description, version, type, category and listener port. Fields are prefilled from the
 * wizard's dialog settings, with defaults of a random UUID, version 1.0 and port 8080 when nothing
 * is stored. Type and category choices come from RequestManager, and a refresh button reloads that
 * data in a progress dialog. One shared Modify listener recomputes page completion from the
 * mandatory controls plus the name pattern check. The getters return null until createControl has
 * built the controls.
 */
package com.huawei.cloud.servicestage.eclipse;

import com.huawei.cloud.servicestage.eclipse.common.RequestManager;
import com.huawei.cloud.servicestage.eclipse.common.Resources;
import com.huawei.cloud.servicestage.eclipse.common.Util;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard page describing the application.
 *
 */
public class AppConfigWizardPage1 extends WizardPage {

	/**
	 * Holds the stored instance ID or a fresh UUID; it is not part of the completion check, so
	 * clearing it does not block the page.
	 */
	private Text idText;

	/**
	 * Created in createControl and read by the completion listener in setMandatoryFields.
	 */
	private Text nameText;
	private Text displayNameText;
	private Text descriptionText;
	private Text versionText;
	private Combo typeCombo;
	private Combo categoryCombo;
	private Spinner portSpinner;

	/**
	 * Constructor for AppConfigWizardPage1.
	 *
	 * @param pageName
	 *            page name
	 *
	 */
	public AppConfigWizardPage1(String pageName) {
		super(pageName);
		setTitle(Resources.WIZARD_APP_PAGE_TITLE);
		setDescription(Resources.WIZARD_APP_PAGE_DESCRIPTION);
	}

	/**
	 * Getter for ID text control.
	 *
	 * @return id text
	 */
	public Text getIdText() {
		return idText;
	}
	
	/**
	 * Getter for name text control.
	 *
	 * @return name text
	 */
	public Text getNameText() {
		return nameText;
	}

	/**
	 * Getter for display name text control.
	 *
	 * @return display name text
	 */
	public Text getDisplayNameText() {
		return displayNameText;
	}
	
	/**
	 * Getter for description text control.
	 *
	 * @return description text
	 */
	public Text getDescriptionText() {
		return descriptionText;
	}

	/**
	 * Getter for version text control.
	 *
	 * @return version text
	 */
	public Text getVersionText() {
		return versionText;
	}

	/**
	 * Getter for type combo.
	 *
	 * @return type combo
	 */
	public Combo getTypeCombo() {
		return typeCombo;
	}
	
	/**
	 * Getter for listener port spinner.
	 *
	 * @return listener port spinner
	 */
	public Spinner getPortSpinner() {
		return portSpinner;
	}
	
	
	/**
	 * Getter for category combo.
	 *
	 * @return category combo
	 */
	public Combo getCategoryCombo() {
		return categoryCombo;
	}

	/**
	 * Creates content for this wizard page.
	 *
	 * @param parent
	 *            parent container
	 */
	public void createControl(Composite parent) {	
		 // The page starts incomplete; setMandatoryFields at the end re-evaluates it from the
		 // prefilled values.
		 setPageComplete(false);

		Composite container = new Composite(parent, SWT.NULL);
	
		setControl(container);
		// Five-column grid, so filler labels pad each row to five cells; adding or removing a
		// control without adjusting the fillers shifts every later row.
		container.setLayout(new GridLayout(5, false));

		// empty row
		new Label(container, SWT.NONE);
		// Six labels fill one row plus one cell, so each following row starts in the second column
		// and the first column stays blank.
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);

		// ID
		Label idLabel = new Label(container, SWT.NONE);
		idLabel.setText(Resources.WIZARD_APP_PAGE_SERVICE_INSTANCE_ID + "*");
		new Label(container, SWT.NONE);
		idText = new Text(container, SWT.BORDER);
		idText.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));
	    // A stored instanceId is reused; otherwise each fresh page gets a new random UUID.
	    idText.setText(getDialogSettings().get("instanceId") == null ? UUID.randomUUID().toString() : getDialogSettings().get("instanceId"));
	    Button resetIdButton= new Button(container, SWT.NONE);
	    resetIdButton.setText("Reset ID");
	    // Replaces the ID with a new random UUID; there are no other side effects.
	    resetIdButton.addListener(SWT.Selection, e -> {idText.setText(UUID.randomUUID().toString());});
	    new Label(container, SWT.NONE);
	    
		// Name
		Label nameLabel = new Label(container, SWT.NONE);
		nameLabel.setText(Resources.WIZARD_APP_PAGE_APP_NAME + "*");
		new Label(container, SWT.NONE);
		nameText = new Text(container, SWT.BORDER);
		nameText.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));
		nameText.setText(getDialogSettings().get("name") == null ? "" : getDialogSettings().get("name"));
		
		// note
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		Label nameNoteLabel1 = new Label(container, SWT.NONE);
		// These three notes restate the rules enforced by verifyAppName.
		nameNoteLabel1.setText("Note: name should have minimum 4 and maximum 43 characters.");
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		Label nameNoteLabel2 = new Label(container, SWT.NONE);
		nameNoteLabel2.setText("And it should start with letters, end with letters or digits.");
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		Label nameNoteLabel3 = new Label(container, SWT.NONE);
		nameNoteLabel3.setText("And it should contains only lowercase letters, digits and hyphen(-).");
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		
		// Display Name
		Label displayNameLabel = new Label(container, SWT.NONE);
		displayNameLabel.setText(Resources.WIZARD_APP_PAGE_APP_DISPLAY_NAME + "*");
		new Label(container, SWT.NONE);
		displayNameText = new Text(container, SWT.BORDER);
		displayNameText.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));
		displayNameText.setText(getDialogSettings().get("display_name") == null ? "" : getDialogSettings().get("display_name"));
		new Label(container, SWT.NONE);
	    new Label(container, SWT.NONE);
		
	    // Description
		Label descriptionLabel = new Label(container, SWT.NONE);
		descriptionLabel.setText(Resources.WIZARD_APP_PAGE_APP_DESCRIPTION);
		new Label(container, SWT.NONE);
		descriptionText = new Text(container, SWT.BORDER);
		descriptionText.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));
		descriptionText.setText(getDialogSettings().get("desc") == null ? "" : getDialogSettings().get("desc"));
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		
		// sync display name & description to name listener
		boolean displayNameInitallyEmpty = displayNameText.getText().isEmpty();
		boolean descInitallyEmpty = descriptionText.getText().isEmpty();
		nameText.addModifyListener(event -> {
			if (displayNameInitallyEmpty) {
				displayNameText.setText(nameText.getText());
			}			
		    if (descInitallyEmpty) {
		    	descriptionText.setText(nameText.getText());
		    }
		});
		
		// Version
		Label versionLabel = new Label(container, SWT.NONE);
		versionLabel.setText(Resources.WIZARD_APP_PAGE_APP_VERSION + "*");
		new Label(container, SWT.NONE);
		versionText = new Text(container, SWT.BORDER);
		versionText.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));
		versionText.setText(getDialogSettings().get("version") == null ? "" : getDialogSettings().get("version"));
		// An absent or empty stored version falls back to "1.0".
		if (Util.isEmpty(versionText.getText())) {
			versionText.setText("1.0");
		}
		
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		
		// Type
		setupAppTypeControl(container, parent.getShell());
		
		// Category
		setupCategoryControl(container, parent.getShell());
		
		// Port
		Label portLabel = new Label(container, SWT.NONE);
		portLabel.setText(Resources.WIZARD_APP_PAGE_PORT + "*");
		new Label(container, SWT.NONE);
		portSpinner = new Spinner(container, SWT.BORDER);
		int savedValue = 8080;
		try {
			// When the stored port is absent or not a number, the parse throws and 8080 is kept.
			savedValue = getDialogSettings().getInt("listener_port");
		} catch (NumberFormatException e) {
			// no saved port, keep the default
		}
	    // Selection, then minimum 1, maximum 65535, zero decimal digits, and steps of 1 for both
	    // increment and page increment.
	    portSpinner.setValues(savedValue, 1, 65535, 0, 1, 1);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		
		// Add refresh button
		new Label(container, SWT.NONE);
		// Filler labels that align the refresh block within the five-column grid.
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		addRefreshButton(container, getShell());
		
		// Must run last, because the listener reads every mandatory control and would fail on one
		// not yet created.
		setMandatoryFields();
	}
	
	/**
	 * Setup control of application type.
	 * 
	 * @param container tab
	 * @param shell current shell
	 */
	private void setupAppTypeControl(Composite container, Shell shell) {
		Label typeLabel = new Label(container, SWT.NONE);
		typeLabel.setText(Resources.WIZARD_APP_PAGE_APP_TYPE + "*");
		new Label(container, SWT.NONE);
		// Read-only, so only listed entries can be chosen; an empty combo keeps the page
		// incomplete.
		typeCombo = new Combo(container, SWT.READ_ONLY);
		typeCombo.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));
		try {
			// Each entry is added in Util.formatEntry form. The entry whose key equals the stored
			// "type" is preselected by its formatted text.
			for (Map.Entry<String, String> entry : RequestManager.getInstance().getApplicationTypes().entrySet()) {
				// Docker and Python3 application types are not offered
				if (entry.getKey().equals("Docker") || entry.getKey().equals("Python3")) {
					continue;
				}
				typeCombo.add(Util.formatEntry(entry));
				if (entry.getKey().equals(getDialogSettings().get("type")))
					typeCombo.setText(Util.formatEntry(entry));
			}
		} catch (Exception e) {
			// On failure the combo stays empty, the page shows the error, and a dialog reports the
			// exception.
			setErrorMessage(Resources.WIZARD_APP_PAGE_APP_TYPE_ERROR);
			Util.showJobExceptionDialog(Resources.WIZARD_APP_PAGE_APP_TYPE_ERROR, shell, e);
		}
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
	}
	
	/**
	 * Setup control of application category.
	 * 
	 * @param container tab
	 * @param shell current shell
	 */
	private void setupCategoryControl(Composite container, Shell shell) {
		Label categoryLabel = new Label(container, SWT.NONE);
		// The label has no asterisk, but setMandatoryFields still requires a non-empty category.
		categoryLabel.setText(Resources.WIZARD_APP_PAGE_APP_CATEGORY);
		new Label(container, SWT.NONE);
		categoryCombo = new Combo(container, SWT.READ_ONLY);
		categoryCombo.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));
		try {
			// Entries are added and preselected the same way as types, matched against the stored
			// "category" key.
			for (Map.Entry<String, String> entry : RequestManager.getInstance().getApplicationCategories().entrySet()) {
				categoryCombo.add(Util.formatEntry(entry));
				if (entry.getKey().equals(getDialogSettings().get("category")))
					categoryCombo.setText(Util.formatEntry(entry));
			}
		} catch (Exception e) {
			// Failures here report the same message resource as the type list.
			setErrorMessage(Resources.WIZARD_APP_PAGE_APP_TYPE_ERROR);
			Util.showJobExceptionDialog(Resources.WIZARD_APP_PAGE_APP_TYPE_ERROR, shell, e);
		}
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
	}
	
	/**
	 * Setup and manage the refresh button.
	 * @param container tab
	 * @param shell current shell
	 */
	protected static void addRefreshButton(Composite container, Shell shell) {
			new Label(container, SWT.NONE);
			Label label = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL | SWT.BORDER);
			// The separator spans all five columns.
			label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 5, 1));
			
			new Label(container, SWT.NONE);
			
			Button refreshButton = new Button(container, SWT.NONE);
			refreshButton.setText("Refresh");
			// Each click starts a refresh with the shell given to this method.
			refreshButton.addListener(SWT.Selection, e -> {
				createListener(shell);
			});
			
			Label lblNewLabel = new Label(container, SWT.NONE);
			lblNewLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
			lblNewLabel.setText("Use this refresh button to reload information from the Huawei Cloud.");
			
			new Label(container, SWT.NONE);
	}
	
	private static void createListener(Shell shell) {
		// Runs RequestManager.refresh inside a progress dialog. The combos are not repopulated, so
		// the user is told to reopen the wizard.
		ProgressMonitorDialog loading = new ProgressMonitorDialog(shell);
		
		try {
			
			// The first true forks the work off the UI thread, and the second makes it cancelable.
			loading.run(true, true, new IRunnableWithProgress(){
				@Override public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					// Of 100 ticks, 10 are reported at once and the remaining 90 are handed to the
					// refresh.
					SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
					subMonitor.worked(10);
					try {
						RequestManager.getInstance().refresh(subMonitor.newChild(90));
						Util.showJobInfoDialog("Describe your applicatioin", "Please close and reopen this wizard.", shell);
					} catch (Exception e1) {
						// Refresh failures are shown here and do not propagate to the outer catch.
						Util.showJobExceptionDialog(e1.getMessage(), shell, e1);
					}
					
				}
			});
			
		} catch (Exception e) {
			// Catches errors raised by the dialog's run itself, such as InvocationTargetException
			// or InterruptedException.
			Util.showJobExceptionDialog(e.getMessage(),shell, e);
		}
	}
	
	/**
	 * Verify if name exactly follows the rules:
	 * <ul>
	 * <li>minimum 4</li>
	 * <li>maximum 43</li>
	 * <li>start with letters</li>
	 * <li>end with letters or digits</li>
	 * <li>contains only lowercase letters digits and hyphen(-)</li>
	 * </ul>
	 * 
	 * @return true if verified
	 */
	private boolean verifyAppName(String appName) {
		// Requires a lowercase letter first, then groups of zero or more hyphens each followed by
		// a lowercase letter or digit, so the name cannot end with a hyphen. For example, "my-app"
		// and "my--app" match, while "app-", "1app" and "MyApp" do not.
		Pattern alphanumeric = Pattern.compile("^[a-z]([-]{0,}[a-z0-9])*$");
		Matcher matcher = alphanumeric.matcher(appName);
		// Length is checked apart from the pattern: "abc" matches the pattern but fails the
		// minimum of 4.
		if (matcher.matches() && appName.length() >= 4 && appName.length() <= 43) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Sets mandatory fields.
	 */
	private void setMandatoryFields() {
		// One handler for every mandatory control, so any edit re-evaluates the whole page.
		Listener listener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				// ID and description are not required. The name must be both non-empty and pass
				// verifyAppName.
				boolean isComplete = Util.isNotEmpty(nameText.getText())
						&& Util.isNotEmpty(displayNameText.getText()) && Util.isNotEmpty(versionText.getText())
						&& Util.isNotEmpty(typeCombo.getText()) && Util.isNotEmpty(categoryCombo.getText())
						&& Util.isNotEmpty(portSpinner.getText()) && verifyAppName(nameText.getText()); 
				setPageComplete(isComplete);
			}
		};
		nameText.addListener(SWT.Modify, listener);
		displayNameText.addListener(SWT.Modify, listener);
		versionText.addListener(SWT.Modify, listener);
		typeCombo.addListener(SWT.Modify, listener);
		categoryCombo.addListener(SWT.Modify, listener);
		portSpinner.addListener(SWT.Modify, listener);
		// Called once with a null event, which the handler never reads, so prefilled values set
		// the initial completion state.
		listener.handleEvent(null);
	}
}
