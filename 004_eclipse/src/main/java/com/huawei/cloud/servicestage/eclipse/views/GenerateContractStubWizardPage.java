/*
 * Builds the wizard page that collects the stub type, the generator and the project name, which
 * GenerateContractStubWizard reads through the getters on finish. Choosing a type refills the
 * generator list with that type's generators, and until a type is chosen the generator list is
 * empty.
 */
package com.huawei.cloud.servicestage.eclipse.views;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class GenerateContractStubWizardPage extends WizardPage {
	private Text projectNameText;
	private Combo typeCombo;
	private Combo generatorCombo;
	
	protected GenerateContractStubWizardPage(String pageName) {
		super(pageName);	
		super.setTitle(pageName);
	}
	
	

	public Text getProjectNameText() {
		return projectNameText;
	}



	public Combo getTypeCombo() {
		return typeCombo;
	}



	public Combo getGeneratorCombo() {
		return generatorCombo;
	}



	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		setControl(container);
		// Widgets fill a six-column grid in creation order, with blank labels as spacers, so
		// adding or removing any label shifts the column of every later widget.
		container.setLayout(new GridLayout(6, false));
		
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		
		Label lblNewLabel = new Label(container, SWT.NONE);
		lblNewLabel.setText("Type:");
		new Label(container, SWT.NONE);
		
		typeCombo = new Combo(container, SWT.READ_ONLY);
		typeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		typeCombo.add("Server");
		typeCombo.add("Client");
		// Only the two listed texts trigger a refill, and each refill discards the previously
		// chosen generator.
		typeCombo.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (typeCombo.getText().equals("Server"))
					setServerGenerators();
				else if (typeCombo.getText().equals("Client"))
					setClientGenerators();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {				
			}			
		});
		
		new Label(container, SWT.NONE);
		
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		
		Label lblGenerator = new Label(container, SWT.NONE);
		lblGenerator.setText("Generator:");
		new Label(container, SWT.NONE);
		
		// Empty until a type is selected in typeCombo.
		generatorCombo = new Combo(container, SWT.READ_ONLY);
		generatorCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		new Label(container, SWT.NONE);
		
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		
		Label lblProjectName = new Label(container, SWT.NONE);
		lblProjectName.setText("Project Name:");
		
		new Label(container, SWT.NONE);
		
		// Its text becomes the folder name under the workspace root that the generated code is
		// written to.
		projectNameText = new Text(container, SWT.BORDER);
		projectNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
	}



	/**
	 * Names containing ServiceComb go to the ServiceComb toolkit, and every other name is
	 * lowercased and used as an OpenAPI Generator name, so entries must match those names.
	 */
	private void setClientGenerators() {
		generatorCombo.removeAll();
		generatorCombo.add("Java");		
		generatorCombo.add("JAXRS-CXF-Client");
		generatorCombo.add("ServiceComb-Spring");
		generatorCombo.add("ServiceComb-JAX-RS");
		generatorCombo.add("ServiceComb-POJO");
		generatorCombo.add("Php");
		generatorCombo.add("Python");
		generatorCombo.add("Javascript");
	}



	/**
	 * Three ServiceComb entries are shared with the client list, and the wizard never reads the
	 * type combo, so those entries produce the same output in both modes.
	 */
	private void setServerGenerators() {
		generatorCombo.removeAll();
		generatorCombo.add("Spring");		
		generatorCombo.add("JAXRS-CXF");		
		generatorCombo.add("ServiceComb-Spring");
		generatorCombo.add("ServiceComb-JAX-RS");
		generatorCombo.add("ServiceComb-POJO");
		generatorCombo.add("Java-Vertx");
		generatorCombo.add("Python-Flask");
		generatorCombo.add("PHP-Symfony");
	}

}
