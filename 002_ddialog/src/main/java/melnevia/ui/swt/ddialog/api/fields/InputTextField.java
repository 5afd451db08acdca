package melnevia.ui.swt.ddialog.api.fields;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface InputTextField {
	/**
	 * Matches text that starts and ends with a word character, e.g. "a b" matches but " ab" does
	 * not.
	 */
	static final String WORD_PATTERN = "\\w.*\\w";

	/**
	 * Display edit field as multiline component.
	 */
	boolean multiline() default false;

	/**
	 * Hide characters typed in the edit field.
	 */
	boolean password() default false;

	/**
	 * Values offered for selection from.
	 */
	String[] values() default {};

	/**
	 * Method name defining values to offer for selection from.
	 */
	String valuesMethod() default "";

	/**
	 * field is required to have input.
	 */
	boolean validateNotEmpty() default false;

	/**
	 * Validates using regular expression pattern.<br>
	 * See WORD_PATTERN for an example.
	 */
	String validationPattern() default "";
	/**
	 * Validation message displayed for invalid selection.
	 */
	String validationMessage() default "";
}
