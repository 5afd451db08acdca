package melnevia.ui.swt.ddialog.impl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * Shows a String field as a single-line text.
 */
public class CreateText extends CreateField {

	public CreateText(DynamicInputDialog inputDialog) {
		super(inputDialog);
	}

	@Override
	Control createDialog(final Font font, final Composite parent, final DynamicInputDialog.FieldWrapper fieldWrapper,
			final String fieldName) {
		createLabel(font, parent, fieldName);

		final Text text = new Text(parent,
				SWT.BORDER | SWT.SINGLE | (fieldWrapper.inputField.readonly() ? SWT.READ_ONLY : 0));
		if (fieldWrapper.initialValue != null) {
			text.setText((String) fieldWrapper.initialValue);
		}
		text.addModifyListener(e -> fieldChanged());
		addFieldControl(fieldWrapper.field, text::getText);
		return text;
	}
}
