/*
 * Scalar slot in a collection mapping. It reuses the 1-based column of the leaf node, converts
 * that cell according to the element type and adds the result to the collection.
 */
package melnevia.ui.swt.ddialog.csv.model;

import java.util.Arrays;
import java.util.Collection;

public class SimpleCollectionElement extends SimpleFieldToColumn implements CollectionElement {

  private Class<?> type;

  private CollectionFieldToColumn parent;

  public SimpleCollectionElement() {
    super(null);
  }

  public SimpleCollectionElement(Class<?> cls, CollectionFieldToColumn parent) {
    super(null);
    this.type = cls;
    this.parent = parent;
  }

  @Override
  public String getName() {
    return String.format("[%d]", parent.getFieldToColumns().indexOf(this));
  }

  @Override
  public Class<?> getType() {
    return type;
  }

  @Override
  public boolean hasChildren() {
    return false;
  }

  @Override
  public void parse(Object obj, String[] columns) {
    // A slot has no field to assign, so only the collection overload below applies.
    throw new UnsupportedOperationException();
  }

  @Override
  public void parse(Collection<Object> collection, String[] columns) {
    Integer column = getColumn();
    // A null or non-positive column means the slot is unmapped and adds nothing.
    if (column != null && column > 0) {
      // Column 3 on a two-cell line is only printed, and nothing is added.
      if (column.intValue() > columns.length) {
        System.out.println(
            String.format("The column %d cannot be mapped, since line %s has %d columns", column,
                Arrays.toString(columns), columns.length));
      } else {
        // The column is 1-based, so column 1 reads columns[0]. Integer cells that are not numeric
        // throw NumberFormatException. Boolean cells other than a case-insensitive "true" become
        // false.
        Object value = columns[column - 1];
        if (type == Integer.class) {
          value = Integer.parseInt(columns[column - 1]);
        } else if (type == Boolean.class) {
          value = Boolean.parseBoolean(columns[column - 1]);
        } else if (type != String.class) {
          // Other number types such as Long reach here and are printed and skipped.
          System.out.println("Unsupported type " + type);
          return;
        }
        collection.add(value);
      }
    }
  }
}
