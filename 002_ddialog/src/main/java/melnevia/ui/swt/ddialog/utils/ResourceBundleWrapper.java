/*
 * Wraps a ResourceBundle so that a missing key yields the key itself or a given default instead of
 * an exception, with optional MessageFormat formatting.
 */
package melnevia.ui.swt.ddialog.utils;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class ResourceBundleWrapper {

	private final ResourceBundle resourceBundle;

	public ResourceBundleWrapper(final ResourceBundle resourceBundle) {
		this.resourceBundle = resourceBundle;
	}

	public String getString(final String key) {
		return getString(key, key);
	}

	public String getString(final String key, final Object... args) {
		return getString(key, key, args);
	}

	public String getString(final String key, final String defaultString) {
		if (resourceBundle.containsKey(key)) {
			return resourceBundle.getString(key);
		}

		return defaultString;
	}

	public String getString(final String key, final String defaultString, final Object... args) {
		final String msg = getString(key, defaultString);

		// Arguments fill {0}-style placeholders, so "Select {0}" with "user" gives "Select user".
		// A fallback key is formatted too.
		return MessageFormat.format(msg, args);
	}
}
