/*
 * Lets the user assign CSV column numbers to the fields of the import model taken from ImportData,
 * shown as a tree with a field-name column and a column-order column. Editing a simple field's
 * column opens a dialog through one shared dialog cell editor; each accepted edit writes to the
 * model, re-runs validation and refreshes the tree. Validation walks the model tree recursively
 * and collects the assigned column numbers in a set. A repeated number fails with an error
 * message, and the page is complete only when at least one column is assigned. A context menu,
 * rebuilt each time it is shown, adds an element to a collection node or removes an element from
 * its parent collection.
 */
package melnevia.ui.swt.ddialog.csv.mapper;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

import melnevia.ui.swt.ddialog.csv.ImportData;
import melnevia.ui.swt.ddialog.csv.model.ClassFieldToColumn;
import melnevia.ui.swt.ddialog.csv.model.CollectionElement;
import melnevia.ui.swt.ddialog.csv.model.CollectionFieldToColumn;
import melnevia.ui.swt.ddialog.csv.model.ComplexCollectionElement;
import melnevia.ui.swt.ddialog.csv.model.FieldToColumn;
import melnevia.ui.swt.ddialog.csv.model.IFieldToColumn;
import melnevia.ui.swt.ddialog.csv.model.SimpleFieldToColumn;
import melnevia.ui.swt.ddialog.impl.DynamicInputDialog;
import melnevia.ui.swt.ddialog.utils.AbstractSelectionListener;
import melnevia.ui.swt.ddialog.utils.ResourceBundleWrapper;

public class CsvMapperPage extends WizardPage {

    /**
     * Default text handed to the resource bundle lookup for cells whose column is unassigned.
     */
    private static final String UNASSIGNED = "unassigned";

    /**
     * Root of the model tree, used both as the viewer input and as the starting point of
     * validation; edits change this object in place.
     */
    private final ClassFieldToColumn fieldToColumn;

    private final ResourceBundleWrapper resourceBundle;

    public CsvMapperPage(ImportData importData, ResourceBundleWrapper resourceBundle) {
        super("Csv Mapper", resourceBundle.getString("csv.mapper.page.title", "Csv Mapper"), null);
        this.fieldToColumn = importData.getFieldToColumn();
        this.resourceBundle = resourceBundle;

        // Validating here sets the completion flag and error message before any control exists, so
        // a model that already has columns assigned can move on at once.
        setPageComplete(validateData());
    }

    @Override
    public boolean canFlipToNextPage() {
        // WizardPage allows flipping only when the page is complete and a next page exists, so the
        // flag set from validateData decides this.
        return super.canFlipToNextPage();
    }

    @Override
    public void createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout());
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        Shell shell = getShell();
        shell.setLayout(new GridLayout());
        shell.setLayoutData(new GridData(GridData.FILL_BOTH));

        TreeViewer treeViewer = new TreeViewer(composite, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER
                | SWT.FULL_SELECTION);
        Tree tree = treeViewer.getTree();
        tree.setMenu(createMenu(treeViewer));
        tree.setLayout(new GridLayout());
        tree.setLayoutData(new GridData(GridData.FILL_BOTH));
        // The content provider casts the input to ClassFieldToColumn, so the input set below must
        // be that type.
        treeViewer.setContentProvider(new CsvTreeContentProvider());

        tree.setHeaderVisible(true);
        tree.setLinesVisible(true);

        // Creation order fixes the column order: field name first, column number second.
        createFieldNameColumn(treeViewer);
        createOrderColumn(treeViewer);

        // The input is set only after the content provider and both columns exist, so the first
        // rendering uses them.
        treeViewer.setInput(fieldToColumn);
        setControl(composite);
    }

    private TreeViewerColumn createOrderColumn(final TreeViewer treeViewer) {
        TreeViewerColumn columnOrderViewerColumn = new TreeViewerColumn(treeViewer, SWT.LEFT);
        TreeColumn columnOrderColumn = columnOrderViewerColumn.getColumn();
        columnOrderColumn
                .setText(resourceBundle.getString("csv.mapper.page.columnOrder", "Column Order"));
        columnOrderColumn.setWidth(200);

        columnOrderViewerColumn.setLabelProvider(new CellLabelProvider() {

            @Override
            public void update(ViewerCell cell) {
                Object element = cell.getElement();
                // Only simple fields show a column number; container rows leave this cell empty.
                if (element instanceof SimpleFieldToColumn) {
                    SimpleFieldToColumn fieldToColumn = (SimpleFieldToColumn) element;
                    Integer column = fieldToColumn.getColumn();
                    // Null, zero or negative values all show as unassigned; for example the 0 that
                    // openDialogBox seeds for an unassigned field displays as the unassigned text.
                    if (column == null || column <= 0) {
                        // undefined column
                        cell.setText(resourceBundle.getString(
                                "csv.mapper.page.unassigned", UNASSIGNED));
                    } else {
                        cell.setText(String.valueOf(column));
                    }
                }
            }

        });

        // One cell editor serves every row, so activations create no new widgets.
        final CellEditor cellEditor = createCellEditor(treeViewer.getTree());
        columnOrderViewerColumn.setEditingSupport(new EditingSupport(
                columnOrderViewerColumn.getViewer()) {

            @Override
            protected boolean canEdit(Object element) {
                // isAssignableFrom also admits subclasses of SimpleFieldToColumn; class and
                // collection rows cannot be edited.
                return SimpleFieldToColumn.class.isAssignableFrom(element.getClass());
            }

            @Override
            protected CellEditor getCellEditor(Object element) {
                return cellEditor;
            }

            @Override
            protected Object getValue(Object element) {
                if (element instanceof SimpleFieldToColumn) {
                    SimpleFieldToColumn fieldToColumn = (SimpleFieldToColumn) element;
                    Integer column = fieldToColumn.getColumn();
                    // Returns the unassigned text as a String or the column as an Integer; the
                    // cell editor and setValue tell the two apart by class.
                    if (column == null || column < 1) {
                        // undefined column
                        return resourceBundle.getString("csv.mapper.page.unassigned", UNASSIGNED);
                    }
                    return column;
                }
                return null;
            }

            @Override
            protected void setValue(Object element, Object value) {
                if (element instanceof SimpleFieldToColumn) {
                    SimpleFieldToColumn fieldToColumn = (SimpleFieldToColumn) element;

                    // A String can only be the unassigned text that getValue handed out, so the
                    // field is cleared to null.
                    if (value.getClass() == String.class) {
                        // this value is UNASSIGNED
                        fieldToColumn.setColumn(null);
                    } else {
                        // Any other value is the Integer that openDialogBox returned from the
                        // dialog.
                        fieldToColumn.setColumn((Integer) value);
                    }

                    // check to enable next wizard
                    setPageComplete(validateData());
                    // Refresh redraws the label with the stored value, so a 0 entered in the
                    // dialog shows as unassigned.
                    treeViewer.refresh();
                }
            }
        });

        return columnOrderViewerColumn;
    }

    private CellEditor createCellEditor(final Composite parent) {
        return new DialogCellEditor(parent) {

            @Override
            protected Object openDialogBox(Control cellEditorWindow) {
                // A throwaway model object carries the value into the dialog; the tree row itself
                // changes only later, in setValue.
                SimpleFieldToColumn simpleFieldToColumn = new SimpleFieldToColumn(null);
                Object value = getValue();

                // An Integer means a column is already assigned; otherwise the value is the
                // unassigned text.
                if (value.getClass() == Integer.class) {
                    simpleFieldToColumn.setColumn((Integer) value);
                } else {
                    /*
                     * when the value is UNASSIGNED, we create
                     * 'simpleFieldToColumn' without a column
                     */
                    simpleFieldToColumn.setColumn(Integer.valueOf(0));
                }

                DynamicInputDialog dialog = new DynamicInputDialog(CsvMapperPage.this.getShell(), resourceBundle
                        .getString("csv.mapper.page.selectColumn", "Select column number"),
                        simpleFieldToColumn);
                int retValue = dialog.open();
                if (retValue == Dialog.OK) {
                    // On OK the possibly changed column is returned and JFace passes it on to
                    // setValue; the null returned on cancel makes DialogCellEditor keep the old
                    // value.
                    return simpleFieldToColumn.getColumn();
                }

                return null;
            }

        };
    }

    /**
     * Each call starts with an empty set and walks the whole model. For example, columns 1, 2 and
     * 2 fail on the second 2 with the not-unique message, while a model with nothing assigned
     * passes the walk but fails here with the no-mapped-columns message.
     */
    private boolean validateData() {
        HashSet<Integer> uniqueSet = new HashSet<Integer>();
        boolean validation = validateData(fieldToColumn, uniqueSet);
        if (validation) {
            if (!uniqueSet.isEmpty()) {
                // Clears any earlier error once the mapping is valid again.
                setErrorMessage(null);
                return true;
            } else {
                setErrorMessage(resourceBundle.getString("csv.mapper.page.error.msg.noMappedColumns",
                        "At least one field must be mapped to a column."));
                return false;
            }
        }
        // The recursive walk has already set its error message, so none is set here.
        return false;
    }

    /**
     * Simple fields are matched by assignability and containers by exact class; a container type
     * not listed here makes validation fail without setting a message. The walk stops at the first
     * duplicate in traversal order.
     */
    private boolean validateData(IFieldToColumn toValidate, Set<Integer> uniqueSet) {
        Class<? extends IFieldToColumn> cls = toValidate.getClass();
        if (SimpleFieldToColumn.class.isAssignableFrom(cls)) {
            Integer column = toValidate.getColumn();
            // Unassigned fields are skipped and never enter the set, so any number of them is
            // allowed.
            if (column == null || column <= 0) {
                return true;
            }
            // HashSet.add returns false when the column was already seen in another field.
            if (uniqueSet.add(column)) {
                return true;
            } else {
                setErrorMessage(resourceBundle.getString("csv.mapper.page.error.msg.notUnique",
                        "Column {0} us not unique.", new Object[]{column}));
                return false;
            }
        } else if (cls == ClassFieldToColumn.class) {
            ClassFieldToColumn classFieldToColumn = (ClassFieldToColumn) toValidate;
            for (FieldToColumn fieldToColumn : classFieldToColumn.getFieldToColumns()) {
                if (!validateData(fieldToColumn, uniqueSet)) {
                    return false;
                }
            }
            return true;
        } else if (cls == ComplexCollectionElement.class) {
            ComplexCollectionElement collectionElement = (ComplexCollectionElement) toValidate;
            for (FieldToColumn fieldToColumn : collectionElement.getFieldToColumns()) {
                if (!validateData(fieldToColumn, uniqueSet)) {
                    return false;
                }
            }
            return true;
        } else if (cls == CollectionFieldToColumn.class) {
            CollectionFieldToColumn collectionFieldToColumn = (CollectionFieldToColumn) toValidate;

            for (IFieldToColumn fieldToColumn : collectionFieldToColumn.getFieldToColumns()) {
                if (!validateData(fieldToColumn, uniqueSet)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private void createFieldNameColumn(TreeViewer treeViewer) {
        TreeViewerColumn fieldNameViewerColumn = new TreeViewerColumn(treeViewer, SWT.LEFT);
        TreeColumn fieldNameColumn = fieldNameViewerColumn.getColumn();
        fieldNameColumn
                .setText(resourceBundle.getString("csv.mapper.page.fieldName", "Field Name"));
        fieldNameColumn.setWidth(200);

        fieldNameViewerColumn.setLabelProvider(new CellLabelProvider() {

            @Override
            public void update(ViewerCell cell) {
                Object element = cell.getElement();
                // Every FieldToColumn row, container or simple, shows its name here.
                if (element instanceof FieldToColumn) {
                    FieldToColumn fieldToColumn = (FieldToColumn) element;
                    cell.setText(fieldToColumn.getName());
                }
            }

        });
    }

    private Menu createMenu(final TreeViewer treeViewer) {
        final Tree tree = treeViewer.getTree();
        // The menu starts empty and its items are rebuilt from the current selection each time it
        // is shown.
        final Menu menu = new Menu(tree);
        menu.addMenuListener(new MenuListener() {

            @Override
            public void menuShown(MenuEvent e) {
                // Items from the previous showing are disposed so entries for an earlier selection
                // do not pile up.
                MenuItem[] menuItems = menu.getItems();
                for (int i = 0; i < menuItems.length; i++) {
                    menuItems[i].dispose();
                }

                TreeItem[] selection = tree.getSelection();
                if (selection.length > 0) {
                    // Only the first selected row decides which entry appears; other rows get no
                    // entry and the menu stays empty.
                    Object data = selection[0].getData();
                    if (data instanceof CollectionFieldToColumn) {
                        final CollectionFieldToColumn collectionFieldToColumn = (CollectionFieldToColumn) data;
                        final MenuItem menuItem = new MenuItem(menu, SWT.NONE);
                        menuItem.setText(resourceBundle.getString("csv.mapper.page.add", "Add"));
                        menuItem.addSelectionListener(new AbstractSelectionListener() {

                            @Override
                            public void widgetSelected(SelectionEvent e) {
                                // The collection creates the new element itself; refresh makes the
                                // viewer ask the content provider for children again.
                                collectionFieldToColumn.add();
                                treeViewer.refresh();
                            }
                        });
                    } else if (data instanceof CollectionElement) {
                        // Relies on a collection element's tree parent being its collection node,
                        // as the content provider nests them; a parent of another type would fail
                        // the cast.
                        TreeItem parentItem = selection[0].getParentItem();
                        final CollectionFieldToColumn collectionFieldToColumn = (CollectionFieldToColumn) parentItem
                                .getData();
                        final MenuItem menuItem = new MenuItem(menu, SWT.NONE);
                        menuItem.setText(resourceBundle.getString("csv.mapper.page.remove", "Remove"));
                        menuItem.addSelectionListener(new AbstractSelectionListener() {

                            @Override
                            public void widgetSelected(SelectionEvent e) {
                                CollectionElement collectionElement = (CollectionElement) data;
                                collectionFieldToColumn.remove(collectionElement);
                                treeViewer.refresh();
                            }
                        });
                    }
                }
            }

            @Override
            public void menuHidden(MenuEvent e) {
                // do nothing
            }
        });
        return menu;
    }
}
