/*
 * Adds a label and a bordered SWT spinner for one field, read-only when inputField.readonly() is
 * true. With validation on, each edit runs setFields, then validateInput. The FieldControl added
 * to fieldControls pairs the reflected field with the spinner's selection, which is read at each
 * getValue call.
 */
package melnevia.ui.swt.ddialog.impl;

import java.lang.reflect.Field;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

public class CreateSpinner extends CreateField {

	public CreateSpinner(DynamicInputDialog inputDialog) {
		super(inputDialog);
	}

	Control createDialog(final Font font, final Composite parent, final DynamicInputDialog.FieldWrapper fieldWrapper,
			final String fieldName) {
		createLabel(font, parent, fieldName);

		final Spinner spinner = new Spinner(parent, SWT.BORDER | (fieldWrapper.inputField.readonly() ? SWT.READ_ONLY : 0));
		final Object value = fieldWrapper.initialValue;
		if (value != null) {
			// A non-Integer initialValue makes the cast throw. SWT clamps the value to the
			// spinner's range, 0 to 100 by default, so 250 shows as 100.
			spinner.setSelection((Integer) value);
		}

		if (inputDialog.toValidateInput()) {
			spinner.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(final ModifyEvent e) {
					inputDialog.setFields();
					inputDialog.validateInput();
				}
			});
		}

		fieldControls.add(new DynamicInputDialog.FieldControl() {
			@Override
			public Field getField() {
				return fieldWrapper.field;
			}

			@Override
			public Object getValue() {
				return spinner.getSelection();
			}
		});

		return spinner;
	}
}
