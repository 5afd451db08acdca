/*
 * Maps a List or Set field whose element slots start empty and are added one by one through add.
 * parse builds a new collection and has each slot, in list order, parse the same CSV line and add
 * its value. The finished collection is then stored in the field. Nothing is written while no slot
 * exists.
 */
package melnevia.ui.swt.ddialog.csv.model;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public final class CollectionFieldToColumn extends FieldToColumn {

  /**
   * Slot order here is the order values are added, and each slot's displayed name is its index in
   * this list.
   */
  private final LinkedList<CollectionElement> fieldToColumns = new LinkedList<>();

  private Field[] ignore;

  public CollectionFieldToColumn() {
    super(null);
  }

  public CollectionFieldToColumn(Field field, Field... ignore) {
    super(field);
    this.ignore = ignore;
  }

  public LinkedList<CollectionElement> getFieldToColumns() {
    return fieldToColumns;
  }

  /**
   * A slot is added only when the field's generic type has exactly one type argument that is a
   * plain Class, as in List<String>. A raw List, a wildcard, a type variable or a nested generic
   * like List<List<String>> leaves the list unchanged without any error.
   */
  public void add() {
    Field field = getField();
    Type genericType = field.getGenericType();
    if (genericType instanceof ParameterizedType) {
      ParameterizedType ptype = (ParameterizedType) genericType;
      Type[] actualTypeArguments = ptype.getActualTypeArguments();
      if (actualTypeArguments.length == 1) {
        if (Class.class == actualTypeArguments[0].getClass()) {
          fieldToColumns.add(createCollectionElement((Class) actualTypeArguments[0]));
        }
      }
    }
  }

  /**
   * Scalar element types get a leaf slot. Every other type gets a bean slot that reflects over
   * cls, passing on the same ignore fields.
   */
  private CollectionElement createCollectionElement(Class<?> cls) {
    if (cls == String.class || cls == Boolean.class || cls.isPrimitive()
        || Number.class.isAssignableFrom(cls)) {
      return new SimpleCollectionElement(cls, this);
    }
    return new ComplexCollectionElement(cls, this, ignore);
  }

  public void remove(CollectionElement collectionElement) {
    fieldToColumns.remove(collectionElement);
  }

  @Override
  public boolean hasChildren() {
    return fieldToColumns.size() > 0;
  }

  @Override
  public String getName() {
    return super.getName() + " []";
  }

  @Override
  public void parse(Object obj, String[] columns) {
    try {
      if (hasChildren()) {
        Field field = getField();
        field.setAccessible(true);
        Class<?> type = field.getType();
        Collection<Object> collection = null;
        // Only a field declared exactly as List or Set matches. A field declared as ArrayList or
        // Collection matches neither and ends in the exception below.
        if (List.class == type) {
          collection = new ArrayList<>(fieldToColumns.size());
        } else if (Set.class == type) {
          collection = new HashSet<>(fieldToColumns.size());
        }
        if (collection == null) {
          throw new RuntimeException("Could not find suitable collection for type " + type);
        }
        for (CollectionElement collectionElement : fieldToColumns) {
          collectionElement.parse(collection, columns);
        }
        // In a Set, slots that yield equal values collapse, so two slots both reading "a" store
        // one entry.
        field.set(obj, collection);
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public String toString() {
    return fieldToColumns.toString();
  }
}
