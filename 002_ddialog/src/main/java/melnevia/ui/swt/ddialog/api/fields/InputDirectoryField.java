/*
 * Runtime-visible field annotation carrying a button label and a starting filter path, both with
 * defaults.
 */
package melnevia.ui.swt.ddialog.api.fields;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface InputDirectoryField {
	String buttonText() default "...";
	String filterPath() default "";
}
