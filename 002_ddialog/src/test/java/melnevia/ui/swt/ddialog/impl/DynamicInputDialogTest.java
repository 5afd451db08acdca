/*
 * Checks DynamicInputDialog on a Person whose fields come from both the class and its superclass.
 * OK writes the edited values back and Cancel leaves them as they were. Rows follow the order
 * attribute and take their label from the resource bundle when it has the key. A required field
 * and the Validator's isValid disable OK and show the first error message.
 */
package melnevia.ui.swt.ddialog.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.ListResourceBundle;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import melnevia.ui.swt.ddialog.SwtTestSupport;
import melnevia.ui.swt.ddialog.api.fields.InputField;
import melnevia.ui.swt.ddialog.api.fields.Validator;
import melnevia.ui.swt.ddialog.utils.ResourceBundleWrapper;

public class DynamicInputDialogTest extends SwtTestSupport {

	public static class Base {
		/**
		 * Inherited fields get rows too. Order 2 places age after name, and its name is a bundle
		 * key.
		 */
		@InputField(name = "person.age", order = 2)
		int age = 30;
	}

	public static class Person extends Base implements Validator {
		@InputField(order = 1, required = true)
		String name = "Ann";

		String notShown = "x";

		@Override
		public String isValid() {
			// Checked together with the field rules. Any non-null string counts as an error and is
			// shown as the message.
			return age > 90 ? "Too old" : null;
		}
	}

	/**
	 * The Modify event is sent by hand, so the dialog's listeners see the new value as they would
	 * after a user's edit.
	 */
	private static void setSpinner(Spinner spinner, int value) {
		spinner.setSelection(value);
		notify(spinner, SWT.Modify);
	}

	@Test
	public void okWritesTheEditedValuesIntoTheObject() {
		Person person = new Person();
		DynamicInputDialog dialog = open(person);
		assertEquals("Edit", dialog.getShell().getText());

		find(dialog.getShell(), Text.class).get(0).setText("Bob");
		setSpinner(find(dialog.getShell(), Spinner.class).get(0), 42);
		click(button(dialog.getShell(), IDialogConstants.OK_LABEL));

		assertEquals(Dialog.OK, dialog.getReturnCode());
		assertEquals("Bob", person.name);
		assertEquals(42, person.age);
	}

	@Test
	public void cancelLeavesTheObjectAsItWas() {
		Person person = new Person();
		DynamicInputDialog dialog = open(person);

		find(dialog.getShell(), Text.class).get(0).setText("Bob");
		setSpinner(find(dialog.getShell(), Spinner.class).get(0), 42);
		click(button(dialog.getShell(), IDialogConstants.CANCEL_LABEL));

		assertEquals(Dialog.CANCEL, dialog.getReturnCode());
		assertEquals("Ann", person.name);
		assertEquals(30, person.age);
	}

	@Test
	public void rowsFollowOrderWithLabelsFromTheBundle() {
		// The bundle holds only person.age, so the name row falls back to the field name as it is.
		DynamicInputDialog.setResourceBundle(new ResourceBundleWrapper(new ListResourceBundle() {
			@Override
			protected Object[][] getContents() {
				return new Object[][] {{"person.age", "Age"}};
			}
		}));
		try {
			DynamicInputDialog dialog = open(new Person());
			List<Label> labels = find(dialog.getShell(), Label.class);
			assertEquals("name", labels.get(0).getText());
			assertEquals("Age", labels.get(1).getText());
		} finally {
			// The bundle is static and so applies to every later dialog, which is why it is reset
			// even when an assertion fails.
			DynamicInputDialog.setResourceBundle(null);
		}
	}

	@Test
	public void errorsDisableOkAndShowTheFirstMessage() {
		Person person = new Person();
		DynamicInputDialog dialog = open(person);
		// After the two row labels, the third label is the message.
		Label message = find(dialog.getShell(), Label.class).get(2);
		org.eclipse.swt.widgets.Button ok = button(dialog.getShell(), IDialogConstants.OK_LABEL);
		assertTrue(ok.isEnabled());

		find(dialog.getShell(), Text.class).get(0).setText("");
		assertFalse(ok.isEnabled());
		// required rejects the empty string, and the message uses the field name.
		assertEquals("name is required.", message.getText());

		find(dialog.getShell(), Text.class).get(0).setText("Bob");
		// 95 passes the field rules, but isValid returns "Too old", so OK stays disabled.
		setSpinner(find(dialog.getShell(), Spinner.class).get(0), 95);
		assertFalse(ok.isEnabled());
		assertEquals("Too old", message.getText());

		setSpinner(find(dialog.getShell(), Spinner.class).get(0), 50);
		assertTrue(ok.isEnabled());
		assertEquals("", message.getText());
	}
}
