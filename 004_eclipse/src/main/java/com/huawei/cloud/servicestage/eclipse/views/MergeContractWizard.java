/*
 * Single-page wizard over a MergeResults object built by the handler. The page copies the endpoint
 * and schema results into a checkable tree through MergeWizardUtil, grouped as Endpoints above
 * Schemas. On Finish the same results object goes to ContractMerger.write, and the project is then
 * refreshed. The page and performFinish share only that results object and the project.
 */
package com.huawei.cloud.servicestage.eclipse.views;

import com.huawei.cloud.servicestage.contractmgmt.common.ProcessorException;
import com.huawei.cloud.servicestage.contractmgmt.merge.ContractMerger;
import com.huawei.cloud.servicestage.contractmgmt.models.MergeResults;
import com.huawei.cloud.servicestage.eclipse.common.MergeWizardUtil;
import com.huawei.cloud.servicestage.eclipse.common.Util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Shows the plan of a contract merge (endpoint and schema entries, checked ones applied) and
 * writes the checked entries into the project's code on Finish.
 */
public class MergeContractWizard extends Wizard {
	public static final String PAGE_NAME = "Merge Contract";

	private final MergeResults results;
	private final IProject project;

	public MergeContractWizard(MergeResults results, IProject project) {
		this.results = results;
		this.project = project;
		setWindowTitle(PAGE_NAME);
	}

	@Override
	public void addPages() {
		addPage(new WizardPage(PAGE_NAME) {
			@Override
			public void createControl(Composite parent) {
				setTitle(PAGE_NAME);
				setDescription("Checked changes are written into the project " + project.getName() + ".");
				Composite container = new Composite(parent, SWT.NONE);
				container.setLayout(new FillLayout());
				// SWT.CHECK gives each item a check box, and FULL_SELECTION highlights the whole
				// row across all four columns.
				Tree tree = new Tree(container, SWT.CHECK | SWT.BORDER | SWT.FULL_SELECTION);
				tree.setHeaderVisible(true);
				// Titles and widths are paired by index, so both arrays must keep the same length;
				// the fourth column has no heading.
				String[] titles = { "Entry", "Change", "File", "" };
				int[] widths = { 260, 90, 160, 60 };
				for (int i = 0; i < titles.length; i++) {
					TreeColumn column = new TreeColumn(tree, SWT.LEFT);
					column.setText(titles[i]);
					column.setWidth(widths[i]);
				}
				// LinkedHashMap keeps insertion order, so Endpoints shows above Schemas. Both
				// lists are copied into List<Object> so the two result types fit one map.
				Map<String, List<Object>> groups = new LinkedHashMap<>();
				groups.put("Endpoints", new ArrayList<>(results.getEndpointMergeResults()));
				groups.put("Schemas", new ArrayList<>(results.getSchemaMergeResults()));
				MergeWizardUtil.populateTree(tree, groups, project, getShell());
				setControl(container);
			}
		});
	}

	@Override
	public boolean performFinish() {
		try {
			ContractMerger.write(results);
			// Without the refresh the workspace would stay out of sync with the files written on
			// disk; DEPTH_INFINITE covers every folder of the project.
			project.refreshLocal(IResource.DEPTH_INFINITE, null);
		} catch (ProcessorException | CoreException e) {
			Util.showExceptionDialog("Error merging the contract.", getShell(), e);
			// Returning false keeps the wizard open after the error dialog, so the user can retry
			// or cancel.
			return false;
		}
		return true;
	}
}
