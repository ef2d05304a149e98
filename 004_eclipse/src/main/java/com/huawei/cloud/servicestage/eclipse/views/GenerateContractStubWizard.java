/*
 * Generates client or server stub code from every contract of an application service and imports
 * the result as a workspace project. performFinish reads the project name and generator from the
 * wizard page and resolves each contract path against the service's local repository. Generators
 * whose name contains ServiceComb go to the ServiceComb toolkit, and all others go to OpenAPI
 * Generator. All contracts are written into the same project folder under the workspace root, and
 * that folder is then imported.
 */
package com.huawei.cloud.servicestage.eclipse.views;

import com.huawei.cloud.servicestage.eclipse.common.Util;
import com.huawei.cloud.servicestage.eclipse.models.AppContractNode;
import com.huawei.cloud.servicestage.eclipse.models.AppModelNode;

import io.swagger.codegen.config.CodegenConfigurator;

import java.io.File;
import java.util.Collections;

import org.apache.servicecomb.toolkit.codegen.DefaultCodeGenerator;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.internal.wizards.datatransfer.SmartImportJob;
import org.openapitools.codegen.ClientOptInput;
import org.openapitools.codegen.DefaultGenerator;

public class GenerateContractStubWizard extends Wizard {
	private AppModelNode modelNode;
	
	public GenerateContractStubWizard(AppModelNode modelNode) {
		this.modelNode = modelNode;
	}

	/**
	 * Generate the contract stub code (client/server)
	 */
	public boolean performFinish() {
		// The page is found by name, so this must equal the page name given in
		// GenerateContractStubHandler.
		IWizardPage iPage = getPage("Generate Contract Stub");
		GenerateContractStubWizardPage page = (GenerateContractStubWizardPage)iPage;
		IWorkspaceRoot workspace = ResourcesPlugin.getWorkspace().getRoot();
		File workspaceFile = new File(workspace.getLocationURI());
		// An empty project name keeps the wizard open.
		if (page.getProjectNameText().getText().isEmpty())
			return false;
		File projectDir = new File(workspaceFile, page.getProjectNameText().getText());
		String outputDir = projectDir.getAbsolutePath();
		String generator = page.getGeneratorCombo().getText();
		String repoPath = modelNode.getModel().getSource().getLocalRepoPath();
		for (AppContractNode contractNode : modelNode.getContractNodes()) {
			// Contract paths are relative to the local repository, e.g. repo /work/app and
			// contract api/a.yaml give /work/app/api/a.yaml.
			String specFilePath = new File(repoPath, contractNode.getContract().getPath()).getAbsolutePath();
			// A generation error shows a dialog but does not stop the loop or the import below.
			if (generator.contains("ServiceComb"))
				generateServiceComb(generator, outputDir, specFilePath);
			else
				generateStub(generator, outputDir, specFilePath);
		}
		
		
		// Running the job directly imports the generated folder on this thread before the wizard
		// closes.
		SmartImportJob job = new SmartImportJob(projectDir, null, true, false);
		job.run(null);
		
		return true;
	}
	
	private void generateServiceComb(String generator, String outputDir, String specFilePath) {
		CodegenConfigurator config = new CodegenConfigurator();
		DefaultCodeGenerator codegenerator = new DefaultCodeGenerator();
		// SpringMVC is the default, so ServiceComb-Spring maps to it, while ServiceComb-JAX-RS and
		// ServiceComb-POJO select the other two models.
		String programmingModel = "SpringMVC";
		if(generator.contains("JAX-RS"))
			programmingModel = "JAX-RS";
		else if(generator.contains("POJO"))
			programmingModel = "POJO";		
		// The contract file name becomes the API and model package. For example, order-api.v2.yaml
		// gives order-api, then order_api, and 2048.yaml gives 2048, then _2048, since a digit
		// cannot start a Java identifier.
		String contractName = new File(specFilePath).getName();
		if (contractName.contains(".")) 
			contractName = contractName.substring(0, contractName.indexOf("."));
		contractName = contractName.replaceAll("[^A-Za-z0-9_]", "_");
		if (contractName.isEmpty() || !Character.isJavaIdentifierStart(contractName.charAt(0)))
			contractName = "_" + contractName;
		config.setOutputDir(outputDir)
		  .setInputSpec(specFilePath)
		  .setLibrary(programmingModel)
		  .setLang("org.apache.servicecomb.toolkit.codegen.ServiceCombCodegen")
		  .setApiPackage(contractName).setModelPackage(contractName)
		  .addAdditionalProperty("serviceType", "all");
		
		try {		
			codegenerator.configure(Collections.singletonMap("configurator", config));
			codegenerator.generate();
		} catch (Exception e) {
			// Any exception from configuring or generating is reported as an unsupported contract
			// version.
			Util.showErrorDialog("Generate Code", 
					new StringBuilder("Unsupported Contract version for contract ").
							append(specFilePath).toString(), 
					"When generating ServiceComb project, "
					+ "only Swagger 2.0 contract is supported.",
					getShell());
		}
	}

	private void generateStub(String generator, String outputDir, String specFilePath) {
		org.openapitools.codegen.config.CodegenConfigurator configurator = new org.openapitools.codegen.config.CodegenConfigurator();
		// OpenAPI Generator names are lowercase, e.g. JAXRS-CXF-Client becomes jaxrs-cxf-client.
		configurator.setGeneratorName(generator.toLowerCase());
		configurator.setOutputDir(outputDir);
		configurator.setInputSpec(specFilePath);
		
		try {			
			final ClientOptInput clientOptInput = configurator.toClientOptInput();
			new DefaultGenerator().opts(clientOptInput).generate();
		} catch (Exception e ) {
			Util.showExceptionDialog("Generate Code", 
					new StringBuilder("Error in generating code for contract ").
							append(specFilePath).toString(), 
					getShell(),
					e);
		}
	}
}
