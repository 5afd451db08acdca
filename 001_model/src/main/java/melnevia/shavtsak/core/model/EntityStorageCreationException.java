/*
 * Checked exception thrown by EntityStorage's public constructor when the base folder or file name
 * is null or blank, or the folder path is not a directory.
 */
package melnevia.shavtsak.core.model;

public class EntityStorageCreationException extends Exception {

    private static final long serialVersionUID = 7409268284294603428L;
    
    public EntityStorageCreationException() {
    }

    public EntityStorageCreationException(String message, Throwable cause) {
        super(message, cause);
    }

    public EntityStorageCreationException(String message) {
        super(message);
    }

    public EntityStorageCreationException(Throwable cause) {
        super(cause);
    }

}
