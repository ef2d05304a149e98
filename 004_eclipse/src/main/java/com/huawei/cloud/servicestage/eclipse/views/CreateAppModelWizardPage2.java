/*
 * Second wizard page with a scrollable, multi-select list filling the whole page;
 * CreateAppModelWizardPage writes YAML file paths into it through getList.
 */
package com.huawei.cloud.servicestage.eclipse.views;

import com.huawei.cloud.servicestage.client.model.AppModel;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;

public class CreateAppModelWizardPage2 extends WizardPage
{
    private AppModel model = AppModel.newEmptyInstance();

    private List list;

    /**
     * Create the wizard page.
     */
    protected CreateAppModelWizardPage2(String pageName)
    {
        super(pageName);
        super.setTitle(pageName);
    }

    /**
     * Getter 
     */
    public AppModel getModel()
    {
        return model;
    }

    /**
     * Null until createControl has created the list.
     */
    public List getList()
    {
        return list;
    }

    /**
     * Create contents of the wizard.
     * @param parent
     */
    public void createControl(Composite parent)
    {
        // Complete from the start, so the wizard can go on with nothing selected in the list.
        setPageComplete(true);

        Composite container = new Composite(parent, SWT.NULL);

        setControl(container);
        container.setLayout(new FillLayout(SWT.HORIZONTAL));

        list = new List(container, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI);
    }
}
