/*
 * Supplies the tree structure for the mapper page: top-level rows come from the root
 * ClassFieldToColumn, and children are fetched by exact class for class nodes, complex collection
 * elements and collection nodes. Whether a row can expand is asked of FieldToColumn itself, so its
 * hasChildren answer must match what getChildren returns. No parent links are kept, and elements
 * not handled are printed to standard output.
 */
package melnevia.ui.swt.ddialog.csv.mapper;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

import melnevia.ui.swt.ddialog.csv.model.ClassFieldToColumn;
import melnevia.ui.swt.ddialog.csv.model.CollectionFieldToColumn;
import melnevia.ui.swt.ddialog.csv.model.ComplexCollectionElement;
import melnevia.ui.swt.ddialog.csv.model.FieldToColumn;

public class CsvTreeContentProvider implements ITreeContentProvider {

    @Override
    public Object[] getChildren(Object parentElement) {
        Class<?> cls = parentElement.getClass();
        // Exact class checks mean subclasses of these model types get no children here.
        if (cls == ClassFieldToColumn.class) {
            ClassFieldToColumn classFieldToColumn = (ClassFieldToColumn) parentElement;
            return classFieldToColumn.getFieldToColumns();
        }
        else if (cls == ComplexCollectionElement.class) {
            ComplexCollectionElement collectionElement = (ComplexCollectionElement) parentElement;
            return collectionElement.getFieldToColumns();
        }
        else if (cls == CollectionFieldToColumn.class) {
            CollectionFieldToColumn collectionFieldToColumn = (CollectionFieldToColumn) parentElement;
            // The collection node holds a collection rather than an array, so it is converted for
            // the viewer.
            return collectionFieldToColumn.getFieldToColumns().toArray();
        }

        System.out.println(String.valueOf(parentElement));
        // Other element types print their value and yield no children.
        return null;
    }

    @Override
    public Object getParent(Object element) {
        System.out.println(CsvTreeContentProvider.class.getSimpleName() + ".getParent() - " + String.valueOf(element));
        // The page finds a row's parent through TreeItem.getParentItem instead of through this
        // method.
        return null;
    }

    @Override
    public boolean hasChildren(Object element) {
        if (element instanceof FieldToColumn) {
            FieldToColumn fieldToColumn = (FieldToColumn) element;
            return fieldToColumn.hasChildren();
        }
        System.out.println(CsvTreeContentProvider.class.getSimpleName() + ".hasChildren() - " + String.valueOf(element));
        return false;
    }

    @Override
    public Object[] getElements(Object inputElement) {
        // The input must be the root ClassFieldToColumn; any other input fails the cast.
        ClassFieldToColumn fieldToColumn = (ClassFieldToColumn) inputElement;
        return fieldToColumn.getFieldToColumns();
    }

    @Override
    public void dispose() {
    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }

}
