/*
 * Maps a nested bean: its child nodes come from reflecting over the field's type, or over a given
 * class for a root node. On parse it creates a fresh instance, stores it in the field of the
 * parent object, and then lets each child fill that instance.
 */
package melnevia.ui.swt.ddialog.csv.model;

import java.lang.reflect.Field;

public final class ClassFieldToColumn extends ArrayFieldToColumn {

  private Class<?> type;

  public ClassFieldToColumn() {
    super(null, null);
  }

  public ClassFieldToColumn(Field field, Field... ignore) {
    super(field, createFieldToColumn(field.getType(), ignore));
    this.type = field.getType();
  }

  public ClassFieldToColumn(Class<?> cls, Field... ignore) {
    super(null, createFieldToColumn(cls, ignore));
    this.type = cls;
  }

  public Class<?> getType() {
    return type;
  }

  @Override
  public void parse(Object obj, String[] columns) {
    try {
      Field field = getField();
      // A root node built from a Class has no field, so its children write straight into obj and
      // no instance is created. Any reflection failure, such as a type with no accessible no-arg
      // constructor, is rethrown unchecked.
      if (field != null) {
        Object newInstance = type.newInstance();
        field.setAccessible(true);
        field.set(obj, newInstance);
        obj = newInstance;
      }
      super.parse(obj, columns);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

}
