/*
 * Finds which ServiceStage Git authorization to use for a repository, asking the user only when
 * none is cached. handleGitAuth checks a static map from repository URL to authorization name that
 * all instances share. On a miss it opens GitAuthDialog modally, the dialog's OK handler writes
 * the chosen name into that map, and handleGitAuth then reads it back. The dialog lists the
 * account's authorizations for the repository type whose user matches a local Git user, and it can
 * create a new one from a user name and a password or token.
 */
package com.huawei.cloud.servicestage.eclipse.views;

import com.github.jknack.handlebars.internal.lang3.StringUtils;
import com.huawei.cloud.servicestage.client.model.AuthorizationVO;
import com.huawei.cloud.servicestage.eclipse.common.GitUtil;
import com.huawei.cloud.servicestage.eclipse.common.RequestManager;
import com.huawei.cloud.servicestage.eclipse.common.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class GitAuthHandler {
	/**
	 * Keyed by repository URL, with values that are authorization names parsed from the dialog's
	 * combo items.
	 */
	private static Map<String, String> authTokenCache = new HashMap<>();
	private static long cacheTimestamp = System.currentTimeMillis();
	/**
	 * 30 minutes in milliseconds (1,800,000). The whole cache is dropped once this much time has
	 * passed since the last reset, not per entry.
	 */
	private static final long CACHE_INTERVAL = 30 * 60 *1000;
	
	private String dialogTitle = "ServiceStage Git Authorization";
	private RequestManager requestManager;
	
	public GitAuthHandler() {
		requestManager = RequestManager.getInstance();
	}
	
	private static void cacheTimestamp(long timestamp) {
		cacheTimestamp = timestamp;
	}
	
	public String handleGitAuth(String localRepoUrl, String repoUrl, String repoType, Shell shell) {
		long currentTime = System.currentTimeMillis();
		// Expiry is checked only here, on each call, e.g. after a reset at t=0 the cache clears on
		// the first call after t=1,800,000.
		if (currentTime > cacheTimestamp + CACHE_INTERVAL) {
			authTokenCache.clear();
			cacheTimestamp(System.currentTimeMillis());
		}
		
		String authName = authTokenCache.get(repoUrl);
		if (authName == null) {
			GitAuthDialog dialog = new GitAuthDialog(localRepoUrl, repoUrl, repoType, shell);
			dialog.setBlockOnOpen(true);
			dialog.open();
			// The dialog blocks until closed, and only okPressed stores a value, so null here
			// means the dialog was cancelled or closed.
			authName = authTokenCache.get(repoUrl);		
			if (authName == null)
				Util.showErrorDialog(dialogTitle, 
						"Git Authentication is invalid or not provided.", 
						"Git Authentication is invalid or not provided. "
						+ "Application Service is not created in ServiceStage.", 
						shell);
		}
		
		// Null is returned when no authorization was chosen, after the error dialog has been
		// shown.
		return authName;
	}
	
	class GitAuthDialog extends TitleAreaDialog {
		private Text txtUser;
		private Text txtPassword;
		private Button btnCreateNew;
		private Combo gitAuthCombo;
		private String localRepoUrl;
		private String repoType;
		private String repoUrl;
		private Button okButton;
		private Shell shell;
		private String strCreateNewAuth = "<Create New Authorization>";
			
		protected GitAuthDialog(String localRepoUrl, String repoUrl, String repoType, Shell shell) {
			super(shell);
			this.localRepoUrl = localRepoUrl;
			this.shell = shell;
			this.repoUrl = repoUrl;
			this.repoType = repoType;
		}
		
		@Override
		protected boolean isResizable() {
			return true;
		}
		
		@Override
		public void create() {
			super.create();
			setTitle(dialogTitle);
			setMessage("Authorize ServiceStage to access the following Git repository", IMessageProvider.INFORMATION);
			// super.create builds the dialog area and the buttons, so the OK button exists only
			// after that call. Validating here keeps OK disabled until a listed authorization is
			// selected.
			okButton = getButton(IDialogConstants.OK_ID);
			validateGitAuthSelection();
		}

		@Override
		protected Control createDialogArea(Composite parent) {	
			Composite area = (Composite) super.createDialogArea(parent);
			Composite container = new Composite(area, SWT.NONE);
			container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			GridLayout layout = new GridLayout(2, false);
			layout.marginLeft = 10;
			layout.marginRight = 10;
			container.setLayout(layout);
			
			Label lblGitRepo = new Label(container, SWT.NONE);
			lblGitRepo.setText("Repository Name:");
			Label lblGitRepoName = new Label(container, SWT.NONE);
			lblGitRepoName.setText(repoUrl == null ? "" : repoUrl);

			new Label(container, SWT.NONE);
			new Label(container, SWT.NONE);
			Label lblSelectAuth = new Label(container, SWT.NONE);
			lblSelectAuth.setText("Select or Create Authorization:");
			
			gitAuthCombo = new Combo(container, SWT.READ_ONLY);
			gitAuthCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			new Label(container, SWT.NONE);
			new Label(container, SWT.NONE);
		
			Label lblUser = new Label(container, SWT.NONE);
			String lblRepoType = StringUtils.capitalize(repoType);			
			lblUser.setText(lblRepoType + " User Name:");

			txtUser = new Text(container, SWT.BORDER);
			txtUser.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

			Label lblPassword = new Label(container, SWT.NONE);
			// Repository types without password support ask for a personal access token instead,
			// matching getAuthToken.
			if (GitUtil.isPasswordSupported(repoType))
				lblPassword.setText(lblRepoType + " Password:");
			else
				lblPassword.setText(lblRepoType + " Personal Access Token:");
			txtPassword = new Text(container, SWT.PASSWORD | SWT.BORDER);
			txtPassword.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));			

			new Label(container, SWT.NONE);
			
			btnCreateNew = new Button(container, SWT.PUSH);
			btnCreateNew.setText("Create Authorization");
			btnCreateNew.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					createPasswordAuthToken();
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
				}				
			});

			// The create fields start disabled and are enabled only while the create item is
			// selected in the combo.
			enableCreateNewAuth(false);
			initGitAuthsCombo();
						
			return area;
		}

		@Override
		protected Point getInitialSize() {
			return new Point(550, 350);
		}

		@Override
		protected void okPressed() {
			// Items have the form user: name, so element 1 of the split on colons, trimmed, is
			// cached as the name, e.g. alice: dev-auth gives dev-auth.
			String authName = gitAuthCombo.getText().split(":")[1].trim();
			authTokenCache.put(repoUrl, authName);
			super.okPressed();
		}
		
		/**
		 * Compares case-insensitively, first with the user saved for this repository type, then
		 * with the user in the local repository's Git config. A failed lookup counts as no match
		 * for that source.
		 */
		private boolean matchGitUser(String authUserId) {
			String gitUser = null;
			
			try {
				gitUser = GitUtil.getSavedGitUserId(repoType);				
			} catch (IOException e){				
			}
			if (authUserId.equalsIgnoreCase(gitUser))
				return true;
			
			try {
				gitUser = GitUtil.getGitConfigUserId(localRepoUrl);
			} catch (IOException e) {
			}
			if (authUserId.equalsIgnoreCase(gitUser))
				return true;
			
			return false;
		}
		
		private void initGitAuthsCombo() {
			List<AuthorizationVO> lstAuths = null;
			try {
				// On failure an error dialog is shown and the method returns, leaving the combo
				// without the create item or a selection listener.
				lstAuths = requestManager.getGitAuths();
			} catch (IOException e) {
				Util.showExceptionDialog("Error in Getting the authorizations from Git Repo service.", shell, e);
			}
			if (lstAuths == null)
				return;
			
			String selectedItem = "";
			for (AuthorizationVO auth : lstAuths) {
				// Keeps only authorizations of this repository type with status 0 whose user
				// matches a local Git user.
				if (auth.getRepoType().equalsIgnoreCase(repoType) 
						&& auth.getStatus() == 0 
						&& matchGitUser(auth.getRepoUser())) {
					String item = auth.getRepoUser() + ": " + auth.getName();
					gitAuthCombo.add(item);
					gitAuthCombo.setText(item);
				}
			}
			// The create item is added last, after the matching authorizations.
			gitAuthCombo.add(strCreateNewAuth);
			gitAuthCombo.setText(selectedItem);
			
			gitAuthCombo.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Any selection change re-runs enableCreateNewAuth, which also clears both
					// credential fields.
					boolean enableCreate = gitAuthCombo.getText().equals(strCreateNewAuth);
					enableCreateNewAuth(enableCreate);
					validateGitAuthSelection();
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
				}				
			});			 
		}
		
		private void enableCreateNewAuth(boolean enabled) {			
			txtUser.setEnabled(enabled);
			txtUser.setText("");
			txtPassword.setEnabled(enabled);
			txtPassword.setText("");
			btnCreateNew.setEnabled(enabled);
		}
		
		private void validateGitAuthSelection() {			
			String selectedItem = gitAuthCombo.getText();
			// OK is enabled only when a listed authorization is selected, not for blank text or
			// the create item.
			if (Util.isEmpty(selectedItem) || selectedItem.equals(strCreateNewAuth)) {
				okButton.setEnabled(false);
				return;
			}			
			okButton.setEnabled(true);
		}

		private void createPasswordAuthToken() {
			String userName = txtUser.getText();
			String password = txtPassword.getText();
			// Both fields are required even for token types, where getAuthToken ignores the user
			// name.
			if (Util.isEmpty(userName) || Util.isEmpty(password)) {
				Util.showInfoDialog(dialogTitle, "Please enter the Git authentication information.", shell);
				return;
			}
			
			try {
				AuthorizationVO authToken = getAuthToken(userName, password);
				if (authToken != null) {
					String newItem = authToken.getRepoUser() + ": " + authToken.getName();
					// The new authorization goes first in the list and is selected. The create
					// fields are then disabled and cleared, and validation re-enables OK.
					gitAuthCombo.add(newItem, 0);
					gitAuthCombo.setText(newItem);
					enableCreateNewAuth(false);
					validateGitAuthSelection();
				}
			} catch (IOException e) {
				Util.showExceptionDialog("Error in creating new Git Repo authorization", shell, e);
			}
		}

		private AuthorizationVO getAuthToken(String userName, String token) throws IOException {
			// Password types send the user name and password, while other types send only the
			// token as a personal access token.
			if (GitUtil.isPasswordSupported(repoType))
				return requestManager.createPasswordAuthToken(repoType, userName, token);
			else
				return requestManager.createPersonalAccessToken(repoType, token);
		}
	}
}
