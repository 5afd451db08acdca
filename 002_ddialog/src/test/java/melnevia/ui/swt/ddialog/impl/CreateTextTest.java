/*
 * Checks text fields. validateNotEmpty and validationPattern disable OK and put their message in
 * the dialog's message label, with a default message built from the field name when no
 * validationMessage is given. A valuesMethod makes the field a combo holding the offered values.
 */
package melnevia.ui.swt.ddialog.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import melnevia.ui.swt.ddialog.SwtTestSupport;
import melnevia.ui.swt.ddialog.api.fields.InputField;
import melnevia.ui.swt.ddialog.api.fields.InputTextField;

public class CreateTextTest extends SwtTestSupport {

	public static class Rules {
		@InputField(order = 1)
		@InputTextField(validateNotEmpty = true)
		String title = "t";

		@InputField(order = 2)
		@InputTextField(validationPattern = InputTextField.WORD_PATTERN, validationMessage = "Words only")
		String code = "ab";

		@InputField(order = 3)
		@InputTextField(validationPattern = "\\d+")
		String number = "1";
	}

	public static class Choice {
		@InputField
		@InputTextField(valuesMethod = "colours")
		String colour;

		/**
		 * The values method may be private.
		 */
		@SuppressWarnings("unused")
		private String[] colours() {
			return new String[] {"red", "green"};
		}
	}

	@Test
	public void notEmptyAndPatternRulesDisableOkWithTheirMessage() {
		DynamicInputDialog dialog = open(new Rules());
		Button ok = button(dialog.getShell(), IDialogConstants.OK_LABEL);
		// The three row labels come first, so the fourth label is the message.
		Label message = find(dialog.getShell(), Label.class).get(3);
		java.util.List<Text> texts = find(dialog.getShell(), Text.class);
		assertTrue(ok.isEnabled());

		texts.get(0).setText("");
		assertFalse(ok.isEnabled());
		assertEquals("title must not be empty.", message.getText());

		texts.get(0).setText("t");
		// The next step expects the number's message, so "a b" passes WORD_PATTERN while " ab",
		// with a leading space, fails it.
		texts.get(1).setText(" ab");
		assertFalse(ok.isEnabled());
		assertEquals("Words only", message.getText());

		texts.get(1).setText("a b");
		// The pattern must match the whole text, so "1x" fails \d+ even though it starts with a
		// digit.
		texts.get(2).setText("1x");
		assertEquals("number is not valid.", message.getText());

		// With every field valid, OK is enabled again and the message is empty.
		texts.get(2).setText("12");
		assertTrue(ok.isEnabled());
		assertEquals("", message.getText());
	}

	@Test
	public void valuesOfTheValuesMethodAreOfferedAndTheChosenOneIsSet() {
		Choice choice = new Choice();
		DynamicInputDialog dialog = open(choice);
		Combo combo = find(dialog.getShell(), Combo.class).get(0);
		assertArrayEquals(new String[] {"red", "green"}, combo.getItems());

		combo.select(1);
		click(button(dialog.getShell(), IDialogConstants.OK_LABEL));
		assertEquals("green", choice.colour);
	}
}
