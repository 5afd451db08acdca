package melnevia.ui.swt.ddialog.csv.model;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

/**
 * Base for nodes that map a field to a list of child nodes, one per mappable field of its type.
 */
public abstract class ArrayFieldToColumn extends FieldToColumn {

  private static final FieldToColumn[] EMPTY_ARRAY = new FieldToColumn[0];

  private FieldToColumn[] fieldToColumns;

  public ArrayFieldToColumn(Field field, FieldToColumn[] fieldToColumns) {
    super(field);
    this.fieldToColumns = fieldToColumns;
  }

  @Override
  public void parse(Object obj, String[] columns) {
    // Children run in declared-field order, subclass fields before superclass fields, each writing
    // into the same obj.
    for (FieldToColumn fieldToColumn : fieldToColumns) {
      fieldToColumn.parse(obj, columns);
    }
  }

  public FieldToColumn[] getFieldToColumns() {
    return fieldToColumns;
  }

  /**
   * Walks cls and its superclasses up to Object, skipping static fields and fields equal to one in
   * ignore. Date, Calendar, enum and non-collection interface fields yield no node.
   */
  public static FieldToColumn[] createFieldToColumn(Class<?> cls, Field... ignore) {
    ArrayList<FieldToColumn> list = new ArrayList<>();
    // An interface or primitive class has a null superclass, so this loop would throw for those.
    while (cls != Object.class) {
      Field[] declaredFields = cls.getDeclaredFields();
      fields: for (Field field : declaredFields) {
        if (Modifier.isStatic(field.getModifiers())) {
          continue;
        }
        if (ignore != null && ignore.length > 0) {
          for (Field ign : ignore) {
            if (field.equals(ign)) {
              continue fields;
            }
          }
        }
        // Recursion has no depth guard; a type with an instance field of its own type recurses
        // until the stack overflows unless that field is in ignore.
        FieldToColumn created = createFieldToColumn(field, ignore);
        if (created != null) {
          list.add(created);
        }
      }
      cls = cls.getSuperclass();
    }
    return list.toArray(EMPTY_ARRAY);
  }

  private static FieldToColumn createFieldToColumn(Field field, Field... ignore) {
    Class<?> type = field.getType();
    // Date and Calendar are dropped before the generic class branch, which would otherwise treat
    // them as nested beans.
    if (type == Date.class || type == Calendar.class) {
      return null;
    }
    // Any primitive lands here, but SimpleFieldToColumn.parse only converts Integer, Boolean and
    // String.
    if (type == String.class || type == Boolean.class || type.isPrimitive()
        || Number.class.isAssignableFrom(type)) {
      return new SimpleFieldToColumn(field);
    }
    if (Collection.class.isAssignableFrom(type)) {
      return new CollectionFieldToColumn(field, ignore);
    }
    // An enum or an interface such as Map cannot be created as a nested bean.
    if (type.isEnum() || type.isInterface()) {
      return null;
    }
    return new ClassFieldToColumn(field, ignore);
  }

  @Override
  public boolean hasChildren() {
    return true;
  }

  @Override
  public String toString() {
    return Arrays.toString(fieldToColumns);
  }

}
