/*
 * Shows proposed endpoint and schema merge entries in a checkbox tree, with one heading row per
 * group, and opens a two-pane compare dialog for each entry. populateTree builds the rows and
 * stores each entry as its row's data. Each entry row gets a "..." compare button, and NEW entries
 * also get a file-picker button. Checking rows writes the apply flag back into the entries, and
 * picking a file changes the entry's target file. OK in the compare dialog copies the edited
 * right-hand text into the entry's new endpoint or schema.
 */
package com.huawei.cloud.servicestage.eclipse.common;

import com.huawei.cloud.servicestage.contractmgmt.models.Endpoint;
import com.huawei.cloud.servicestage.contractmgmt.models.EndpointMergeEntry;
import com.huawei.cloud.servicestage.contractmgmt.models.MergeType;
import com.huawei.cloud.servicestage.contractmgmt.models.Schema;
import com.huawei.cloud.servicestage.contractmgmt.models.SchemaMergeEntry;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.CompareUI;
import org.eclipse.compare.IEditableContent;
import org.eclipse.compare.IModificationDate;
import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class MergeWizardUtil {
    
    /**
     * Recurses depth-first, so every descendant row is expanded, not only the direct children.
     */
    private static void expandTree(TreeItem treeItem) {
        TreeItem[] rows = treeItem.getItems();
        for (int i = 0; i < rows.length; i++) {
            rows[i].setExpanded(true);
            expandTree(rows[i]);
        }
    }

    /**
     * Expands each top-level row, then passes it to the TreeItem overload so the whole subtree
     * opens.
     */
    public static void expandTree(Tree tree) {
        TreeItem[] rows = tree.getItems();
        for (int i = 0; i < rows.length; i++) {
            rows[i].setExpanded(true);
            expandTree(rows[i]);
        }
    }

    /**
     * Accepts entries of either merge-entry type. Group rows appear in the map's iteration order,
     * and every row starts checked, which matches the entries' apply flags only if those also
     * start true.
     */
    public static <E> void populateTree(Tree tree, Map<String, List<E>> mergeEntryGroupMap, IProject project,
            Shell shell) {
        
        for(Entry<String, List<E>> mergeEntryGroup: mergeEntryGroupMap.entrySet()) {
            // Group rows get text but no data, so setApply later skips them when a check event
            // reaches them.
            TreeItem mergeEntryGroupRow = new TreeItem(tree, SWT.NONE);
            mergeEntryGroupRow.setText(new String[]{mergeEntryGroup.getKey(), "", "", ""});
            mergeEntryGroupRow.setChecked(true);
            
            for(E mergeEntry: mergeEntryGroup.getValue()) {
                TreeItem mergeEntryRow = new TreeItem(mergeEntryGroupRow, SWT.NONE);
                String mergeEntryKey = getMergeEntryRowKey(mergeEntry);
                // Fills columns 0 to 2 with key, merge type and file name. Column 3 stays empty
                // because the compare button's editor is placed over it.
                mergeEntryRow.setText(new String[] {mergeEntryKey, getMergeType(mergeEntry).toString(), getFile(mergeEntry).getName()});
                mergeEntryRow.setChecked(true);
                mergeEntryRow.setData(mergeEntry);
                
                // The buttons are children of the tree, not of the row, and are positioned over
                // the row's cells by TreeEditor.
                addActionButtonForCell(tree, mergeEntry, mergeEntryRow, project, shell);
            }
        }

        // Registered once, after all rows exist. SWT sends Selection for checkbox toggles and for
        // plain row clicks, and the handler only re-reads the checked state, so a plain click
        // leaves the flags unchanged.
        tree.addListener(SWT.Selection, e -> handleRowCheckListener(e));
        expandTree(tree);
    }
    
    /**
     * Example: a new endpoint with method GET and path /users gives "GET /users". A schema entry
     * gives the new schema's name.
     */
    private static <E> String getMergeEntryRowKey(E mergeEntry) {
        if(mergeEntry instanceof EndpointMergeEntry) {
            Endpoint newEndpoint = ((EndpointMergeEntry)mergeEntry).getNewEndpoint();
            return newEndpoint.getHttpMethod() + " " + newEndpoint.getPath();
        }
        else if(mergeEntry instanceof SchemaMergeEntry) 
            return ((SchemaMergeEntry)mergeEntry).getNewSchema().getName();
        
        return "";
    }
    
    /**
     * Copies the row's checked state to its own entry and to its direct children only. That is
     * enough for the two-level group/entry tree that populateTree builds. For a group row, getData
     * is null, so the first setApply call does nothing.
     */
    private static <E> void handleRowCheckListener(Event e) {
        TreeItem item = (TreeItem) e.item;
        boolean checked = item.getChecked();
        Object mergeEntry = item.getData();
        
        setApply(mergeEntry, checked);
        
        for(TreeItem childItem: item.getItems()) {
            childItem.setChecked(checked);
            mergeEntry = childItem.getData();
            setApply(mergeEntry, checked);
        }
    }
    
    /**
     * Null comes from group rows. Objects of other types are ignored.
     */
    private static <E> void setApply(E mergeEntry, boolean apply) {
        if(mergeEntry == null)
            return;
        
        if(mergeEntry instanceof EndpointMergeEntry) 
            ((EndpointMergeEntry)mergeEntry).setApply(apply);
        else if(mergeEntry instanceof SchemaMergeEntry)
            ((SchemaMergeEntry)mergeEntry).setApply(apply);
    }
    
    private static <E> void addActionButtonForCell(Tree tree, E mergeEntry, TreeItem mergeEntryRow, IProject project, 
            Shell shell) {
        // Change class button for NEW MergeType only
        setupClassButton(tree, mergeEntry, mergeEntryRow, project, shell);

        // Add CompareEditor button for all merge types
        Button methodButton = new Button(tree, SWT.NO_FOCUS);
        methodButton.setText("...");
        TreeEditor methodEditor = new TreeEditor(tree);
        methodEditor.horizontalAlignment = SWT.RIGHT;
        methodEditor.minimumWidth = 50;
        // Column 3 is the button column. TreeEditor keeps the button over that cell as the tree
        // scrolls or resizes.
        methodEditor.setEditor(methodButton, mergeEntryRow, 3);
        methodButton.addListener(SWT.Selection, e -> {
            // Every click builds a new CompareInput, so the dialog always reads the entry's
            // current sources.
            CompareUI.openCompareDialog(new CompareInput<>(mergeEntry));
        });
    }
    
    private static <E> void setupClassButton(Tree tree, E mergeEntry, TreeItem mergeEntryRow, IProject project, 
            Shell shell) {
        // Only NEW entries get the picker. It sits in column 2, the file-name column that it
        // updates.
        if (getMergeType(mergeEntry) == MergeType.NEW) {
            Button classButton = new Button(tree, SWT.PUSH);
            classButton.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FILE));
            classButton.setSize(5,5);
            classButton.pack();
            
            TreeEditor classEditor = new TreeEditor(tree);
            classEditor.horizontalAlignment = SWT.RIGHT;
            classEditor.minimumWidth = 50;
            classEditor.setEditor(classButton, mergeEntryRow, 2);
            classButton.addListener(SWT.Selection, e -> handleClassButtonListener(mergeEntry, mergeEntryRow, project, shell));
        }
    }
    
    /**
     * Opens a single-selection workspace tree rooted at the project and filtered to folders and
     * .java files. Cancelling, or choosing a non-file such as a folder, leaves both the entry and
     * the row unchanged.
     */
    private static <E> void handleClassButtonListener(E mergeEntry, TreeItem mergeEntryRow, IProject project, Shell shell) {
        ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(
        		shell, new WorkbenchLabelProvider(), new WorkbenchContentProvider());
        dialog.setInput(project);
        dialog.setAllowMultiple(false);
        dialog.addFilter(createViewerFilter());

        if (dialog.open() != Dialog.OK) {
            return;
        }

        IResource resource = (IResource) dialog.getFirstResult();
        if (resource.getType() != IResource.FILE) {
            return;
        }

        // Resolves the workspace resource to its file-system location. That file replaces the new
        // version's file, and column 2 shows its name.
        File f = new File(resource.getLocationURI());
        setFile(mergeEntry, f);
        mergeEntryRow.setText(2, f.getName());
    }
    
    private static ViewerFilter createViewerFilter() {
        return new ViewerFilter() {
            @Override
            public boolean select(Viewer viewer, Object parentElement, Object element) {
                return handleViewerFilter(element);
            }
        };
    }
    
    /**
     * Folders are kept so the user can browse into them. Files pass only when their name ends in
     * .java: "Foo.java" is shown and "notes.txt" is hidden.
     */
    private static boolean handleViewerFilter(Object element) {
        IResource resource = (IResource) element;
        if (resource.getType() != IResource.FOLDER && !resource.getName().endsWith(".java")) {
            return false;
        }
        return true;
    }
    
    /**
     * Always writes to the new endpoint or schema, never to the original. Other entry types are
     * ignored.
     */
    private static <E> void setFile(E entry, File f) {
        if(entry instanceof EndpointMergeEntry)
            ((EndpointMergeEntry)entry).getNewEndpoint().setFile(f);
        else if(entry instanceof SchemaMergeEntry)
            ((SchemaMergeEntry)entry).getNewSchema().setFile(f);
    }

    private static <E> File getFile(E entry) {
        if(entry instanceof EndpointMergeEntry) 
            return ((EndpointMergeEntry)entry).getNewEndpoint().getFile();
        else if(entry instanceof SchemaMergeEntry)
            return ((SchemaMergeEntry)entry).getNewSchema().getFile();
        return null;
    }
    
    /**
     * Falling back to NO_CHANGE means an unknown entry type gets no file picker and compares as
     * unchanged.
     */
    private static <E> MergeType getMergeType(E entry) {
        if(entry instanceof EndpointMergeEntry) 
            return ((EndpointMergeEntry)entry).getMergeType();
        else if(entry instanceof SchemaMergeEntry)
            return ((SchemaMergeEntry)entry).getMergeType();
        return MergeType.NO_CHANGE;
    }
    
    /**
     * Compare dialog input for one merge entry. left and right are created in prepareInput, and
     * okPressed reads right afterwards.
     */
    static class CompareInput<E> extends CompareEditorInput {
        private E entry;
 
        private CompareItem left;
        private CompareItem right;
        
        CompareInput(E entry) {
            super(new CompareConfiguration());
            this.entry = entry;
        }
        
        /**
         * Returns "" when there is no original or it has no source. CompareItem contents are
         * therefore never null and can be encoded in getContents.
         */
        private String getInputSource() {
            if(entry instanceof EndpointMergeEntry) {
                Endpoint endpoint = ((EndpointMergeEntry)entry).getOriginalEndpoint();
                if(endpoint != null && endpoint.getSource() != null)
                    return endpoint.getSource();
            } 
            else if(entry instanceof SchemaMergeEntry) {
                Schema schema = ((SchemaMergeEntry)entry).getOriginalSchema();
                if(schema != null && schema.getSource() != null)
                    return schema.getSource();
            }
            
            return "";
        }

        /**
         * Same fallback to "" as getInputSource, but reads the new endpoint or schema.
         */
        private String getOutputSource() {
            if(entry instanceof EndpointMergeEntry) {
                Endpoint endpoint = ((EndpointMergeEntry)entry).getNewEndpoint();
                if(endpoint != null && endpoint.getSource() != null)
                    return endpoint.getSource();
            } 
            else if(entry instanceof SchemaMergeEntry) {
                Schema schema = ((SchemaMergeEntry)entry).getNewSchema();
                if(schema != null && schema.getSource() != null)
                    return schema.getSource();
            }
            
            return "";
        }
        
        /**
         * Writes only to the new version. If that is null, the edited text is discarded.
         */
        private void setOutputSource(String source) {
            if(entry instanceof EndpointMergeEntry) {
                Endpoint endpoint = ((EndpointMergeEntry)entry).getNewEndpoint();
                if(endpoint != null)
                    endpoint.setSource(source);
            } 
            else if(entry instanceof SchemaMergeEntry) {
                Schema schema = ((SchemaMergeEntry)entry).getNewSchema();
                if(schema != null)
                    schema.setSource(source);
            }
        }
        
        @Override
        protected Object prepareInput(IProgressMonitor pm) {
            String inputMethod = getInputSource();
            // The left side is read-only and the right side is editable, so only the updated text
            // can be changed in the dialog.
            left = new CompareItem("Original", inputMethod, false);
            
            String outputMethod = getOutputSource();
            right = new CompareItem("Updated", outputMethod, true);
 
            // determine what kind of difference exists
            int kind = getChangeKind(getMergeType(entry));
 
            // set up labels
            CompareConfiguration cc = getCompareConfiguration();
            // Labels are taken from the items, so the panes read "Original" and "Updated".
            cc.setLeftLabel(left.getName());
            cc.setRightLabel(right.getName());
 
            // create the root node
            return new DiffNode(null, kind, null, left, right);
        }
        
        /**
         * Must run after left is built, because NEW clears left.contents. That makes the whole new
         * source appear as added against an empty side. UPDATE maps to CHANGE and REMOVE maps to
         * DELETION.
         */
        private int getChangeKind(MergeType mergeType) {
            int kind = Differencer.NO_CHANGE;
            switch(mergeType) {
                case NEW: left.contents = ""; kind = Differencer.ADDITION; break;
                case UPDATE: kind = Differencer.CHANGE; break;
                case REMOVE: kind = Differencer.DELETION; break;
                case NO_CHANGE: kind = Differencer.NO_CHANGE; break;
            }
            return kind;
        }
 
        /**
         * Nothing is saved here. Edited text reaches the model only through okPressed.
         */
        @Override
        public void save(IProgressMonitor pm) {
            //no op
        }
        
        @Override
        public Control createContents(Composite parent) {
            Control result = super.createContents(parent);
            return result;
        }

        /**
         * super.okPressed runs first, so any edits the viewer writes back through setContent are
         * already in right when its text is copied into the new version. The superclass result is
         * returned as it is.
         */
        @Override
        public boolean okPressed() {
            boolean result = super.okPressed();
            String source = right.getString();
            setOutputSource(source);
            return result;
        }
        
        /**
         * Holds one side of the comparison as an in-memory string. The "txt" type tells the
         * compare framework to use a plain text viewer. getContents and setContent both use UTF-8,
         * so text makes the round trip unchanged.
         */
        class CompareItem implements IStreamContentAccessor, ITypedElement, IEditableContent, IModificationDate {
            private String contents;
            private String name;
            private boolean editable;
 
            CompareItem(String name, String contents, boolean editable) {
                this.name = name;
                this.contents = contents;
                this.editable = editable;
            }
 
            @Override
            public InputStream getContents() throws CoreException {
                return new ByteArrayInputStream(contents.getBytes(StandardCharsets.UTF_8));
            }
 
            @Override
            public Image getImage() {
                return null;
            }
 
            @Override
            public String getName() {
                return name;
            }
 
            public String getString() {
                return contents;
            }
 
            @Override
            public String getType() {
                return "txt"; //$NON-NLS-1$
            }
 
            @Override
            public long getModificationDate() {
                return 0; //indicates undefined
            }
 
            @Override
            public boolean isEditable() {
                return editable;
            }
 
            /**
             * The compare viewer calls this when the editable side is saved. The replaced contents
             * are what okPressed later reads through getString.
             */
            @Override
            public void setContent(byte[] newContent) {
                contents = new String(newContent, StandardCharsets.UTF_8);
            }
 
            @Override
            public ITypedElement replace(ITypedElement dest, ITypedElement src) {
                return null;
            }
        }
    }
}
