package melnevia.ui.swt.ddialog.impl;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import melnevia.ui.swt.ddialog.api.fields.InputDirectoryField;
import melnevia.ui.swt.ddialog.api.fields.InputField;
import melnevia.ui.swt.ddialog.api.fields.InputFileField;
import melnevia.ui.swt.ddialog.api.fields.InputListField;
import melnevia.ui.swt.ddialog.api.fields.InputTextField;
import melnevia.ui.swt.ddialog.api.fields.Validator;
import melnevia.ui.swt.ddialog.utils.ResourceBundleWrapper;

/**
 * Dialog generated from an object: one labelled control per {@link InputField} field of the object
 * and its superclasses, in order(). OK writes the values into the object; any other close puts back
 * the values the object had when the dialog opened.
 */
public class DynamicInputDialog extends Dialog {

	/**
	 * Translates the field names shown as labels; null shows the names as they are.
	 */
	private static ResourceBundleWrapper resourceBundle;

	private final String title;
	final Object object;
	private final List<FieldWrapper> fieldWrappers = new ArrayList<>();
	final List<FieldControl> fieldControls = new ArrayList<>();
	private Label errorLabel;

	public DynamicInputDialog(final Shell parent, final String title, final Object object) {
		super(parent);
		this.title = title;
		this.object = object;
	}

	public static ResourceBundleWrapper getResourceBundle() {
		return resourceBundle;
	}

	public static void setResourceBundle(final ResourceBundleWrapper resourceBundle) {
		DynamicInputDialog.resourceBundle = resourceBundle;
	}

	@Override
	protected void configureShell(final Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		final Composite composite = (Composite) super.createDialogArea(parent);
		((GridLayout) composite.getLayout()).numColumns = 2;

		// The values read here are the ones put back when the dialog is not closed with OK.
		for (Class<?> cls = object.getClass(); cls != Object.class; cls = cls.getSuperclass()) {
			for (final Field field : cls.getDeclaredFields()) {
				final InputField inputField = field.getAnnotation(InputField.class);
				if (inputField != null) {
					// Lets private fields be read here and written by setField.
					field.setAccessible(true);
					// The value is read before any control exists, so it is the value to restore.
					fieldWrappers.add(new FieldWrapper(field, inputField, getField(field)));
				}
			}
		}
		fieldWrappers.sort(Comparator.comparingInt(fieldWrapper -> fieldWrapper.inputField.order()));

		for (final FieldWrapper fieldWrapper : fieldWrappers) {
			final CreateField createField = createField(fieldWrapper.field);
			if (createField == null) {
				// A field of an unhandled type gets no row, but it is still validated and restored
				// on close.
				continue;
			}
			final Control control = createField.createDialog(composite.getFont(), composite, fieldWrapper,
					getLabel(fieldWrapper));
			// Controls that set their own layout data keep it.
			if (control.getLayoutData() == null) {
				control.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			}
			control.setEnabled(fieldWrapper.inputField.enabled());
		}

		errorLabel = new Label(composite, SWT.WRAP);
		// Spans both columns.
		errorLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		return composite;
	}

	/**
	 * Picks the control for the field's annotation or type; fields of other types get no row.
	 */
	private CreateField createField(final Field field) {
		if (field.isAnnotationPresent(InputListField.class)) {
			return new CreateList(this);
		}
		if (field.isAnnotationPresent(InputFileField.class) || field.isAnnotationPresent(InputDirectoryField.class)) {
			return new CreateFile(this);
		}
		final Class<?> type = field.getType();
		if (type == Integer.class || type == int.class) {
			return new CreateSpinner(this);
		}
		if (type == String.class) {
			return new CreateText(this);
		}
		return null;
	}

	@Override
	protected void createButtonsForButtonBar(final Composite parent) {
		super.createButtonsForButtonBar(parent);
		// validateInput enables or disables the OK button, which exists only after super has
		// created the buttons.
		if (toValidateInput()) {
			validateInput();
		}
	}

	@Override
	protected void okPressed() {
		// OK copies the values even when no validation runs.
		setFields();
		super.okPressed();
	}

	@Override
	public boolean close() {
		// Any close other than OK also undoes the values that setFields wrote during editing,
		// including those of fields without a row.
		if (getReturnCode() != OK) {
			for (final FieldWrapper fieldWrapper : fieldWrappers) {
				setField(fieldWrapper.field, fieldWrapper.initialValue);
			}
		}
		return super.close();
	}

	/**
	 * True when a field is required or has a text rule, or the object is a {@link Validator}.
	 */
	boolean toValidateInput() {
		// A Validator object is checked after every edit.
		if (object instanceof Validator) {
			return true;
		}
		for (final FieldWrapper fieldWrapper : fieldWrappers) {
			final InputTextField textField = fieldWrapper.field.getAnnotation(InputTextField.class);
			if (fieldWrapper.inputField.required() || (textField != null && CreateText.toValidate(textField))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the value of each control into its field.
	 */
	void setFields() {
		for (final FieldControl fieldControl : fieldControls) {
			setField(fieldControl.getField(), fieldControl.getValue());
		}
	}

	/**
	 * Shows the first error of the fields' values and enables OK only when there is none.
	 */
	void validateInput() {
		final String error = findError();
		errorLabel.setText(error == null ? "" : error);
		errorLabel.getParent().layout();
		getButton(IDialogConstants.OK_ID).setEnabled(error == null);
	}

	private String findError() {
		for (final FieldWrapper fieldWrapper : fieldWrappers) {
			final Object value = getField(fieldWrapper.field);
			// A required field fails when it is null, "" or an empty array. 0 in an int field
			// passes.
			if (fieldWrapper.inputField.required() && (value == null || "".equals(value)
					|| (value.getClass().isArray() && Array.getLength(value) == 0))) {
				return getLabel(fieldWrapper) + " is required.";
			}
			final InputTextField textField = fieldWrapper.field.getAnnotation(InputTextField.class);
			if (textField != null) {
				// Text rules check the value's toString, with null checked as "".
				final String error = CreateText.validate(textField, value == null ? "" : value.toString(),
						getLabel(fieldWrapper));
				if (error != null) {
					return error;
				}
			}
		}
		// The object's own check runs only when every field check has passed. It answers an error
		// text or null.
		if (object instanceof Validator) {
			return ((Validator) object).isValid();
		}
		return null;
	}

	/**
	 * The field's name(), or its own name when that is empty, looked up in the resource bundle.
	 */
	private static String getLabel(final FieldWrapper fieldWrapper) {
		final String name = fieldWrapper.inputField.name().isEmpty() ? fieldWrapper.field.getName()
				: fieldWrapper.inputField.name();
		return resourceBundle == null ? name : resourceBundle.getString(name, name);
	}

	Object getField(final Field field) {
		try {
			return field.get(object);
		} catch (final IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private void setField(final Field field, final Object value) {
		try {
			field.set(object, value);
		} catch (final IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A field shown by the dialog, with its annotation and its value when the dialog opened.
	 */
	public static final class FieldWrapper {
		public final Field field;
		public final InputField inputField;
		public final Object initialValue;

		FieldWrapper(final Field field, final InputField inputField, final Object initialValue) {
			this.field = field;
			this.inputField = inputField;
			this.initialValue = initialValue;
		}
	}

	/**
	 * A control of the dialog: the field it edits and the value it holds now.
	 */
	public interface FieldControl {
		Field getField();

		Object getValue();
	}
}
