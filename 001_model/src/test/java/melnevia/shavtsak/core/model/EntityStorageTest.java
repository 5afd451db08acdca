/*
 * Tests EntityStorage end to end in a fresh temporary folder: entities are stored and saved to
 * numbered files, then read back through a second instance that loads the latest version, so every
 * assertion sees only what was written. The nested entity classes cover many field kinds, subclass
 * and interface indexing, and a field converted by an EntityMapper. Other tests step through saved
 * versions, check how many files are kept, delete entities after a load, and check the constructor
 * arguments that are refused. One test switches the static useDeflate flag and puts it back in a
 * finally block, because the flag is shared by every test.
 */
package melnevia.shavtsak.core.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EntityStorageTest {

    /**
     * Empty marker interface; the test expects entities to be listed under it too, although it is
     * not an Entity type.
     */
    public interface Named {
    }

    /**
     * One field per kind of value whose round trip is checked, plus a list of children and a
     * parent link for shared and cyclic references.
     */
    public static class Node extends Entity implements Named {
        String name;
        Integer size;
        int count;
        Boolean flag;
        boolean on;
        Character letter;
        char mark;
        File file;
        Class<?> type;
        Field reflected;
        Charset charset;
        Properties properties;
        Date date;
        Calendar calendar;
        String[] tags;
        int[] numbers;
        Set<String> set;
        List<String> list;
        ArrayList<String> arrayList;
        Long big;
        double[] ratios;
        float part;
        Short small;
        Byte tiny;
        LinkedList<Node> children;
        Node parent;
        @StorageIgnore
        String ignored;
    }

    /**
     * A subclass with no fields of its own, used to check listing under a superclass and that
     * finding by example keeps to the exact class.
     */
    public static class Special extends Node {
    }

    public static class Other extends Entity {
        String text;
    }

    public static class LocaleEntity extends Entity {
        String tag;
    }

    /**
     * Stores a Locale as a LocaleEntity holding its language tag and rebuilds it with
     * Locale.forLanguageTag, so CANADA_FRENCH round-trips through "fr-CA".
     */
    public static class LocaleMapper implements EntityMapper<Locale, LocaleEntity> {
        @Override
        public Locale fromEntity(LocaleEntity entity) {
            return Locale.forLanguageTag(entity.tag);
        }

        @Override
        public LocaleEntity toEntity(Locale object) {
            LocaleEntity entity = new LocaleEntity();
            entity.tag = object.toLanguageTag();
            return entity;
        }

        @Override
        public Class<?> getEntityClass() {
            return LocaleEntity.class;
        }
    }

    public static class WithLocale extends Entity {
        /**
         * The test expects this field to be written as a separate LocaleEntity, which
         * getAllEntities can then list on its own.
         */
        @Mapper(LocaleMapper.class)
        Locale locale;
    }

    /**
     * Each test gets a new empty folder, so version files always start again at data-1.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private EntityStorage storage() throws Exception {
        // The test assertions show files named "data-" followed by the version number inside the
        // folder.
        return new EntityStorage(folder.getRoot().getPath(), "data");
    }

    /** A new storage on the folder with its latest version loaded. */
    private EntityStorage reloaded() throws Exception {
        // A separate instance holds none of the objects stored by the first, so its results come
        // only from what was saved.
        EntityStorage storage = storage();
        storage.loadLatestVersion();
        return storage;
    }

    private static Node node(String name) {
        Node node = new Node();
        node.name = name;
        return node;
    }

    private static List<String> names(List<? extends Node> nodes) {
        // Sorting the names makes the assertions independent of the order in which the storage
        // returns entities.
        return nodes.stream().map(n -> n.name).sorted().collect(Collectors.toList());
    }

    @Test
    public void everyFieldKindIsStoredAndReadBackWithSharedAndCyclicReferences() throws Exception {
        Node root = node("root");
        root.size = 7;
        root.count = 3;
        root.flag = Boolean.TRUE;
        root.on = true;
        root.letter = 'x';
        // A tab checks that a non-printing char value survives storage.
        root.mark = '\t';
        root.file = new File("a/b.txt");
        root.type = Node.class;
        root.reflected = Node.class.getDeclaredField("name");
        root.charset = StandardCharsets.ISO_8859_1;
        root.properties = new Properties();
        root.properties.setProperty("key", "value");
        root.date = new Date(1000);
        root.calendar = new GregorianCalendar();
        root.calendar.setTimeInMillis(2000);
        root.tags = new String[] {"t1", "t2"};
        root.numbers = new int[] {4, 5};
        root.set = new HashSet<>(Arrays.asList("s1", "s2"));
        root.list = Arrays.asList("l1", "l2");
        root.arrayList = new ArrayList<>(root.list);
        // 1L << 40 is 1099511627776, beyond the int range, so the value must come back as a full
        // Long.
        root.big = 1L << 40;
        root.ratios = new double[] {0.5, -2};
        root.part = 1.25f;
        // 300 does not fit in a byte, and -7 on the next line is negative, so neither Short nor
        // Byte may be narrowed or lose its sign.
        root.small = 300;
        root.tiny = -7;
        root.ignored = "not kept";
        Node child = node("child");
        child.parent = root;
        // The same child appears twice, and it points back to root, which gives both a shared
        // reference and a cycle.
        root.children = new LinkedList<>(Arrays.asList(child, child));
        EntityStorage storage = storage();
        storage.storeEntity(root);
        storage.save();

        Node read = reloaded().getEntityById(root.getId());
        assertEquals("root", read.name);
        assertEquals(Integer.valueOf(7), read.size);
        assertEquals(3, read.count);
        assertEquals(Boolean.TRUE, read.flag);
        assertTrue(read.on);
        assertEquals(Character.valueOf('x'), read.letter);
        assertEquals('\t', read.mark);
        assertEquals(new File("a/b.txt"), read.file);
        assertEquals(Node.class, read.type);
        assertEquals(root.reflected, read.reflected);
        assertEquals(StandardCharsets.ISO_8859_1, read.charset);
        assertEquals(root.properties, read.properties);
        assertEquals(new Date(1000), read.date);
        assertEquals(2000, read.calendar.getTimeInMillis());
        assertArrayEquals(new String[] {"t1", "t2"}, read.tags);
        assertArrayEquals(new int[] {4, 5}, read.numbers);
        assertEquals(root.set, read.set);
        assertEquals(root.list, read.list);
        assertEquals(root.list, read.arrayList);
        assertEquals(Long.valueOf(1L << 40), read.big);
        assertArrayEquals(new double[] {0.5, -2}, read.ratios, 0);
        assertEquals(1.25f, read.part, 0);
        assertEquals(Short.valueOf((short) 300), read.small);
        assertEquals(Byte.valueOf((byte) -7), read.tiny);
        assertNull(read.ignored);
        assertEquals(2, read.children.size());
        // Both list slots must hold one object, not two equal copies, and that child's parent must
        // be the very root that was read.
        assertSame(read.children.get(0), read.children.get(1));
        assertSame(read, read.children.get(0).parent);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Test
    public void idsAreIndexedUnderSuperclassesAndInterfacesAndFoundByExample() throws Exception {
        EntityStorage storage = storage();
        Node plain = node("plain");
        Special special = new Special();
        special.name = "special";
        Node other = node("other");
        storage.storeEntities(Arrays.asList(plain, special, other));
        storage.save();
        storage = reloaded();

        // Special is listed under Node, but only Special is listed under Special.
        assertEquals(Arrays.asList("other", "plain", "special"), names(storage.getAllEntities(Node.class)));
        assertEquals(Arrays.asList("special"), names(storage.getAllEntities(Special.class)));
        // The raw cast lets an interface that is not an Entity type be passed; all three stored
        // nodes implement Named.
        assertEquals(3, storage.getAllEntities((Class) Named.class).size());

        Node example = node("other");
        assertEquals(Arrays.asList("other"), names(new LinkedList<>(storage.getByExample(example))));
        // An example with no fields set matches both plain Nodes but not the Special, so matching
        // keeps to the example's own class.
        assertEquals(Arrays.asList("other", "plain"), names(new LinkedList<>(storage.getByExample(new Node()))));
    }

    @Test
    public void aMapperFieldIsStoredAsItsEntityAndReadBack() throws Exception {
        WithLocale withLocale = new WithLocale();
        withLocale.locale = Locale.CANADA_FRENCH;
        EntityStorage storage = storage();
        storage.storeEntity(withLocale);
        storage.save();

        storage = reloaded();
        // The Locale is rebuilt by LocaleMapper from the stored entity; the next line shows that
        // the entity itself holds the tag "fr-CA".
        assertEquals(Locale.CANADA_FRENCH, storage.<WithLocale>getEntityById(withLocale.getId()).locale);
        assertEquals("fr-CA", storage.getAllEntities(LocaleEntity.class).get(0).tag);
    }

    @Test
    public void versionsAreSavedToNumberedFilesAndSteppedThrough() throws Exception {
        EntityStorage storage = storage();
        storage.storeEntity(node("first"));
        storage.save();
        storage.storeEntity(node("second"));
        storage.save();
        // Two saves give two files: data-1 with "first", and data-2 with "first" and "second".
        assertTrue(new File(folder.getRoot(), "data-1").isFile());
        assertTrue(new File(folder.getRoot(), "data-2").isFile());

        storage = reloaded();
        assertEquals(Arrays.asList("first", "second"), names(storage.getAllEntities(Node.class)));
        assertFalse(storage.isRedoExists());
        assertTrue(storage.isPreviousExists());
        // Stepping back from version 2 to 1 leaves nothing earlier, but version 2 can now be
        // redone.
        storage.loadPreviousVersion();
        assertEquals(Arrays.asList("first"), names(storage.getAllEntities(Node.class)));
        assertFalse(storage.isPreviousExists());
        assertTrue(storage.isRedoExists());
        storage.loadRedoVersion();
        assertEquals(Arrays.asList("first", "second"), names(storage.getAllEntities(Node.class)));

        // Saving while version 1 is loaded is expected to drop the redo version and write to
        // data-2 again instead of creating data-3, so only "first" and "third" remain.
        storage.loadPreviousVersion();
        storage.storeEntity(node("third"));
        storage.save();
        assertFalse(storage.isRedoExists());
        assertFalse(new File(folder.getRoot(), "data-3").exists());
        assertEquals(Arrays.asList("first", "third"), names(reloaded().getAllEntities(Node.class)));
    }

    @Test
    public void aSaveAfterASteppingBackKeepsTheClassesOfTheLoadedVersion() throws Exception {
        EntityStorage storage = storage();
        storage.storeEntity(node("node"));
        storage.save();
        Other dropped = new Other();
        dropped.text = "dropped";
        storage.storeEntity(dropped);
        storage.save();

        // Version 1 held no Other, so after this step back the saved result must not bring back
        // the "dropped" entity from version 2.
        storage.loadPreviousVersion();
        Other kept = new Other();
        kept.text = "kept";
        storage.storeEntity(kept);
        storage.save();

        List<Other> others = reloaded().getAllEntities(Other.class);
        assertEquals(1, others.size());
        assertEquals("kept", others.get(0).text);
    }

    @Test
    public void withoutDeflateTheFileIsPlainProperties() throws Exception {
        // The flag is static and shared by all tests; the finally block below turns deflate back
        // on whatever the outcome.
        EntityStorage.useDeflate = false;
        try {
            EntityStorage storage = storage();
            storage.storeEntity(node("plain"));
            storage.save();
            String text = new String(Files.readAllBytes(new File(folder.getRoot(), "data-1").toPath()),
                    StandardCharsets.ISO_8859_1);
            // Read as ISO-8859-1 text, the undeflated file must contain this key=value line as
            // plain text.
            assertTrue(text.contains("lastUid=102"));
            assertEquals(Arrays.asList("plain"), names(reloaded().getAllEntities(Node.class)));
        } finally {
            EntityStorage.useDeflate = true;
        }
    }

    @Test
    public void atMostThirtyFilesAreKeptAndOtherNamesAreLeftAlone() throws Exception {
        // This name starts with the storage's prefix but is not "data-" plus a number, and the
        // test expects it to survive pruning.
        File foreign = folder.newFile("data-old-1");
        EntityStorage storage = storage();
        for (int i = 0; i < 32; i++) {
            // Each save writes a new numbered file even with nothing stored, so 32 saves produce
            // data-1 to data-32.
            storage.save();
        }
        // The folder is counted only after another storage has been constructed on it.
        storage();
        // 31 is thirty numbered files plus the foreign one: data-1 and data-2, the oldest, are
        // gone and data-3 to data-32 remain.
        assertEquals(31, folder.getRoot().list().length);
        assertTrue(foreign.exists());
        assertFalse(new File(folder.getRoot(), "data-2").exists());
        assertTrue(new File(folder.getRoot(), "data-3").exists());
    }

    @Test
    public void entitiesAreDeletedRightAfterALoad() throws Exception {
        EntityStorage storage = storage();
        Node a = node("a");
        Node b = node("b");
        Node c = node("c");
        Other other = new Other();
        storage.storeEntities(Arrays.asList(a, b, c, other));
        storage.save();

        storage = reloaded();
        // Deleting by id and by the loaded entity both succeed, while an entity never stored or an
        // unknown id gives false.
        assertTrue(storage.delete(a.getId()));
        assertEquals(Arrays.asList("b", "c"), names(storage.getAllEntities(Node.class)));
        assertTrue(storage.delete(storage.<Node>getEntityById(b.getId())));
        assertFalse(storage.delete(new Node()));
        assertFalse(storage.delete(999));
        assertEquals(Arrays.asList("c"), names(storage.getAllEntities(Node.class)));

        // The deletions above were never saved, so a new load has all three Nodes again before
        // deleteAll removes only the Other.
        storage = reloaded();
        storage.deleteAll(Other.class);
        assertTrue(storage.getAllEntities(Other.class).isEmpty());
        assertEquals(3, storage.getAllEntities(Node.class).size());
    }

    @Test
    public void aFileOrAnEmptyNameCannotHoldAStorage() throws Exception {
        File file = folder.newFile("plain-file");
        // A path to a plain file, an empty directory path, a blank name and a null directory must
        // each throw EntityStorageCreationException.
        String[][] bad = {{file.getPath(), "data"}, {"", "data"}, {folder.getRoot().getPath(), " "},
            {null, "data"}};
        for (String[] args : bad) {
            try {
                new EntityStorage(args[0], args[1]);
                fail("No exception for " + Arrays.toString(args));
            } catch (EntityStorageCreationException e) {
                // expected
            }
        }
    }
}
