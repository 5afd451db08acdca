/*
 * Node contract of the CSV mapping tree: naming, column, children and parsing a split line.
 */
package melnevia.ui.swt.ddialog.csv.model;

import java.lang.reflect.Field;

public interface IFieldToColumn {

  void parse(Object obj, String[] columns);

  String getName();

  Field getField();

  Integer getColumn();

  boolean hasChildren();

}
