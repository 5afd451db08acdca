/*
 * Bean-typed slot in a collection mapping: its children come from reflecting over the element
 * class. Each parse creates a new element instance, fills it through the inherited field-based
 * parse and adds it to the collection.
 */
package melnevia.ui.swt.ddialog.csv.model;

import java.lang.reflect.Field;
import java.util.Collection;

public final class ComplexCollectionElement extends ArrayFieldToColumn implements CollectionElement {

  private CollectionFieldToColumn parent;

  private Class<?> type;

  public ComplexCollectionElement() {
    super(null, null);
  }

  public ComplexCollectionElement(Class<?> cls, CollectionFieldToColumn parent, Field... ignore) {
    super(null, createFieldToColumn(cls, ignore));
    this.parent = parent;
    this.type = cls;
  }

  @Override
  public String getName() {
    // Name follows position in the parent's list, so removing slot [0] renames the former [1] to
    // [0].
    return String.format("[%d]", parent.getFieldToColumns().indexOf(this));
  }

  @Override
  public Class<?> getType() {
    return type;
  }

  @Override
  public void parse(Collection<Object> collection, String[] columns) {
    try {
      Object elemObj = type.newInstance();
      parse(elemObj, columns);
      collection.add(elemObj);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

}
