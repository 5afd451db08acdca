package melnevia.shavtsak.core.model;

/**
 * Interface for mapping external objects to internal entities.
 * <b/>
 * Note: CAN'T BE ANONYMOUS CLASS!
 * <b/>
 * ANOTHER NOTE: Should be used VERY CAREFULLY in order not to break entity model.
 */
public interface EntityMapper<OBJECT, ENTITY extends Entity> {
    
    /**
     * The method will be called to get original object from the entity. 
     */
    OBJECT fromEntity(ENTITY entity);
    
    /**
     * The method will be called to get entity from the original object.
     */
    ENTITY toEntity(OBJECT object);
    
    /**
     * Should return the class of the entity which keeps object data.
     * To fake class of the entity return a class of corresponding object (i.e <code>OBJECT.class</code>)
     */
    Class<?> getEntityClass();
}
