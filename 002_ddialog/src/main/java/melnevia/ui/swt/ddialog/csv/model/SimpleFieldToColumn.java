/*
 * Leaf mapping that copies one cell of a split CSV line into a field. It converts the cell for
 * String, Integer and Boolean fields.
 */
package melnevia.ui.swt.ddialog.csv.model;

import java.lang.reflect.Field;
import java.util.Arrays;

import melnevia.ui.swt.ddialog.api.fields.InputField;

public class SimpleFieldToColumn extends FieldToColumn {

  /**
   * Null until set through the dialog, where the annotation marks it as a required input. The
   * value is 1-based.
   */
  @InputField(name = "csv.mapper.page.columnOrder", required = true)
  private Integer column = null;

  public SimpleFieldToColumn() {
    super(null);
  }

  public SimpleFieldToColumn(Field field) {
    super(field);
  }

  @Override
  public Integer getColumn() {
    return column;
  }

  public void setColumn(Integer column) {
    this.column = column;
  }

  @Override
  public boolean hasChildren() {
    return false;
  }

  @Override
  public void parse(Object obj, String[] columns) {
    // A null or non-positive column leaves the field untouched, and so does a column beyond the
    // line length.
    if (column != null && column > 0) {
      if (column.intValue() > columns.length) {
        System.out.println(
            String.format("The column %d cannot be mapped, since line %s has %d columns", column,
                Arrays.toString(columns), columns.length));
      } else {
        Field field = getField();
        field.setAccessible(true);
        Class<?> type = field.getType();
        // Column 2 reads columns[1]. For the line "x,42" and an Integer field, the field gets 42.
        Object value = columns[column - 1];
        if (type == Integer.class) {
          value = Integer.parseInt(columns[column - 1]);
        } else if (type == Boolean.class) {
          value = Boolean.parseBoolean(columns[column - 1]);
        } else if (type != String.class) {
          // Primitive fields such as int, and number types such as Long or Double, are printed and
          // left unchanged.
          System.out.println("Unsupported type " + type);
          return;
        }
        try {
          // Reflection failures are rethrown unchecked, which stops the whole line's parse.
          field.set(obj, value);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    }
  }

}
