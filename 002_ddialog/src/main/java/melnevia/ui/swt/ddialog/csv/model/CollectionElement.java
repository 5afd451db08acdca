/*
 * Element slot of a collection mapping that adds its own parsed value to the collection.
 */
package melnevia.ui.swt.ddialog.csv.model;

import java.util.Collection;

public interface CollectionElement extends IFieldToColumn {

  Class<?> getType();

  void parse(Collection<Object> collection, String[] columns);

}
