package melnevia.ui.swt.ddialog.api.fields;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Field edited as a list of strings.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface InputListField {
	/**
	 * Used to convert data stored in list to Object and back. For simple lists can remain default.
	 */
	Class<? extends ListConverter> converter() default ListConverter.class;

	/**
	 * List of values to offer to user to select from.
	 */
	String[] values() default {};

	/**
	 * Name of a method supplying the values to offer, as an alternative to the fixed values array.
	 */
	String valuesMethod() default "";
	
	/**
	 * Defines the behavior of the component. Defaults to {@code STRING} and {@code REMOVE}.
	 */
	InputType[] inputType() default {InputType.STRING, InputType.REMOVE};

	/**
	 * Several types can be combined; each enables one editing action on the list component.
	 */
	enum InputType {
		/**
		 * User can type arbitrary string in field to be added to list on screen.
		 */
		STRING,

		/**
		 * User can select from provided.
		 */
		PROVIDED,

		/**
		 * Value can be moved up in the list.
		 */
		UP,

		/**
		 * Value can be moved down the list.
		 */
		DOWN,

		/**
		 * Value can be removed from the list.
		 */
		REMOVE
	}
}
