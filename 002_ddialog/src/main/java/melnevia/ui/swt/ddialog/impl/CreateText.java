package melnevia.ui.swt.ddialog.impl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import melnevia.ui.swt.ddialog.api.fields.InputTextField;

/**
 * Shows a String field as a text, with the options of its {@link InputTextField} when it has one:
 * an editable combo when values are offered, else a multi-line or password text.
 */
public class CreateText extends CreateField {

	public CreateText(DynamicInputDialog inputDialog) {
		super(inputDialog);
	}

	@Override
	Control createDialog(final Font font, final Composite parent, final DynamicInputDialog.FieldWrapper fieldWrapper,
			final String fieldName) {
		createLabel(font, parent, fieldName);

		final InputTextField textField = fieldWrapper.field.getAnnotation(InputTextField.class);
		final int readonly = fieldWrapper.inputField.readonly() ? SWT.READ_ONLY : 0;
		// A null initial value is shown as empty, so reading it back gives "" and not null.
		final String initialValue = fieldWrapper.initialValue == null ? "" : (String) fieldWrapper.initialValue;

		final String[] values = textField == null ? new String[0]
				: getValues(textField.values(), textField.valuesMethod());
		// A combo is used when values are offered. DROP_DOWN still allows typed text unless the
		// field is read-only.
		if (values.length > 0) {
			final Combo combo = new Combo(parent, SWT.DROP_DOWN | readonly);
			combo.setItems(values);
			// An initial text that is not one of the items is still shown.
			combo.setText(initialValue);
			combo.addModifyListener(e -> fieldChanged());
			addFieldControl(fieldWrapper.field, combo::getText);
			return combo;
		}

		final boolean multiline = textField != null && textField.multiline();
		final boolean password = textField != null && textField.password();
		final Text text = new Text(parent, SWT.BORDER | readonly | (password ? SWT.PASSWORD : 0)
				| (multiline ? SWT.MULTI | SWT.WRAP | SWT.V_SCROLL : SWT.SINGLE));
		if (multiline) {
			final GridData gridData = new GridData(GridData.FILL_BOTH);
			// Tall enough to show four lines.
			gridData.heightHint = 4 * text.getLineHeight();
			text.setLayoutData(gridData);
		}
		text.setText(initialValue);
		text.addModifyListener(e -> fieldChanged());
		addFieldControl(fieldWrapper.field, text::getText);
		return text;
	}

	/**
	 * True when the annotation has a rule to check.
	 */
	static boolean toValidate(final InputTextField textField) {
		return textField.validateNotEmpty() || !textField.validationPattern().isEmpty();
	}

	/**
	 * The error of the text against the rules of the annotation, or null when it keeps them.
	 */
	static String validate(final InputTextField textField, final String text, final String fieldName) {
		// The empty check comes first, so an empty text gets this message even when a pattern is
		// set.
		if (textField.validateNotEmpty() && text.isEmpty()) {
			return fieldName + " must not be empty.";
		}
		// matches needs the whole text to fit: the pattern \d+ rejects "12a".
		if (!textField.validationPattern().isEmpty() && !text.matches(textField.validationPattern())) {
			return textField.validationMessage().isEmpty() ? fieldName + " is not valid."
					: textField.validationMessage();
		}
		return null;
	}
}
