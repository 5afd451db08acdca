package melnevia.shavtsak.core.model;

/**
 * Object representing class in entity model of a {@link Entity}.
 */
public final class ClassEntity<T extends Entity> extends Entity {

    /**
     * Held as the class reference written through the storage; on reload it is rebuilt by the
     * Class branch via Class.forName.
     */
    private Class<T> cls;

    /**
     * Noop constructor to satisfy retrieval mechanism which uses {@link Class#newInstance()}.
     */
    public ClassEntity() {
    }

    public ClassEntity(Class<T> cls) {
        this.cls = cls;
    }

    public void setCls(Class<T> cls) {
        this.cls = cls;
    }

    public Class<T> getCls() {
        return this.cls;
    }

}
