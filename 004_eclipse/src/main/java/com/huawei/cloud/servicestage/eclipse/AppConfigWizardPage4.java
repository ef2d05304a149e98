/*
 * Builds an editable key and value table of extended parameters inside a scrolled area, backed by
 * the extendedParams map. createControl copies the wizard's stored parameters into that map. When
 * the first page's category key is ServiceComb it adds two read-only required endpoint rows, then
 * one editable row per remaining entry. addParam creates each row and keeps the map in step with
 * typing through Verify listeners and with Delete by removing the entry. The page is complete only
 * when every required row's value is non-empty.
 */
package com.huawei.cloud.servicestage.eclipse;

import com.huawei.cloud.servicestage.eclipse.common.Resources;
import com.huawei.cloud.servicestage.eclipse.common.Util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class AppConfigWizardPage4 extends WizardPage {

    /**
     * Maps each row's key text to its value text; an untouched row from Add maps an empty key to
     * an empty value.
     */
    private Map<String, String> extendedParams = new HashMap<>();


    protected AppConfigWizardPage4(String pageName) {
        super(pageName);
        setTitle(Resources.WIZARD_EXT_PARAMS_PAGE_TITLE);
        setDescription(Resources.WIZARD_EXT_PARAMS_PAGE_DESCRIPTION);
    }

    public Map<String, String> getExtendedParams() {
        return this.extendedParams;
    }

    @Override
    public void createControl(Composite parent) {
        setPageComplete(false);

        Map<String,String> tmpParam = ((ConfigWizard)getWizard()).getExtendedParams();

        // Entries are copied into this page's own map, so edits here change extendedParams, not
        // the map the wizard holds.
        for (Map.Entry<String, String> paramEntry : tmpParam.entrySet()){
            extendedParams.put(paramEntry.getKey(),paramEntry.getValue());
        }

        Composite container = new Composite(parent, SWT.NULL);
        container.setLayout(new FillLayout());
        setControl(container);

        // Scroll composite containing the parameter fields and buttons.
        final ScrolledComposite scrolledComposite = new ScrolledComposite(container, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        scrolledComposite.setExpandHorizontal(true);
        scrolledComposite.setExpandVertical(true);

        Composite mainComposite = new Composite(scrolledComposite, SWT.NULL);
        mainComposite.setLayout(new GridLayout(1, false));
        scrolledComposite.setContent(mainComposite);
        scrolledComposite.setSize(mainComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));

        final Composite paramsComposite = new Composite(mainComposite, SWT.NULL);
        paramsComposite.setLayout(new GridLayout(3, false));
        paramsComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Composite buttonComposite = new Composite(mainComposite, SWT.NONE);
        buttonComposite.setLayout(new GridLayout());
        buttonComposite.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

        final Button btnAdd = new Button(buttonComposite, SWT.NONE);
        btnAdd.setText("Add"); //$NON-NLS-1$
        btnAdd.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                addParam(null, null, false, false, paramsComposite, scrolledComposite, mainComposite);
                scrolledComposite.layout(true, true);
                // setMinSize must follow each change in row count, or the scrolled area keeps its
                // old size and new rows fall outside the scroll range.
                scrolledComposite.setMinSize(mainComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
            }
        });


        AppConfigWizardPage1 page1 = (AppConfigWizardPage1) ((ConfigWizard) getWizard()).getPage("page1"); //$NON-NLS-1$
        // The category is the key that Util.getEntry parses from the first page's combo text; a
        // null key skips the required rows.
        String category = Util.getEntry(page1.getCategoryCombo().getText()).getKey();

        Set<Text> mandatory = new HashSet<>();
        if (category != null && category.equals("ServiceComb")) { //$NON-NLS-1$
            mandatory.add(addParam("PAAS_CSE_SC_ENDPOINT", //$NON-NLS-1$
                    extendedParams.getOrDefault("PAAS_CSE_SC_ENDPOINT", ""), //$NON-NLS-1$ //$NON-NLS-2$
                    true, true, paramsComposite, scrolledComposite, mainComposite));
            // addParam has just put this key into the map. Removing it keeps the loop below from
            // adding a second row for the same key, and the setText pass further down puts the
            // entry back.
            extendedParams.remove("PAAS_CSE_SC_ENDPOINT"); //$NON-NLS-1$
            mandatory.add(addParam("PAAS_CSE_CC_ENDPOINT",extendedParams.getOrDefault("PAAS_CSE_CC_ENDPOINT",""), //$NON-NLS-1$ //$NON-NLS-2$
                    true, true, paramsComposite, scrolledComposite, mainComposite));
            extendedParams.remove("PAAS_CSE_CC_ENDPOINT"); //$NON-NLS-1$
        }

        // Add the remaining parameters.
        for (Map.Entry<String, String> entry : extendedParams.entrySet()) {
            addParam(entry.getKey(), entry.getValue(), false, false, paramsComposite, scrolledComposite, mainComposite);
        }
        scrolledComposite.setMinSize(mainComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));


        // Marks the page complete, then incomplete if any required value is empty; with no
        // ServiceComb rows the set is empty and the page is always complete.
        Listener listener = new Listener() {
            public void handleEvent(Event arg0) {
                setPageComplete(true);
                mandatory.stream()
                        .filter(t1 -> t1.getText().isEmpty())
                        .forEach(t1 -> setPageComplete(false));
            }

        };

        for (Text t : mandatory) {
            t.addListener(SWT.Modify, listener);
        }
        for (Text t : mandatory) {
            // setText also raises Verify, so the value listener puts each endpoint key back into
            // extendedParams with its current text.
            t.setText(t.getText()); // triggers modify events
        }
        listener.handleEvent(null);

    }


    /**
     * Adds one key, value and Delete triple to the three-column grid and returns the value field;
     * a null or empty default leaves that field blank.
     */
    protected Text addParam(final String defaultKey, final String defaultValue, boolean required, boolean readOnly, final Composite container,
                                       final ScrolledComposite scrolledComposite, final Composite mainComposite) {
        final Text key = readOnly ? new Text(container, SWT.READ_ONLY | SWT.BORDER) : new Text(container, SWT.BORDER);
        key.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        if (defaultKey != null && !defaultKey.isEmpty()) {
            key.setText(defaultKey);
        }
        final Text value = new Text(container, SWT.BORDER);
        value.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        if (defaultValue != null && !defaultValue.isEmpty()) {
            value.setText(defaultValue);
        }
        // Add an entry to the parameters.
        extendedParams.put(key.getText(), value.getText());
        // Update the key of the corresponding parameter when
        // it is altered.
        key.addVerifyListener(e -> {
            // Verify fires before the text changes, so the new key is rebuilt by splicing e.text
            // over start..end of the old text. For example, old key AB with C typed at the end
            // gives start 2, end 2 and new key ABC. Two rows with the same key share one map
            // entry.
            String prevKey = key.getText();
            extendedParams.remove(prevKey);
            String newKey = prevKey.substring(0, e.start) //
                    + e.text //
                    + prevKey.substring(e.end);
            extendedParams.put(newKey, value.getText());
            e.doit = true;
        });
        // Update the value of the corresponding parameter when
        // it is altered.
        value.addVerifyListener(e -> {
            // Same splice for the value: selecting all of ab and typing x gives start 0, end 2 and
            // new value x, stored under the key's current text.
            String prevValue = value.getText();
            String newValue = prevValue.substring(0, e.start) //
                    + e.text //
                    + prevValue.substring(e.end);
            extendedParams.put(key.getText(), newValue);
            e.doit = true;
        });

        final Button button = new Button(container, SWT.NONE);
        button.setText("Delete"); //$NON-NLS-1$
        button.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));

        // Required parameters cannot be deleted.
        button.setEnabled(!required);

        button.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetDefaultSelected(SelectionEvent arg0) {
            }

            @Override
            public void widgetSelected(SelectionEvent arg0) {
                // Remove this parameter.
                extendedParams.remove(key.getText());
                key.dispose();
                value.dispose();
                button.dispose();
                // The row's three widgets are gone, so the layout and minimum size are recomputed
                // to close the gap.
                scrolledComposite.layout(true, true);
                scrolledComposite.setMinSize(mainComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
            }
        });
        return value;
    }
}
