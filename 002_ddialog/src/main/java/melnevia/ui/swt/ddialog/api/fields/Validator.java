package melnevia.ui.swt.ddialog.api.fields;

/**
 * Interface to provide custom validation methods.
 */
public interface Validator {
	/**
	 * Should return null if no validation errors, otherwise an error message to show to the user.
	 */
	String isValid();
}
