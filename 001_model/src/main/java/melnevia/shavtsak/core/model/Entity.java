package melnevia.shavtsak.core.model;

/**
 * Should be implemented by all classes which should be stored in entity storage.
 * Acts like a marker interface.
 */
public abstract class Entity {

    /**
     * Excluded from field storage because the id is the key prefix itself; -1 marks an entity
     * never stored.
     */
    @StorageIgnore
    private int id = -1;

    final void setId(int id) {
        this.id = id;
    }

    final int getId() {
        return id;
    }

}
