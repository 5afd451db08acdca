/*
 * Keeps Entity objects as flat string pairs in one Properties map and writes that map,
 * deflate-compressed when useDeflate is set, to files chosen by FileNamesManager. Storing walks an
 * entity's instance fields by reflection and hands each value to EntityStorageUtils, which calls
 * back into innerStoreEntity for referenced entities. Reading goes the other way through
 * innerGetEntityById and createEntity. Each stored class is itself recorded as a ClassEntity whose
 * id serves as the class id, and a per-class index lists the ids of its instances. An id cache and
 * two class-id maps sit beside the properties and are reset whenever a version is loaded.
 */
package melnevia.shavtsak.core.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Keys used: 'id.class' holds the class id, 'id.field' holds a field value, and a fully qualified
 * class name holds its ';'-joined instance ids. Entity keys start with a digit and Java names
 * can't, so the two kinds never collide.
 */
public class EntityStorage {
    
    /**
     * Property key under which save records the id counter, so a reload continues numbering after
     * the last issued id.
     */
    private static final String LAST_UID = "lastUid";
    private final EntityStorageUtils entityStorageUtils;
    
    /**
     * Shared by every instance and read on each load and save, so a file only reads back correctly
     * under the same setting it was written with.
     */
    public static boolean useDeflate = true;

    private final Properties properties;

    /**
     * Last id handed out by ensureId; with no stored counter the first new entity gets 101.
     */
    private int lastUid = 100;

    /** Key - class, value - id of the class instance */
    private Map<Class<? extends Entity>, Integer> cls2id = new HashMap<Class<? extends Entity>, Integer>();
    /** Key - id of the class instance, value - class */
    private Map<Integer, Class<? extends Entity>> id2cls = new HashMap<Integer, Class<? extends Entity>>();

    /**
     * Set only by the public constructor; supplies the target file for save and for each load
     * variant.
     */
    private FileNamesManager fileNamesManager;
    
    /**
     * Maps an id to its instance and is filled on store and on read, so repeated lookups return
     * the same object; delete overwrites an entry with null.
     */
    private Map<Integer, Entity> cache = new HashMap<Integer, Entity>();

    /**
     * Validation follows the delegation because this(...) must come first; a missing folder is
     * created and an existing non-directory is rejected.
     */
    public EntityStorage(String baseFolder, String baseFileName) throws EntityStorageCreationException {
        this(new Properties());
        
        if(baseFolder == null || baseFileName == null || baseFolder.trim().isEmpty() || baseFileName.trim().isEmpty()) {
            throw new EntityStorageCreationException("Neither baseFolder nor baseFileName cannot be null or empty");
        }
        File baseFolderFile = new File(baseFolder);
        if(baseFolderFile.exists()) {
            if(!baseFolderFile.isDirectory()) {
                throw new EntityStorageCreationException(baseFolder + " is not a directory.");
            }
        } else {
            baseFolderFile.mkdirs();
        }
        fileNamesManager = new FileNamesManager(baseFolderFile, baseFileName);
    }

    /**
     * Seeds class id 0 for ClassEntity, builds the helper over this same Properties object, and
     * picks up a stored counter if one is present.
     */
    private EntityStorage(Properties properties) {
        this.properties = properties;

        // Binding ClassEntity to id 0 up front ends the recursion in getClassId: storing a
        // ClassEntity asks for its own class id and finds 0 instead of creating yet another
        // ClassEntity.
        this.cls2id.put(ClassEntity.class, 0);
        this.id2cls.put(0, ClassEntity.class);
        
        this.entityStorageUtils = new EntityStorageUtils(properties, this);

        String lastUidProperty = properties.getProperty(LAST_UID);
        if (lastUidProperty != null) {
            this.lastUid = Integer.parseInt(lastUidProperty);
        }
    }

    /**
     * Clearing the cache and the class ids is required, otherwise objects and classes from the
     * previously loaded version would shadow the new properties.
     */
    private void load(InputStream inputStream) throws IOException {
        // Must wrap before reading, to match the DeflaterOutputStream used by save.
        if(useDeflate) {
            inputStream = new InflaterInputStream(inputStream);
        }
        // Cleared in place rather than replaced, because EntityStorageUtils holds a reference to
        // this same Properties object.
        this.properties.clear();
        this.cache.clear();
        // Only the built-in ClassEntity and 0 pair survives; other class ids are resolved again on
        // demand by getClassById from the newly loaded ClassEntity records.
        this.cls2id.keySet().retainAll(Collections.singleton(ClassEntity.class));
        this.id2cls.keySet().retainAll(Collections.singleton(0));
        this.properties.load(inputStream);
        String lastUidProperty = this.properties.getProperty(LAST_UID);
        // Without the key the counter keeps its current value, so new ids continue from whatever
        // was issued before.
        if (lastUidProperty != null) {
            this.lastUid = Integer.parseInt(lastUidProperty);
        }
    }
    
    private void load(File file) throws IOException {
        // A missing path or a directory returns before anything is cleared, leaving the current
        // state untouched.
        if(!file.exists() || !file.isFile()) {
            return;
        }
        InputStream inStream = null;
        try {
            inStream = new FileInputStream(file);
            this.load(inStream);
        } finally {
            if(inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Does nothing when FileNamesManager returns no file, so a fresh storage starts empty.
     */
    public void loadLatestVersion() throws IOException {
        File latestFile = this.fileNamesManager.getLatestFile();
        if(latestFile == null) {
            return;
        }
        load(latestFile);
    }
    
    public boolean isPreviousExists() {
        return this.fileNamesManager.isPreviousExists();
    }
    
    public boolean isRedoExists() {
        return this.fileNamesManager.isRedoExists();
    }
    
    /**
     * Same null handling as loadLatestVersion; FileNamesManager decides which file counts as redo.
     */
    public void loadRedoVersion() throws IOException {
        File redoFile = this.fileNamesManager.getRedoFile();
        if(redoFile == null) {
            return;
        }
        this.load(redoFile);
    }
    
    public void cleanRedo() {
        this.fileNamesManager.cleanRedo();
    }
    
    /**
     * Same null handling as loadLatestVersion; FileNamesManager decides which file counts as
     * previous.
     */
    public void loadPreviousVersion() throws IOException {
        File previousFile = this.fileNamesManager.getPreviousFile();
        if(previousFile == null) {
            return;
        }
        this.load(previousFile);
    }
    
    /**
     * Writes to the file FileNamesManager returns as the next save name.
     */
    public void save() throws IOException {
        save(this.fileNamesManager.getNextSaveName());
    }

    private void save(OutputStream outputStream) throws IOException {
        // The counter is put into the properties before writing, so the file carries it for load.
        this.properties.setProperty(LAST_UID, String.valueOf(this.lastUid));
        if(useDeflate) {
            DeflaterOutputStream os = new DeflaterOutputStream(outputStream);
            this.properties.store(os, null);
            // finish writes the remaining compressed data without closing the caller's stream;
            // save(File) closes it.
            os.finish();
        } else {
            this.properties.store(outputStream, null);
        }
    }
    
    private void save(File file) throws IOException {
        OutputStream outStream = null;
        try {
            if(!file.exists()) {
                file.createNewFile();
            }
            outStream = new FileOutputStream(file);
            save(outStream);
        } finally {
            if(outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Each top-level call starts a fresh visited set, so entities reached through fields are
     * written once per call.
     */
    public void storeEntity(Entity entity) throws Exception {
        innerStoreEntity(entity, new HashSet<Entity>());
    }

    /**
     * Each element gets its own storeEntity call and visited set, so an entity referenced from two
     * elements is written twice.
     */
    public void storeEntities(Collection<? extends Entity> col) throws Exception {
        for (Entity entity : col) {
            storeEntity(entity);
        }
    }

    /**
     * Called by storeEntity and, for entities held in fields, by EntityStorageUtils; the shared
     * visited set stops cycles, e.g. with A.b = B and B.a = A each is written once.
     */
    @SuppressWarnings("unchecked")
    void innerStoreEntity(Entity entity, Set<Entity> stored) throws Exception {
        
        if(!stored.add(entity)) {
            return;
        }
        
        // A new entity (id 0 or below) gets its id before any field is written, so references back
        // to it written during the field loop already carry that id.
        ensureId(entity);
        
        // Cached at once so reads after the store return this exact instance.
        this.cache.put(entity.getId(), entity);

        Class<? extends Entity> cls = entity.getClass();
        int id = entity.getId();
        
        // Only an entity stored before has old keys to clear; the '.class' key is written last
        // below, so a first store skips the removal.
        boolean existingEntity = this.properties.getProperty(String.valueOf(id) + ".class") != null;

        String prefix = String.valueOf(id);
        Collection<Field> fields = getFields(cls);
        for (Field field : fields) {
            String name = field.getName();
            String propertyName = prefix + "." + name;
            if(existingEntity) {
                Class<?> fieldType = field.getType();
                // Array and collection elements live under 'field.i'; removing them by the old
                // count keeps a shorter new value from leaving stale elements, e.g. old size 3 and
                // new size 1 would otherwise keep '.1' and '.2'.
                if(fieldType.isArray() || Collection.class.isAssignableFrom(fieldType)) {
                    String sizeString = this.properties.getProperty(propertyName);
                    if(sizeString != null) {
                        int size = Integer.parseInt(sizeString);
                        for(int i = 0; i < size; i++) {
                            this.properties.remove(propertyName + "." + String.valueOf(i));
                        }
                    }
                }
                // Removed before the new value is read, so a field that is now null ends up with
                // no key and reads back as its constructor default.
                this.properties.remove(propertyName);
            }
            
            field.setAccessible(true);
            Object object = field.get(entity);
            
            if (object == null) {
                continue;
            }
            
            // The mapper is created per field through its no-argument constructor, and the entity
            // it returns is what gets stored.
            Mapper mapperAnnotation = field.getAnnotation(Mapper.class);
            if(mapperAnnotation != null) {
                Class<? extends EntityMapper> value = mapperAnnotation.value();
                EntityMapper mapper = value.newInstance();
                object = mapper.toEntity(object);
            }
            
            // Dispatches on the value's runtime type; referenced entities recurse into
            // innerStoreEntity with the same visited set.
            this.entityStorageUtils.storeField(propertyName, object, stored);
        }

        // The index and '.class' key come after the fields, so existingEntity above stays false
        // until a store has completed.
        addIdToClass(cls, id);
        storeClassName(cls, id);

        // lastUid is stored by the save() method.
    }

    /**
     * The '.class' value is the id of a ClassEntity, not a class name.
     */
    private void storeClassName(Class<? extends Entity> cls, int id) throws Exception {
        int classId = getClassId(cls);
        this.properties.setProperty(String.format("%d.class", id), String.valueOf(classId));
    }

    /**
     * On first use of a class, a ClassEntity holding it is stored as an ordinary entity and its id
     * becomes the class id; e.g. the first new Person gets id 101, its ClassEntity gets 102, and
     * '101.class' is '102'.
     */
    private <T extends Entity> int getClassId(Class<T> cls) throws Exception {
        Integer id = this.cls2id.get(cls);
        if (id == null) {
            ClassEntity<T> example = new ClassEntity<T>(cls);
            storeEntity(example);
            id = example.getId();
            
            this.cls2id.put(cls, id);
            this.id2cls.put(id, cls);
        }
        return id;
    }

    /**
     * Inserts the id into the class's ';'-joined list and repeats for the superclass chain below
     * Entity and for every interface, so getAllEntities on a supertype also finds it.
     */
    private void addIdToClass(Class<?> cls, int iId) {
        String ids = this.properties.getProperty(cls.getName());
        String id = String.valueOf(iId);

        LinkedList<String> split = (ids == null || ids.isEmpty()) ? new LinkedList<String>() : new LinkedList<String>(
                Arrays.asList(ids.split(";")));

        // The list is ordered as strings, not numbers: inserting '1000' into '101' gives
        // '1000;101', since '0' sorts before '1' at the third character.
        int binarySearch = Collections.binarySearch(split, id);

        // When the id is already present, supertypes are left alone because the earlier insert
        // already reached them.
        if (binarySearch < 0) {
            split.add(-binarySearch - 1, id);

            StringBuilder buf = new StringBuilder(split.get(0));
            for (int i = 1; i < split.size(); i++) {
                buf.append(';');
                buf.append(split.get(i));
            }

            this.properties.setProperty(cls.getName(), buf.toString());

            // Entity itself gets no index; an interface has no superclass, so its recursion
            // continues only through the interfaces it extends.
            Class<?> superclass = cls.getSuperclass();
            if (superclass != null && superclass != Entity.class) {
                addIdToClass(cls.getSuperclass(), iId);
            }

            for (Class<?> intr : cls.getInterfaces()) {
                addIdToClass(intr, iId);
            }

        }
    }

    /**
     * Instances come back in the index's string order, each through getEntityById, so cached ones
     * are reused.
     */
    public <T extends Entity> List<T> getAllEntities(Class<T> cls) throws Exception {
        String ids = this.properties.getProperty(cls.getName());
        if (ids == null || ids.isEmpty())
            return Collections.emptyList();

        String[] split = ids.split(";");

        List<T> collection = new ArrayList<T>(split.length);
        for (String id : split) {
            T entity = getEntityById(Integer.parseInt(id));
            collection.add(entity);
        }
        return collection;
    }

    /**
     * Holds, per thread, the instances under construction in the current read, keyed by id.
     */
    private static final ThreadLocal<Map<Integer, Entity>> threadLocal = new ThreadLocal<Map<Integer, Entity>>();
    
    /**
     * The per-call map lets cyclic references resolve to the instance under construction; the map
     * of an enclosing call is put back afterwards.
     */
    public <T extends Entity> T getEntityById(int id) throws Exception {
        Map<Integer, Entity> outer = threadLocal.get();
        threadLocal.set(new HashMap<Integer, Entity>());
        T result = innerGetEntityById(id);
        threadLocal.set(outer);
        return result;
    }
    
    @SuppressWarnings("unchecked")
    <T extends Entity> T innerGetEntityById(int id) throws Exception {
        Entity entity;
        // The cache is checked first; a null left by delete falls through to the properties.
        entity = this.cache.get(id);
        if(entity != null) {
            return (T)entity;
        }
        // Reached from EntityStorageUtils during a getEntityById call, which sets threadLocal.
        entity = threadLocal.get().get(id);
        if(entity != null) {
            return (T)entity;
        }
        
        // Without a '.class' key the id was never stored, and null is returned.
        String classId = this.properties.getProperty(String.valueOf(id) + ".class");
        
        if (classId != null) {
            Class<T> cls = getClassById(classId);
            T newEntity = createEntity(cls, id);
            // Cached only once all fields are filled; during construction the instance is found
            // through the thread-local map instead.
            this.cache.put(id, newEntity);
            return newEntity;
        }
        
        return null;
    }

    @SuppressWarnings("unchecked")
    private <T extends Entity> Class<T> getClassById(String classId)
            throws Exception {
        int id = Integer.parseInt(classId);
        Class<T> cls = (Class<T>) this.id2cls.get(id);

        // Unknown class ids are resolved by loading the stored ClassEntity, also outside a read
        // such as in delete, then both lookup maps are filled.
        if (cls == null) {
            ClassEntity<T> entity = (ClassEntity<T>) getEntityById(id);
            cls = entity.getCls();
            this.id2cls.put(id, cls);
            this.cls2id.put(cls, id);
        }
        return cls;
    }

    /**
     * Keeps instances equal to the example on every field where both sides are non-null; e.g. an
     * example with only name set to 'a' matches each stored instance whose name is 'a' or null.
     */
    public <T extends Entity> Set<T> getByExample(T example) throws Exception {
        @SuppressWarnings("unchecked")
        Class<T> cls = (Class<T>) example.getClass();
        
        Set<T> collection = new HashSet<T>();

        for (T entity : getAllEntities(cls)) {
            if (entitiesEqualIgnoreNulls(example, entity)) {
                collection.add(entity);
            }

        }

        return collection;
    }

    private <T extends Entity> boolean entitiesEqualIgnoreNulls(T e1, T e2)
            throws Exception {

        if (e1 == null || e2 == null ) {
            return false;
        }
        if(e1 == e2) {
            return true;
        }
        
        // Subclass instances listed in the supertype index are rejected here, so only the
        // example's exact class matches.
        if(e1.getClass() != e2.getClass()) {
            return false;
        }

        Collection<Field> fields = getFields(e1.getClass());

        for (Field f : fields) {
            // Skips any field named id; Entity's own id is already left out by getFields.
            if (f.getName().equals("id")) {
                continue;
            }
            f.setAccessible(true);
            Object o1 = f.get(e1);
            Object o2 = f.get(e2);

            if (o1 == null || o2 == null) {
                continue;
            }
            // Uses each value's equals, so arrays compare by reference.
            if (!o1.equals(o2)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Works on the class-name index, so naming a supertype deletes every indexed subclass instance
     * too; the id list is read once, before the loop changes it.
     */
    public void deleteAll(Class<?> cls) throws Exception {
        String ids = this.properties.getProperty(cls.getName());
        if (ids == null || ids.isEmpty())
            return;
        String[] split = ids.split(";");
        for (String id : split) {
            delete(Integer.parseInt(id));
        }
    }

    public boolean delete(Entity entity) throws Exception {
        if (entity.getId() < 0)
            return false;
        return delete(entity.getId());
    }

    /**
     * Drops the cached instance and takes the id out of its class's index and every supertype
     * index; the '.class' and field keys stay in the properties.
     */
    public boolean delete(int id) throws Exception {
        
        this.cache.put(id, null);
        
        String classId = this.properties.getProperty(String.valueOf(id) + ".class");
        // Returns false for ids never stored; the cache entry is set to null even then.
        if (classId == null) {
            return false;
        }
        Class<Entity> cls = getClassById(classId);
        removeIdFromClass(id, cls);

        return true;
    }

    /**
     * Mirror of addIdToClass; when the last id goes, the key stays with an empty value, which
     * getAllEntities and deleteAll treat as no instances.
     */
    private void removeIdFromClass(int iId, Class<?> cls) {
        String ids = this.properties.getProperty(cls.getName());
        String id = String.valueOf(iId);
        if (ids == null) {
            return;
        }

        LinkedList<String> split = new LinkedList<String>(Arrays.asList(ids.split(";")));
        if (split.isEmpty()) {
            return;
        }
        int binarySearch = Collections.binarySearch(split, id);

        // Supertypes are visited only when this class held the id.
        if (binarySearch >= 0) {
            split.remove(binarySearch);

            StringBuilder buf = split.isEmpty() ? new StringBuilder() : new StringBuilder(split.get(0));
            for (int i = 1; i < split.size(); i++) {
                buf.append(';');
                buf.append(split.get(i));
            }

            this.properties.setProperty(cls.getName(), buf.toString());

            Class<?> superclass = cls.getSuperclass();
            if (superclass != null && superclass != Entity.class) {
                removeIdFromClass(iId, cls.getSuperclass());
            }

            for (Class<?> intr : cls.getInterfaces()) {
                removeIdFromClass(iId, intr);
            }

        }
    }

    /**
     * Requires a no-argument constructor; fields with no key keep whatever that constructor set.
     */
    @SuppressWarnings("unchecked")
    private <T extends Entity> T createEntity(Class<T> cls,
            int id) throws Exception {
        
        T newInstance = cls.newInstance();

        // Registered before any field is read, so a field chain leading back to this id resolves
        // to this same object instead of recursing forever.
        threadLocal.get().put(id, newInstance);

        newInstance.setId(id);

        String prefix = String.valueOf(id);
        Collection<Field> fields = getFields(cls);
        for (Field field : fields) {
            String name = field.getName();
            String propertyName = prefix + "." + name;

            String property = this.properties.getProperty(propertyName);
            if (property != null) {
                Class<?> type = field.getType();
                Type genericType = field.getGenericType();
                
                Mapper mapperAnnotation = field.getAnnotation(Mapper.class);
                EntityMapper mapper = null;
                // With a mapper, the stored value is read as the mapper's entity class and turned
                // back into the field's object by fromEntity.
                if(mapperAnnotation != null) {
                    Class<? extends EntityMapper> mapperClass = mapperAnnotation.value();
                    mapper = mapperClass.newInstance();
                    type = mapper.getEntityClass();
                    genericType = mapper.getEntityClass();
                }
                
                Object fieldValue = this.entityStorageUtils.retrieveFieldValue(propertyName, type, genericType, property);
                
                field.setAccessible(true);
                if(mapper == null) {
                    field.set(newInstance, fieldValue);
                } else {
                    field.set(newInstance, mapper.fromEntity((Entity)fieldValue));
                }
                
            }
        }
        
        return newInstance;
    }

    /**
     * Ids of 0 or below count as unassigned; an entity keeps its id across stores, so storing the
     * same object again rewrites its existing keys.
     */
    private void ensureId(Entity entity) {
        if (entity.getId() <= 0) {
            entity.setId(++this.lastUid);
        }
    }

    /**
     * Gathers instance fields from the class up to Object; the result follows HashMap order, not
     * declaration order.
     */
    private Collection<Field> getFields(Class<?> cls) {
        Map<String, Field> map = new HashMap<String, Field>();
        while (cls != Object.class) {
            Field[] declaredFields = cls.getDeclaredFields();
            for (Field field : declaredFields) {
                // Static and @StorageIgnore fields are never stored, which keeps Entity's id out
                // of the properties.
                if (!Modifier.isStatic(field.getModifiers())
                        && field.getAnnotation(StorageIgnore.class) == null) {
                    Field old = map.put(field.getName(), field);
                    // Two fields with one name in the hierarchy would share a single 'id.name'
                    // key, so such a class is rejected.
                    if (old != null) {
                        throw new RuntimeException(
                                String
                                        .format("The field with name %s was already defined by a superclass.",
                                                field.getName()));
                    }
                }
            }
            cls = cls.getSuperclass();
        }
        return map.values();
    }

}
