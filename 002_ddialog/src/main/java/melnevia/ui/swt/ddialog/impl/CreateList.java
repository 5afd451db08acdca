/*
 * Builds the row for a field marked InputListField: a label, then a two-column composite with a
 * single-selection list and a column of buttons. Which buttons appear depends on inputType();
 * STRING adds a second row with a text and its own add button. A converter, when one is named,
 * turns the field's initial array into items and turns the items back into the field's value. Each
 * button runs its action and then reports the edit with fieldChanged.
 */
package melnevia.ui.swt.ddialog.impl;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.AbstractSelectionDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import melnevia.ui.swt.ddialog.api.fields.InputListField;
import melnevia.ui.swt.ddialog.api.fields.InputListField.InputType;
import melnevia.ui.swt.ddialog.api.fields.ListConverter;
import melnevia.ui.swt.ddialog.utils.AbstractSelectionListener;
import melnevia.ui.swt.ddialog.utils.DDialogResources;

/**
 * Shows a field marked {@link InputListField} as a list of strings with the actions of its
 * inputType(). The field's value is a String[], or what the converter() makes of the list.
 */
public class CreateList extends CreateField {

	public CreateList(DynamicInputDialog inputDialog) {
		super(inputDialog);
	}

	@Override
	Control createDialog(final Font font, final Composite parent, final DynamicInputDialog.FieldWrapper fieldWrapper,
			final String fieldName) {
		createLabel(font, parent, fieldName);

		final InputListField listField = fieldWrapper.field.getAnnotation(InputListField.class);
		// Null means the default converter: the field is read and written as a String[] directly.
		final ListConverter<Object> converter = createConverter(listField.converter());
		final List<InputType> inputTypes = Arrays.asList(listField.inputType());
		final boolean editable = !fieldWrapper.inputField.readonly();

		final Composite composite = createComposite(parent);

		final org.eclipse.swt.widgets.List list = new org.eclipse.swt.widgets.List(composite,
				SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		final GridData listData = new GridData(GridData.FILL_BOTH);
		// The list is sized to show five items.
		listData.heightHint = 5 * list.getItemHeight();
		list.setLayoutData(listData);
		// Without a converter the initial value must be a String[]; with one, it must be an
		// Object[] that the converter turns into strings.
		if (fieldWrapper.initialValue != null) {
			list.setItems(converter == null ? (String[]) fieldWrapper.initialValue
					: converter.toList((Object[]) fieldWrapper.initialValue));
		}

		final Composite buttons = new Composite(composite, SWT.NONE);
		final RowLayout buttonsLayout = new RowLayout(SWT.VERTICAL);
		buttonsLayout.fill = true;
		buttons.setLayout(buttonsLayout);
		buttons.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));

		if (inputTypes.contains(InputType.PROVIDED)) {
			addButton(buttons, DDialogResources.ADD, editable, () -> {
				// The offered values come from values() or from the object's valuesMethod, and are
				// looked up each time the button is pressed.
				final SelectFromListDialog dialog = new SelectFromListDialog(list.getShell(),
						getValues(listField.values(), listField.valuesMethod()));
				dialog.setTitle(DDialogResources.getCreateList_SelectFromList_Title(fieldName));
				dialog.setMessage(DDialogResources.getCreateList_SelectFromList_Message(fieldName));
				if (dialog.open() == Window.OK) {
					// Nothing is added when no item was selected before OK.
					dialog.getFirstResult().ifPresent(list::add);
				}
			});
		}
		if (inputTypes.contains(InputType.UP)) {
			addButton(buttons, DDialogResources.UP, editable, () -> move(list, -1));
		}
		if (inputTypes.contains(InputType.DOWN)) {
			addButton(buttons, DDialogResources.DOWN, editable, () -> move(list, 1));
		}
		if (inputTypes.contains(InputType.REMOVE)) {
			addButton(buttons, DDialogResources.REMOVE, editable, () -> {
				if (list.getSelectionIndex() >= 0) {
					list.remove(list.getSelectionIndex());
				}
			});
		}
		if (inputTypes.contains(InputType.STRING)) {
			// The text and its add button are placed in the composite's two columns, on a second
			// row below the list and the buttons.
			final Text text = new Text(composite, SWT.BORDER | SWT.SINGLE | (editable ? 0 : SWT.READ_ONLY));
			text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			addButton(composite, DDialogResources.ADD, editable, () -> {
				// An empty text adds nothing; after an add the text is cleared for the next entry.
				if (!text.getText().isEmpty()) {
					list.add(text.getText());
					text.setText("");
				}
			});
		}

		// The converter also gets the field's current value when it builds the new one from the
		// list items.
		addFieldControl(fieldWrapper.field, () -> converter == null ? list.getItems()
				: converter.fromList(list.getItems(), inputDialog.getField(fieldWrapper.field)));
		return composite;
	}

	/**
	 * A button that runs the action, then reports the edit to the dialog.
	 */
	private void addButton(final Composite parent, final String text, final boolean enabled, final Runnable action) {
		final Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		button.setEnabled(enabled);
		button.addSelectionListener(new AbstractSelectionListener() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// The list is changed first, so the fieldChanged call that follows copies and
				// validates the list as it now stands.
				action.run();
				fieldChanged();
			}
		});
	}

	/**
	 * Moves the selected item by step places, when it stays inside the list.
	 */
	private static void move(final org.eclipse.swt.widgets.List list, final int step) {
		final int index = list.getSelectionIndex();
		final int target = index + step;
		// Nothing moves when there is no selection or the target falls outside the list: with
		// three items, index 2 and step 1 give target 3, which is ignored.
		if (index < 0 || target < 0 || target >= list.getItemCount()) {
			return;
		}
		final String item = list.getItem(index);
		list.remove(index);
		list.add(item, target);
		// The moved item stays selected, so pressing the button again keeps moving the same item.
		list.select(target);
	}

	/**
	 * An instance of the converter, or null for the default, which keeps the list as a String[].
	 */
	@SuppressWarnings("unchecked")
	private static ListConverter<Object> createConverter(final Class<? extends ListConverter> converterClass) {
		// The annotation's default is the ListConverter interface itself, which stands for no
		// conversion.
		if (converterClass == ListConverter.class) {
			return null;
		}
		try {
			final Constructor<? extends ListConverter> constructor = converterClass.getDeclaredConstructor();
			// setAccessible lets a converter with a non-public no-argument constructor be created.
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (final ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Offers the values in a list; the one selected on OK is the result.
	 */
	private static final class SelectFromListDialog extends AbstractSelectionDialog<String> {
		private final String[] values;
		private org.eclipse.swt.widgets.List list;

		SelectFromListDialog(final Shell parentShell, final String[] values) {
			super(parentShell);
			this.values = values;
		}

		@Override
		protected Control createDialogArea(final Composite parent) {
			final Composite composite = (Composite) super.createDialogArea(parent);
			createMessageArea(composite);
			// Kept in a field because okPressed reads its selection after the dialog area is
			// built.
			list = new org.eclipse.swt.widgets.List(composite, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
			list.setItems(values);
			list.setLayoutData(new GridData(GridData.FILL_BOTH));
			return composite;
		}

		@Override
		protected void okPressed() {
			// With nothing selected, the result set here is an empty array.
			setResult(list.getSelection());
			super.okPressed();
		}
	}
}
