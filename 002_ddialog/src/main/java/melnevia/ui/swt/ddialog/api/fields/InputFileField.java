/*
 * Runtime-visible field annotation carrying a button label, paired filter extension and name
 * arrays, a start filter path and a relative flag, all defaulted.
 */
package melnevia.ui.swt.ddialog.api.fields;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface InputFileField {
	String buttonText() default "...";
	String[] filterExtensions() default {};
	String[] filterNames() default {};
	String filterPath() default "";
	boolean relative() default false;
}
