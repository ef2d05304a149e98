package com.huawei.cloud.servicestage.eclipse;

import com.huawei.cloud.servicestage.eclipse.common.Logger;
import com.huawei.cloud.servicestage.eclipse.common.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Combo;

/**
 * Configures a project's application for deployment. The values are kept per project in the
 * plug-in's dialog settings, under the keys the pages read back when they open; the passwords are
 * kept encrypted in the secure storage instead.
 */
public class ConfigWizard extends Wizard {

	/**
	 * Sub-section of the project's section holding the extended parameters.
	 */
	public static final String EXTENDED_PARAMS = "extended_params";

	private final IProject project;

	public ConfigWizard(IProject project) {
		this.project = project;
		setWindowTitle("Configure Application: " + project.getName());
		IDialogSettings root = Activator.getDefault().getDialogSettings();
		IDialogSettings section = root.getSection(project.getName());
		if (section == null) {
			section = root.addNewSection(project.getName());
		}
		setDialogSettings(section);
		setNeedsProgressMonitor(false);
	}

	public IProject getProject() {
		return project;
	}

	@Override
	public void addPages() {
		addPage(new AppConfigWizardPage1("page1"));
		addPage(new AppConfigWizardPage2("page2"));
		addPage(new AppConfigWizardPage3("page3"));
	}

	public Map<String, String> getExtendedParams() {
		Map<String, String> params = new HashMap<>();
		IDialogSettings section = getDialogSettings().getSection(EXTENDED_PARAMS);
		if (section != null) {
			for (String key : section.getArray("keys") == null ? new String[0] : section.getArray("keys")) {
				params.put(key, section.get(key));
			}
		}
		return params;
	}

	private ISecurePreferences getSecureSettings() {
		return SecurePreferencesFactory.getDefault().node(Activator.PLUGIN_ID).node(project.getName());
	}

	/**
	 * The password kept under the key, "" when none is kept or the secure storage can't be read.
	 */
	public String getPassword(String key) {
		try {
			return getSecureSettings().get(key, "");
		} catch (StorageException e) {
			Logger.exception(e);
			return "";
		}
	}

	private static String key(Combo combo) {
		return Util.isEmpty(combo.getText()) ? "" : Util.getEntry(combo.getText()).getKey();
	}

	@Override
	public boolean performFinish() {
		IDialogSettings s = getDialogSettings();
		AppConfigWizardPage1 p1 = (AppConfigWizardPage1) getPage("page1");
		AppConfigWizardPage2 p2 = (AppConfigWizardPage2) getPage("page2");
		AppConfigWizardPage3 p3 = (AppConfigWizardPage3) getPage("page3");

		s.put("instanceId", p1.getIdText().getText());
		s.put("name", p1.getNameText().getText());
		s.put("display_name", p1.getDisplayNameText().getText());
		s.put("desc", p1.getDescriptionText().getText());
		s.put("version", p1.getVersionText().getText());
		s.put("type", key(p1.getTypeCombo()));
		s.put("category", key(p1.getCategoryCombo()));
		s.put("listener_port", p1.getPortSpinner().getSelection());

		if (p2.getControl() != null) {
			s.put("swr_namespace", p2.getSwrNamespaceCombo().getText());
			s.put("swr_repo", p2.getSwrRepoCombo().getText());
			s.put("cce.id", key(p2.getCceClusterCombo()));
			s.put("cce.parameters.namespace", p2.getCceNamespaceCombo().getText());
			s.put("vpc.id", key(p2.getVpcCombo()));
			s.put("vpc.parameters.subnet.id", key(p2.getSubnetCombo()));
			s.put("elb.id", key(p2.getElbCombo()));
			s.put("size.id", key(p2.getSizeCombo()));
			s.put("size.replica", p2.getReplicasSpinner().getSelection());
		}

		if (p3.getControl() != null) {
			s.put("distributed_session.id", key(p3.getDcsInstanceCombo()));
			s.put("services.relational_database.id", key(p3.getRdsInstanceCombo()));
			s.put("services.relational_database.parameters.connection_type", p3.getRdsConnectionTypeCombo().getText());
			s.put("services.relational_database.parameters.db_name", p3.getRdsDbNameText().getText());
			s.put("services.relational_database.parameters.db_user", p3.getRdsDbUserText().getText());
			ISecurePreferences secure = getSecureSettings();
			try {
				secure.put("distributed_session.parameters.password", p3.getDcsPasswordText().getText(), true);
				secure.put("services.relational_database.parameters.password", p3.getRdsDbPasswordText().getText(), true);
				secure.flush();
			} catch (StorageException | IOException e) {
				Util.showExceptionDialog("Error saving the passwords.", getShell(), e);
				return false;
			}
		}

		AppConfigWizardPage4 p4 = p3.getNext();
		if (p4 != null && p4.getControl() != null) {
			IDialogSettings params = s.addNewSection(EXTENDED_PARAMS);
			Map<String, String> ext = new HashMap<>(p4.getExtendedParams());
			ext.remove("");
			params.put("keys", ext.keySet().toArray(new String[0]));
			for (Map.Entry<String, String> e : ext.entrySet()) {
				params.put(e.getKey(), e.getValue());
			}
		}
		return true;
	}
}
