/*
 * Base for mapping nodes bound to a reflected field: holds the field and derives a display name
 * from it. It has no column by default.
 */
package melnevia.ui.swt.ddialog.csv.model;

import java.lang.reflect.Field;

import melnevia.shavtsak.core.model.Entity;
import melnevia.ui.swt.ddialog.impl.DynamicInputDialog;
import melnevia.ui.swt.ddialog.utils.ResourceBundleWrapper;

public abstract class FieldToColumn extends Entity implements IFieldToColumn {

  private Field field;

  public FieldToColumn(Field field) {
    this.field = field;
  }

  @Override
  public String getName() {
    ResourceBundleWrapper resourceBundle = DynamicInputDialog.getResourceBundle();
    // A field named count declared in Order gives "Order.count". The bundle key becomes
    // "csv.mapper.field.Order.count", with the plain name as fallback when no entry exists.
    String qualifiedName = field.getDeclaringClass().getSimpleName() + "." + field.getName();
    if (resourceBundle != null) {
      return resourceBundle.getString("csv.mapper.field." + qualifiedName, qualifiedName);
    }
    return qualifiedName;
  }

  @Override
  public Field getField() {
    return field;
  }

  @Override
  public Integer getColumn() {
    return null;
  }

  @Override
  public abstract boolean hasChildren();

  @Override
  public abstract void parse(Object obj, String[] columns);

  @Override
  public String toString() {
    // The field check lets nodes without a field print null instead of calling getName.
    return String.format("%s : %s", field != null ? getName() : null, getColumn());
  }

}
