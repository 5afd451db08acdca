/*
 * Exercises list fields of the dynamic dialog. One test adds typed strings and moves and removes
 * them with the buttons that inputType lists. Another picks a value in a second dialog filled by
 * the valuesMethod. A third uses a ListConverter that turns an Integer array into list items and
 * back. The list widget holds the edited items, which OK writes into the field.
 */
package melnevia.ui.swt.ddialog.impl;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import melnevia.ui.swt.ddialog.SwtTestSupport;
import melnevia.ui.swt.ddialog.api.fields.InputField;
import melnevia.ui.swt.ddialog.api.fields.InputListField;
import melnevia.ui.swt.ddialog.api.fields.InputListField.InputType;
import melnevia.ui.swt.ddialog.api.fields.ListConverter;

public class CreateListTest extends SwtTestSupport {

	public static class Tags {
		@InputField
		@InputListField(inputType = {InputType.STRING, InputType.UP, InputType.DOWN, InputType.REMOVE})
		String[] tags = {"a", "b"};
	}

	public static class Provided {
		@InputField(name = "Colours")
		@InputListField(inputType = InputType.PROVIDED, valuesMethod = "colours")
		String[] colours;

		/**
		 * Named by valuesMethod, and its strings fill the selection dialog that Add opens.
		 */
		String[] colours() {
			return new String[] {"red", "green"};
		}
	}

	/**
	 * toList turns the field's current array into the list items, and fromList parses the items
	 * into a new array, ignoring the current value. An item that is not a number makes
	 * Integer.valueOf throw.
	 */
	public static class NumbersConverter implements ListConverter<Integer> {
		@Override
		public String[] toList(Integer[] object) {
			return Arrays.stream(object).map(String::valueOf).toArray(String[]::new);
		}

		@Override
		public Object fromList(String[] value, Object currentValue) {
			return Arrays.stream(value).map(Integer::valueOf).toArray(Integer[]::new);
		}
	}

	public static class Numbers {
		@InputField
		@InputListField(converter = NumbersConverter.class)
		Integer[] numbers = {1, 2};
	}

	/**
	 * Types into the first text box, which is the list's input, and presses Add.
	 */
	private static void addTyped(Shell shell, String value) {
		find(shell, Text.class).get(0).setText(value);
		click(button(shell, "Add"));
	}

	@Test
	public void typedStringsAreAddedMovedAndRemoved() {
		Tags tags = new Tags();
		Shell dialogShell = open(tags).getShell();
		List list = find(dialogShell, List.class).get(0);

		// Starting from a, b: Add gives a, b, c. Up on c gives a, c, b. Remove on a gives c, b.
		addTyped(dialogShell, "c");
		list.select(2);
		click(button(dialogShell, "Up"));
		list.select(0);
		click(button(dialogShell, "Remove"));
		assertArrayEquals(new String[] {"c", "b"}, list.getItems());

		list.select(0);
		// Down on c gives b, c, and OK writes that order into the field.
		click(button(dialogShell, "Down"));
		click(button(dialogShell, IDialogConstants.OK_LABEL));
		assertArrayEquals(new String[] {"b", "c"}, tags.tags);
	}

	@Test
	public void providedValuesAreAddedFromTheSelectFromListDialog() {
		Provided provided = new Provided();
		Shell dialogShell = open(provided).getShell();
		// Add opens a modal selection dialog and does not return until it closes, so its selection
		// and OK are queued to run in that dialog's event loop. The dialog is found by its title,
		// "Select " followed by the field name.
		Display.getDefault().asyncExec(() -> {
			Shell select = Arrays.stream(Display.getDefault().getShells())
					.filter(s -> s.getText().equals("Select Colours")).findFirst().get();
			find(select, List.class).get(0).select(1);
			click(button(select, IDialogConstants.OK_LABEL));
		});
		click(button(dialogShell, "Add"));
		click(button(dialogShell, IDialogConstants.OK_LABEL));
		assertArrayEquals(new String[] {"green"}, provided.colours);
	}

	@Test
	public void theConverterTurnsTheValueIntoTheListAndBack() {
		Numbers numbers = new Numbers();
		Shell dialogShell = open(numbers).getShell();
		// The items come from toList over the initial value.
		assertArrayEquals(new String[] {"1", "2"}, find(dialogShell, List.class).get(0).getItems());

		addTyped(dialogShell, "3");
		click(button(dialogShell, IDialogConstants.OK_LABEL));
		assertArrayEquals(new Integer[] {1, 2, 3}, numbers.numbers);
	}
}
