package melnevia.ui.swt.ddialog.api.fields;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field to show on the generated form; retained at runtime for reflection.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface InputField {
	/**
	 * The name of field. Will show on UI.
	 */
	String name() default ""; 
	
	/**
	 * The order of component on UI form.
	 */
	int order() default 0;
	
	/**
	 * A readonly field is shown but not edited; enabled controls whether the component accepts
	 * input at all.
	 */
	boolean readonly() default false;
	
	boolean enabled() default true;
	
	boolean required() default false;
}
