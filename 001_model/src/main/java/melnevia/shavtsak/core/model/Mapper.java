/*
 * Runtime-retained field annotation naming an EntityMapper class, so reflection can read which
 * mapper a field uses.
 */
package melnevia.shavtsak.core.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Mapper {
    Class<? extends EntityMapper> value();
}
