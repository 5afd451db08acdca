/*
 * Loads the messages bundle once, when the class initializes. It exposes fixed labels as
 * constants, plus two formatted texts for selecting from a list, and each falls back to its key
 * when the bundle lacks it.
 */
package melnevia.ui.swt.ddialog.utils;

import java.util.ResourceBundle;

/**
 * Internationalization support for dynamic dialog classes.
 */
public class DDialogResources {

	/**
	 * Declared before the constants because static fields initialize in textual order.
	 */
	private final static ResourceBundleWrapper bundle = new ResourceBundleWrapper(
			ResourceBundle.getBundle("melnevia.ui.swt.ddialog.messages"));

	public final static String ADD = bundle.getString("add");

	public static String getCreateList_SelectFromList_Title(final Object resourceName) {
		return bundle.getString("createlist.selectfromlist.title", resourceName);
	}

	public static String getCreateList_SelectFromList_Message(final Object resourceName) {
		return bundle.getString("createlist.selectfromlist.message", resourceName);
	}

	public final static String UP = bundle.getString("up");

	public final static String DOWN = bundle.getString("down");

	public final static String REMOVE = bundle.getString("remove");
}
