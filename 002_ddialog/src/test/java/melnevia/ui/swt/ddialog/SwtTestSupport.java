package melnevia.ui.swt.ddialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.junit.After;
import org.junit.Before;

import melnevia.ui.swt.ddialog.impl.DynamicInputDialog;

/**
 * Test base: a shell on the default display, and lookups of the widgets a dialog shows.
 */
public abstract class SwtTestSupport {

	protected Shell shell;

	@Before
	public void createShell() {
		shell = new Shell(Display.getDefault());
	}

	@After
	public void disposeShell() {
		// Disposes every shell on the display, including dialog shells opened without blocking, so
		// no widget from one test can be found by the next test's lookups.
		for (Shell child : Display.getDefault().getShells()) {
			child.dispose();
		}
	}

	/** Opens a dialog on the object without waiting for it to close. */
	protected DynamicInputDialog open(Object object) {
		DynamicInputDialog dialog = new DynamicInputDialog(shell, "Edit", object);
		// Without this, open() would run the event loop until the dialog closes, and the test
		// would never reach its lookups.
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	/** The widgets of the given class below root, in creation order. */
	public static <T extends Control> List<T> find(Control root, Class<T> cls) {
		List<T> found = new ArrayList<>();
		// Depth first, with each parent before its children, so indexes into the result follow
		// creation order and tests can pick widgets by position.
		if (cls.isInstance(root)) {
			found.add(cls.cast(root));
		}
		if (root instanceof Composite) {
			for (Control child : ((Composite) root).getChildren()) {
				found.addAll(find(child, cls));
			}
		}
		return found;
	}

	/** The button with the given text below root. */
	public static Button button(Control root, String text) {
		for (Button button : find(root, Button.class)) {
			if (text.equals(button.getText())) {
				return button;
			}
		}
		throw new AssertionError("No button " + text);
	}

	/** Sends the events a user's click gives. */
	public static void click(Button button) {
		notify(button, SWT.Selection);
	}

	public static void notify(Widget widget, int eventType) {
		// Only the listeners run, with an empty event. The widget's own state, such as a check
		// button's selection, is not changed.
		widget.notifyListeners(eventType, new Event());
	}
}
