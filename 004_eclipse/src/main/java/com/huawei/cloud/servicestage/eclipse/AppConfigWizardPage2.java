/*
 * Builds a wizard page where the user picks an SWR namespace and repository, a CCE cluster and
 * namespace, a VPC, a subnet, an ELB, an app size and a replica count, with every list filled from
 * RequestManager. The lists form a chain: the namespace decides the repositories, the cluster
 * decides its namespaces and the single VPC, the VPC decides the subnets, and the subnet decides
 * the ELBs. The state passed along the chain is kept in selectedCluster and subnets. Each list
 * preselects the value stored in the dialog settings under its own key, and the page is marked
 * complete only when every required field is non-empty.
 */
package com.huawei.cloud.servicestage.eclipse;

import com.huawei.cloud.servicestage.client.model.CCECluster;
import com.huawei.cloud.servicestage.client.model.ELB;
import com.huawei.cloud.servicestage.client.model.Subnet;
import com.huawei.cloud.servicestage.eclipse.common.RequestManager;
import com.huawei.cloud.servicestage.eclipse.common.Resources;
import com.huawei.cloud.servicestage.eclipse.common.Util;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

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
import org.eclipse.swt.widgets.Spinner;

public class AppConfigWizardPage2 extends WizardPage {

  private Combo swrNamespaceCombo;
  private Combo swrRepoCombo;
  private Combo cceClusterCombo;
  private Combo cceNamespaceCombo;
  private Combo elbCombo;
  private Combo vpcCombo;
  private Combo subnetCombo;
  private Combo sizeCombo;
  private Spinner replicasSpinner;
  private RequestManager requestManager;
  /**
   * Set by handleCCEListener to the chosen cluster, or left null when there is no selection or the
   * lookup fails; setVpcData clears the VPC list when it is null, and handleVpcListenerEvent reads
   * its subnet id.
   */
  private CCECluster selectedCluster;
  /**
   * Subnets of the last selected VPC, keyed by the id shown in the subnet combo; null after a
   * failed fetch, and read by handleSubnetListenerEvent to turn that key into the subnet id that
   * ELBs are matched on.
   */
  private Map<String, Subnet> subnets;

  public AppConfigWizardPage2(String pageName) {
    super(pageName);
    setTitle(Resources.WIZARD_APP_PAGE_TITLE);
    setDescription(Resources.WIZARD_APP_PAGE_DESCRIPTION);
    this.requestManager = RequestManager.getInstance();
  }

  /**
   * Each control is created only in createControl, so these getters return null until that method
   * has run.
   */
  public Combo getSwrNamespaceCombo() {
    return swrNamespaceCombo;
  }

  public Combo getSwrRepoCombo() {
    return swrRepoCombo;
  }

  public Combo getCceClusterCombo() {
    return cceClusterCombo;
  }

  public Combo getCceNamespaceCombo() {
    return cceNamespaceCombo;
  }

  public Combo getElbCombo() {
    return elbCombo;
  }

  public Combo getVpcCombo() {
    return vpcCombo;
  }

  public Combo getSubnetCombo() {
    return subnetCombo;
  }

  public Combo getSizeCombo() {
    return sizeCombo;
  }

  public Spinner getReplicasSpinner() {
    return replicasSpinner;
  }

  @Override
  public void createControl(Composite parent) {

    // Starts incomplete; setMandatoryFields recomputes the real state once every control exists.
    setPageComplete(false);

    Composite container = new Composite(parent, SWT.NONE);
    setControl(container);
    // Five columns per row, usually label, blank, field, blank, blank; the empty labels fill cells
    // so the fields line up in one column.
    container.setLayout(new GridLayout(5, false));

    // set labels on paddings
    new Label(container, SWT.NONE); // for row 1
    new Label(container, SWT.NONE);
    new Label(container, SWT.NONE);
    new Label(container, SWT.NONE);
    new Label(container, SWT.NONE);
    new Label(container, SWT.NONE);

    // add SWR namespace
    setupSwrNameSpace(parent, container);

    // add SWR repo label
    Label swrRepoLabel = new Label(container, SWT.NONE);
    swrRepoLabel
      .setText(Resources.WIZARD_SRC_PAGE_SWR_REPO + "*");

    // add label on padding
    new Label(container, SWT.NONE);

    // add SWR repo combo
    swrRepoCombo = new Combo(container, SWT.READ_ONLY);
    swrRepoCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
      true, false, 1, 1));

    // set labels on paddings
    new Label(container, SWT.NONE);
    new Label(container, SWT.NONE);

    // add CCE
    setupCCEControl(container, parent.getShell());

    // add VPC & Subnet
    setupVpcControl(container, parent.getShell());

    // add ELB
    setupElbCombo(parent, container);

    // add size
    setupAppSizeControl(container, parent.getShell());

    // add replicas label
    Label replicasLabel = new Label(container, SWT.NONE);
    replicasLabel.setText(Resources.WIZARD_APP_PAGE_APP_REPLICAS + "*");

    // add label on padding
    new Label(container, SWT.NONE);
    // add spinner
    replicasSpinner = new Spinner(container, SWT.BORDER);

    int default_size = 1;
    try {
      // getInt throws NumberFormatException when the key has no stored number, so a first run
      // falls back to one replica.
      default_size = getDialogSettings().getInt("size.replica");
    } catch (NumberFormatException e) {
      // no saved value; keep the default
    }
    // Selection, minimum 1, maximum 99, no decimal digits, and step and page step of 1.
    replicasSpinner.setValues(default_size, 1, 99, 0, 1, 1);

    new Label(container, SWT.NONE);

    // add refresh button
    AppConfigWizardPage1.addRefreshButton(container, getShell());

    // add listener
    swrNamespaceCombo.addListener(SWT.Selection, event -> handleSwrNamespaceListener(parent.getShell()));
    cceClusterCombo.addListener(SWT.Selection, event -> handleCCEListener(parent.getShell()));
    vpcCombo.addListener(SWT.Selection, event -> handleVpcListenerEvent(getShell()));
    subnetCombo.addListener(SWT.Selection, event -> handleSubnetListenerEvent(getShell()));

    // Firing Selection by hand runs the chain once at build time in dependency order, namespace,
    // cluster, VPC, subnet, because each handler reads what the one before it left behind
    // (selectedCluster, subnets, the VPC and subnet text); reordering these calls would fill lists
    // from stale or null state.
    swrNamespaceCombo.notifyListeners(SWT.Selection, new Event());
    cceClusterCombo.notifyListeners(SWT.Selection, new Event());
    vpcCombo.notifyListeners(SWT.Selection, new Event());
    subnetCombo.notifyListeners(SWT.Selection, new Event());

    setMandatoryFields();

  }

  private void setupSwrNameSpace(Composite parent, Composite container) {

    Label swrNamespaceLabel = new Label(container, SWT.NONE);
    swrNamespaceLabel.setText(Resources.WIZARD_SRC_PAGE_SWR_NAMESPACE + "*");

    // add label on padding
    new Label(container, SWT.NONE);

    // add SWR namespace combo
    swrNamespaceCombo = new Combo(container, SWT.READ_ONLY);
    swrNamespaceCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
      true, false, 1, 1));
    // A null result or any exception leaves the set empty, so the combo has no items and the page
    // cannot become complete.
    Set<String> swrNamespaces = Collections.emptySet();
    try {
      final Set<String> tmpNamespaces = requestManager.getSwrNamespaces();
      swrNamespaces = tmpNamespaces == null ? Collections.<String>emptySet() : tmpNamespaces;
    } catch (Exception e) {
      // ignored; the combo stays empty
    }
    for (String value : swrNamespaces) {
      swrNamespaceCombo.add(value);
      // Preselects the namespace saved under "swr_namespace" if it is still among the returned
      // ones.
      if (value.equals(getDialogSettings().get("swr_namespace"))) {
        swrNamespaceCombo.setText(value);
      }
    }

    new Label(container, SWT.NONE);
    new Label(container, SWT.NONE);

  }

  private void setupElbCombo(Composite parent, Composite container) {

    // add ELB label
    Label elbLabel = new Label(container, SWT.NONE);
    elbLabel.setText(Resources.WIZARD_APP_PAGE_APP_ELB + "*");

    // add label on padding
    new Label(container, SWT.NONE);

    // add ELB combo
    elbCombo = new Combo(container, SWT.READ_ONLY);
    elbCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

    new Label(container, SWT.NONE); // label on padding
    new Label(container, SWT.NONE); // label on padding

  }

  private void handleSwrNamespaceListener(Shell shell) {
    // Cleared first so repositories of a previously chosen namespace never remain listed.
    swrRepoCombo.removeAll();

    if (Util.isEmpty(swrNamespaceCombo.getText())) {
      swrRepoCombo.setText("");
      return;
    }

    Set<String> swrRepos = null;
    try {
      swrRepos = requestManager.getSwrRepos(swrNamespaceCombo.getText());
    } catch (Exception e) {
      // ignored; the combo stays empty
    }
    // A failed or null lookup becomes an empty set, leaving the repository combo empty.
    if (swrRepos == null) {
      swrRepos = new HashSet<>();
    }

    for (String value : swrRepos) {
      swrRepoCombo.add(value);
      if (value.equals(getDialogSettings().get("swr_repo"))) {
        swrRepoCombo.setText(value);
      }
    }
  }

  /**
   * Cluster entries are shown as Util.formatEntry(id, name), and handleCCEListener recovers the id
   * with Util.getEntry(...).getKey(). On failure it shows an error but still builds the namespace
   * row, so cceNamespaceCombo exists for the listeners that createControl attaches.
   */
  private void setupCCEControl(Composite container, Shell shell) {
    // add Cluster name label
    Label cceClusterLabel = new Label(container, SWT.NONE);
    cceClusterLabel.setText(Resources.WIZARD_APP_PAGE_APP_CLUSTER + "*");

    // add label on padding
    new Label(container, SWT.NONE);

    // add CCE combo
    cceClusterCombo = new Combo(container, SWT.READ_ONLY);
    cceClusterCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));


    // populate clusters
    try {
      Map<String, CCECluster> clusters = requestManager.getCCEClusters();
      for (Map.Entry<String, CCECluster> entry : clusters.entrySet()) {
        String clusterId = entry.getKey();
        String clusterName = entry.getValue().getName();
        cceClusterCombo.add(Util.formatEntry(clusterId, clusterName));
        // Preselection compares the saved "cce.id" with the map key, not with the displayed text.
        if (entry.getKey().equals(getDialogSettings().get("cce.id"))) {
          cceClusterCombo.setText(Util.formatEntry(clusterId, clusterName));
        }
      }
    } catch (Exception e) {
      setErrorMessage(Resources.WIZARD_APP_PAGE_APP_CLUSTER_ERROR);
      Util.showJobExceptionDialog(Resources.WIZARD_APP_PAGE_APP_CLUSTER_ERROR, shell, e);
    }

    // add label on padding
    new Label(container, SWT.NONE);
    new Label(container, SWT.NONE);

    // add namespace
    Label cceNamespaceLabel = new Label(container, SWT.NONE);
    cceNamespaceLabel.setText(Resources.WIZARD_APP_PAGE_APP_CLUSTER_NAMESPACE);

    // add label on padding
    new Label(container, SWT.NONE);

    // namespaces
    cceNamespaceCombo = new Combo(container, SWT.READ_ONLY);
    cceNamespaceCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    new Label(container, SWT.NONE);
    new Label(container, SWT.NONE);
  }

  private void handleCCEListener(Shell shell) {
    cceNamespaceCombo.removeAll();

    if (Util.isEmpty(cceClusterCombo.getText())) {
      cceNamespaceCombo.setText("");
      return;
    }

    // Recovers the cluster id from the formatted combo text built in setupCCEControl.
    String cceId = Util.getEntry(cceClusterCombo.getText()).getKey();

    // add namespaces
    this.selectedCluster = null;
    try {
      final Map<String, CCECluster> clusters = requestManager.getCCEClusters();
      this.selectedCluster = clusters.get(cceId);

      for (String entry : requestManager.getNamespaces(cceId)) {
        cceNamespaceCombo.add(entry);
        if (entry.equals(getDialogSettings().get("cce.parameters.namespace"))) {
          cceNamespaceCombo.setText(entry);
        }
      }
    } catch (Exception e) {
      setErrorMessage(Resources.WIZARD_APP_PAGE_APP_CLUSTER_NAMESPACE_ERROR);
      Util.showJobExceptionDialog(Resources.WIZARD_APP_PAGE_APP_CLUSTER_NAMESPACE_ERROR, shell, e);
    }

    // Runs outside the try, so the VPC row is refreshed even when the namespace fetch fails.
    setVpcData(cceId, shell);
  }

  /**
   * The VPC combo holds at most one entry, the VPC of the selected cluster; its display name comes
   * from the getVPCs map. It is preselected only when that id equals the saved "vpc.id". Only
   * IOException is caught here.
   */
  private void setVpcData(String cceId, final Shell shell) {

    try {
      if (this.selectedCluster == null) {
        vpcCombo.removeAll();
        return;
      }
      Map<String, String> vpcs = requestManager.getVPCs();
      String vpcId = this.selectedCluster.getVpcId();
      String vpcName = vpcs.get(vpcId);
      // Cleared just before adding, so after a cluster change the combo holds exactly that
      // cluster's VPC.
      vpcCombo.removeAll();
      vpcCombo.add(Util.formatEntry(vpcId, vpcName));
      if (vpcId.equals(getDialogSettings().get("vpc.id"))) {
        vpcCombo.setText(Util.formatEntry(vpcId, vpcName));
      }
    } catch (IOException e) {
      setErrorMessage(Resources.WIZARD_APP_PAGE_APP_VPC_ERROR);
      Util.showJobExceptionDialog(Resources.WIZARD_APP_PAGE_APP_VPC_ERROR, shell, e);
    }
  }

  private void setupVpcControl(Composite container, Shell shell) {
    // add VPC label
    Label vpcLabel = new Label(container, SWT.NONE);
    vpcLabel.setText(Resources.WIZARD_APP_PAGE_APP_VPC + "*");
    new Label(container, SWT.NONE);
    vpcCombo = new Combo(container, SWT.READ_ONLY);
    vpcCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    new Label(container, SWT.NONE);
    new Label(container, SWT.NONE);

    // add subnet label
    Label subnetLabel = new Label(container, SWT.NONE);
    subnetLabel.setText(Resources.WIZARD_APP_PAGE_APP_SUBNET + "*");
    new Label(container, SWT.NONE);
    subnetCombo = new Combo(container, SWT.READ_ONLY);
    subnetCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    new Label(container, SWT.NONE);
    new Label(container, SWT.NONE);

  }

  /**
   * A blank VPC clears and disables the subnet combo; otherwise the VPC's subnets are fetched, but
   * only the one whose key equals the selected cluster's subnet id is listed. For example, with
   * keys "a" and "b" and a cluster subnet "b", only "b" is added.
   */
  private void handleVpcListenerEvent(Shell shell) {

    subnetCombo.removeAll();

    if (Util.isEmpty(vpcCombo.getText())) {
      subnetCombo.setText("");
      subnetCombo.setEnabled(false);
      return;
    }
    subnetCombo.setEnabled(true);

    // set subnets with vpc
    try {
      // Passes the VPC id, the key part of the formatted combo text.
      subnets = requestManager.getSubnets(Util.getEntry(vpcCombo.getText())
        .getKey());
    } catch (Exception e) {
      // ignored; handled by the null check below
      subnets = null;
    }
    // After a failed fetch the combo stays enabled but empty, which keeps the page incomplete.
    if (subnets == null) {
      return;
    }
    for (Map.Entry<String, Subnet> entry : subnets.entrySet()) {
      String id = entry.getKey();
      String name = entry.getValue().getName();
      if (id.equals(this.selectedCluster.getSubnetId())) {
        subnetCombo.add(Util.formatEntry(id, name));
      }
      // The saved subnet check is separate from the cluster filter above.
      if (id.equals(getDialogSettings().get("vpc.parameters.subnet.id"))) {
        subnetCombo.setText(Util.formatEntry(id, name));
      }
    }
  }

  /**
   * Maps the selected subnet entry's key through subnets to Subnet.getSubnetId, then lists every
   * ELB whose subnet id matches it. When subnets is null or has no such key, subnetId stays the
   * empty string and ELBs are compared with that.
   */
  private void handleSubnetListenerEvent(Shell shell) {
    // add elb with subnet
    try {
      // Cleared inside the try so old ELBs are dropped before the new list is built.
      elbCombo.removeAll();
      final Map<String, ELB> elbs = requestManager.getELBs();
      String networkId = Util.getEntry(subnetCombo.getText()).getKey();

      String subnetId = "";
      if (subnets != null && subnets.get(networkId) != null) {
        subnetId = subnets.get(networkId).getSubnetId();
      }
      for (ELB elb : elbs.values()) {
        if (subnetId.equals(elb.getSubnetId())) {
          elbCombo.add(Util.formatEntry(elb.getId(),
            elb.getName()));
        }
        // The saved ELB check runs for every ELB, whether or not it passed the subnet filter.
        if (elb.getId().equals(getDialogSettings().get("elb.id"))) {
          elbCombo.setText(Util.formatEntry(elb.getId(), elb.getName()));
        }

      }
    } catch (IOException e) {
      setErrorMessage(Resources.WIZARD_APP_PAGE_APP_ELB_ERROR);
      Util.showJobExceptionDialog(Resources.WIZARD_APP_PAGE_APP_ELB_ERROR, shell, e);
    }
  }

  /**
   * Sizes come as a map and are shown through Util.formatEntry(entry); the saved "size.id" is
   * compared with the map key. A null result or an IOException leaves the combo empty, and an
   * IOException also shows an error.
   */
  private void setupAppSizeControl(Composite container, Shell shell) {
    // add label
    Label sizeLabel = new Label(container, SWT.NONE);
    sizeLabel.setText(Resources.WIZARD_APP_PAGE_APP_SIZE + "*");

    // add label on padding
    new Label(container, SWT.NONE);
    // add size combo
    sizeCombo = new Combo(container, SWT.READ_ONLY);
    sizeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    Map<String, String> appSizes = Collections.emptyMap();
    try {
      final Map<String, String> tmpAppSizes = requestManager.getAppTShirtSizes();
      appSizes = tmpAppSizes == null ? Collections.<String, String>emptyMap() : tmpAppSizes;
    } catch (IOException e) {
      setErrorMessage(Resources.WIZARD_APP_PAGE_APP_SIZE_ERROR);
      Util.showJobExceptionDialog(Resources.WIZARD_APP_PAGE_APP_SIZE_ERROR, shell, e);
    }
    for (Map.Entry<String, String> entry : appSizes.entrySet()) {
      sizeCombo.add(Util.formatEntry(entry));
      if (entry.getKey().equals(getDialogSettings().get("size.id"))) {
        sizeCombo.setText(Util.formatEntry(entry));
      }
    }

    new Label(container, SWT.NONE);
    new Label(container, SWT.NONE);
  }

  /**
   * One shared listener watches Modify on all nine controls; calling it once with null computes
   * the state for the preselected values, which is safe because the listener never reads its
   * event.
   */
  private void setMandatoryFields() {
    Listener listener = createMandatoryFieldListener();

    swrNamespaceCombo.addListener(SWT.Modify, listener);
    swrRepoCombo.addListener(SWT.Modify, listener);
    cceClusterCombo.addListener(SWT.Modify, listener);
    cceNamespaceCombo.addListener(SWT.Modify, listener);
    elbCombo.addListener(SWT.Modify, listener);
    vpcCombo.addListener(SWT.Modify, listener);
    subnetCombo.addListener(SWT.Modify, listener);
    sizeCombo.addListener(SWT.Modify, listener);
    replicasSpinner.addListener(SWT.Modify, listener);

    listener.handleEvent(null);
  }

  private Listener createMandatoryFieldListener() {
    return new Listener() {
      @Override
      public void handleEvent(Event event) {
        handleListenerEvent();
      }
    };
  }

  private void handleListenerEvent() {
    // The CCE namespace is not checked here, matching its label, which is the only field label
    // without the trailing asterisk.
    boolean isComplete = Util.isNotEmpty(swrNamespaceCombo.getText())
      && Util.isNotEmpty(swrRepoCombo.getText())
      && Util.isNotEmpty(cceClusterCombo.getText())
      && Util.isNotEmpty(elbCombo.getText())
      && Util.isNotEmpty(vpcCombo.getText())
      && Util.isNotEmpty(subnetCombo.getText())
      && Util.isNotEmpty(sizeCombo.getText())
      && Util.isNotEmpty(replicasSpinner.getText());

    setPageComplete(isComplete);
  }

}
