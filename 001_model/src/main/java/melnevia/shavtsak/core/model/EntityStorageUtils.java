/*
 * Converts single field values to and from the string pairs EntityStorage keeps, working on that
 * storage's own Properties object. storeField dispatches on a value's runtime class and writes one
 * key, or, for arrays, collections and Properties, a count under the key plus numbered sub-keys;
 * referenced entities are written through innerStoreEntity and recorded by id. retrieveFieldValue
 * dispatches on the field's declared type instead, and any type it does not recognise is read as
 * an entity id through innerGetEntityById.
 */
package melnevia.shavtsak.core.model;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Set;

class EntityStorageUtils {

    /**
     * Sub-key formats for Properties entries: entry i of field 'x' goes to 'x.i.key' and
     * 'x.i.value'.
     */
    private static final String PROPERTIES_VALUE = "%s.%d.value";
    private static final String PROPERTIES_KEY = "%s.%d.key";

    private final Properties properties;
    private final EntityStorage entityStorage;

    public EntityStorageUtils(Properties properties,
            EntityStorage entityStorage) {
        this.properties = properties;
        this.entityStorage = entityStorage;
    }

    /**
     * A null writes nothing, so a null element at index i leaves 'name.i' absent, and it reads
     * back as null.
     */
    void storeField(String name, Object obj, Set<Entity> storedEntities)
            throws Exception {
        if (obj == null) {
            return;
        }
        // Dispatch is on the runtime class, so a field declared as Object or as an interface is
        // stored by what it actually holds.
        Class<?> type = obj.getClass();
        if (type == String.class) {
            this.properties.setProperty(name, (String) obj);
        } else if (type == Class.class) {
            Class<?> cls = (Class<?>) obj;
            this.properties.setProperty(name, cls.getName());
        } else if (type == Field.class) {
            Field field = (Field) obj;
            // Stored as 'name@declaringClass', which retrieveFieldValue splits on '@'.
            this.properties.setProperty(name, field.getName() + "@"
                    + field.getDeclaringClass().getName());
        } else if (Charset.class.isAssignableFrom(type)) {
            Charset charset = (Charset) obj;
            // Read back with Charset.forName.
            this.properties.setProperty(name, charset.displayName());
        } else if (type == Properties.class) {
            Properties props = (Properties) obj;
            // The count goes under the key itself after the entries, whose order follows
            // stringPropertyNames; e.g. two entries give 'x.0.key', 'x.0.value', 'x.1.key',
            // 'x.1.value' and 'x' = 2.
            int i = 0;
            for (String key : props.stringPropertyNames()) {
                this.properties.setProperty(
                        String.format(PROPERTIES_KEY, name, i), key);
                this.properties.setProperty(
                        String.format(PROPERTIES_VALUE, name, i), props
                                .getProperty(key));
                ++i;
            }
            this.properties.setProperty(name, String.valueOf(i));
        } else if (type == File.class) {
            File file = (File) obj;
            this.properties.setProperty(name, file.getPath());
        } else if (type == Integer.class || type == int.class
                || type == Boolean.class || type == Character.class
                || type == char.class || type == boolean.class
                || type == Long.class || type == Double.class || type == Float.class
                || type == Short.class || type == Byte.class) {
            this.properties.setProperty(name, String.valueOf(obj));
        } else if (type.isArray()) {
            // Elements go under 'name.0' through 'name.(size-1)' by recursion, so nested arrays
            // and entity elements follow the same rules.
            int size = Array.getLength(obj);
            this.properties.setProperty(name, String.valueOf(size));
            for (int i = 0; i < size; i++) {
                Object element = Array.get(obj, i);
                storeField(name + "." + String.valueOf(i), element, storedEntities);
            }
        } else if (Collection.class.isAssignableFrom(type)) {
            @SuppressWarnings("unchecked")
            Collection<Object> collection = (Collection<Object>) obj;
            // Indices follow the collection's iteration order.
            int size = collection.size();
            this.properties.setProperty(name, String.valueOf(size));
            int i = 0;
            for (Object element : collection) {
                storeField(name + "." + String.valueOf(i), element, storedEntities);
                i++;
            }
        } else if (obj instanceof Entity) {
            Entity entity = (Entity) obj;
            // Stored, or skipped if already visited, before its id is read, so a new entity has an
            // id by the time the reference is written.
            this.entityStorage.innerStoreEntity(entity, storedEntities);
            int entityId = entity.getId();
            this.properties.setProperty(name, String.valueOf(entityId));
        } else {
            // A Calendar becomes its Date, so both are stored as epoch milliseconds; a value
            // matching none of the types above writes no key.
            if (Calendar.class.isAssignableFrom(type)) {
                Calendar calendar = (Calendar) obj;
                obj = calendar.getTime();
            }
            if(obj instanceof Date) {
                Date date = (Date) obj;
                this.properties.setProperty(name, String.valueOf(date.getTime()));
            }
        }
    }

    /**
     * A null stringValue, left by a null array or collection element, gives null.
     */
    Object retrieveFieldValue(String propertyName, Class<?> type,
            Type genericType, String stringValue) throws Exception {
        if (stringValue == null) {
            return null;
        } else if (type == String.class) {
            return stringValue;
        } else if (type == Integer.class) {
            return Integer.valueOf(stringValue);
        } else if (type == int.class) {
            return Integer.parseInt(stringValue);
        } else if (type == Long.class || type == long.class) {
            return Long.parseLong(stringValue);
        } else if (type == Double.class || type == double.class) {
            return Double.parseDouble(stringValue);
        } else if (type == Float.class || type == float.class) {
            return Float.parseFloat(stringValue);
        } else if (type == Short.class || type == short.class) {
            return Short.parseShort(stringValue);
        } else if (type == Byte.class || type == byte.class) {
            return Byte.parseByte(stringValue);
        } else if (type == Character.class || type == char.class) {
            // Only the first character is used; an empty string gives null.
            return stringValue.length() > 0 ? Character.valueOf(stringValue
                    .charAt(0)) : null;
        } else if (type == File.class) {
            return new File(stringValue);
        } else if (type == boolean.class) {
            return Boolean.parseBoolean(stringValue);
        } else if (type == Boolean.class) {
            return Boolean.valueOf(stringValue);
        } else if (type == Field.class) {
            String[] split = stringValue.split("@");
            // A value without exactly one '@' is reported on standard output and yields null.
            if (split.length != 2) {
                System.out.println("Field format error!");
                return null;
            }
            Class<?> cls = Class.forName(split[1]);
            return cls.getDeclaredField(split[0]);
        } else if (type == Class.class) {
            return Class.forName(stringValue);
        } else if (type == Properties.class) {
            Properties props = new Properties();
            // Here stringValue is the entry count written by storeField.
            int size = Integer.parseInt(stringValue);
            for (int i = 0; i < size; i++) {
                String key = this.properties.getProperty(String.format(
                        PROPERTIES_KEY, propertyName, i));
                String val = this.properties.getProperty(String.format(
                        PROPERTIES_VALUE, propertyName, i));
                props.setProperty(key, val);
            }
            return props;
        } else if (Collection.class.isAssignableFrom(type)) {
            int size = Integer.parseInt(stringValue);

            // A Set or List interface gets a HashSet or LinkedList; a concrete type is created as
            // declared.
            Collection<Object> collection;
            // e.g. a field declared Collection or Queue gets a LinkedList, and one declared Set
            // gets a HashSet.
            if (type.isAssignableFrom(LinkedList.class)) {
                collection = new LinkedList<Object>();
            } else if (type.isAssignableFrom(HashSet.class)) {
                collection = new HashSet<Object>(size);
            } else {
                collection = (Collection<Object>) type.getDeclaredConstructor().newInstance();
            }
            for (int i = 0; i < size; i++) {
                String subName = propertyName + "." + String.valueOf(i);
                String property = this.properties.getProperty(subName);
                // The element type is the field's first type argument, cast to Class, so it must
                // be a plain class; the elements themselves are read with no generic type.
                ParameterizedType parameterizedType = (ParameterizedType) genericType;
                Object element = retrieveFieldValue(subName,
                        (Class<?>) parameterizedType.getActualTypeArguments()[0],
                        null, property);
                collection.add(element);
            }
            return collection;
        } else if (type.isArray()) {
            int size = Integer.parseInt(stringValue);

            // Arrays need no generic type: the component type comes from the class itself, which
            // lets nested arrays recurse.
            Object array = Array.newInstance(type.getComponentType(), size);

            for (int i = 0; i < size; i++) {
                String subName = propertyName + "." + String.valueOf(i);
                String property = this.properties.getProperty(subName);
                Object element = retrieveFieldValue(subName, type
                        .getComponentType(), null, property);
                Array.set(array, i, element);
            }

            return array;
        } else if (type == Charset.class) {
            return Charset.forName(stringValue);
        } else if (Calendar.class.isAssignableFrom(type)) {
            long time = Long.parseLong(stringValue);
            // Any Calendar subtype comes back as a GregorianCalendar in the default time zone.
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(time);
            return calendar;
        } else if (type == Date.class) {
            long time = Long.parseLong(stringValue);
            return new Date(time);
        } else {
            // Anything else is taken as an entity id; innerGetEntityById reads the thread-local
            // map that only getEntityById sets, so this path works only inside such a call.
            return this.entityStorage.innerGetEntityById(Integer
                    .parseInt(stringValue));
        }
    }

}
