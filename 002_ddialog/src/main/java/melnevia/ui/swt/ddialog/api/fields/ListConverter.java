package melnevia.ui.swt.ddialog.api.fields;

/**
 * Two-way conversion between stored values and the string list shown to the user; fromList also
 * receives the current value.
 */
public interface ListConverter<T> {
	/**
	 * Convert actual data to String list to be edited by user.
	 */
	String[] toList(T[] object);

	/**
	 * Convert edited by user String list data to actual objects.
	 */
	Object fromList(String[] value, Object currentValue);
}
