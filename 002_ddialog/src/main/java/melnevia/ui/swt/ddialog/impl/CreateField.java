package melnevia.ui.swt.ddialog.impl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Creates the label and the control of one field of a {@link DynamicInputDialog} row.
 */
public abstract class CreateField {

	protected final DynamicInputDialog inputDialog;

	/**
	 * The dialog's own list: each control registered here is copied into its field by setFields.
	 */
	protected final List<DynamicInputDialog.FieldControl> fieldControls;

	public CreateField(DynamicInputDialog inputDialog) {
		this.inputDialog = inputDialog;
		this.fieldControls = inputDialog.fieldControls;
	}

	Label createLabel(final Font font, final Composite parent, final String text) {
		final Label label = new Label(parent, SWT.NONE);
		label.setText(text);
		label.setFont(font);
		return label;
	}

	/**
	 * A composite without margins that lays out its children in two columns, for a row of several
	 * controls.
	 */
	Composite createComposite(final Composite parent) {
		final Composite composite = new Composite(parent, SWT.NONE);
		final GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite.setLayout(layout);
		return composite;
	}

	/**
	 * Creates the label and the control; returns the control that fills the row's second column.
	 */
	abstract Control createDialog(Font font, Composite parent, DynamicInputDialog.FieldWrapper fieldWrapper,
			String fieldName);

	/**
	 * Registers a control of the field whose value is read from the given supplier.
	 */
	void addFieldControl(final Field field, final Supplier<Object> value) {
		fieldControls.add(new DynamicInputDialog.FieldControl() {
			@Override
			public Field getField() {
				return field;
			}

			@Override
			public Object getValue() {
				return value.get();
			}
		});
	}

	/**
	 * Called after each edit: copies the controls into the fields and validates them, when the
	 * dialog validates.
	 */
	void fieldChanged() {
		// Without validation nothing is copied until OK, so the object keeps its values while the
		// user edits.
		if (inputDialog.toValidateInput()) {
			inputDialog.setFields();
			inputDialog.validateInput();
		}
	}

	/**
	 * The given values, or those that the edited object's method of that name answers when the name
	 * is set.
	 */
	String[] getValues(final String[] values, final String valuesMethod) {
		// An empty method name means the annotation's own values are used.
		if (valuesMethod.isEmpty()) {
			return values;
		}
		// getDeclaredMethod sees only the methods of one class, so the loop walks up the
		// superclasses. setAccessible lets a private method be called. A result that is not a
		// String[] throws ClassCastException.
		for (Class<?> cls = inputDialog.object.getClass(); cls != null; cls = cls.getSuperclass()) {
			try {
				final Method method = cls.getDeclaredMethod(valuesMethod);
				method.setAccessible(true);
				return (String[]) method.invoke(inputDialog.object);
			} catch (final NoSuchMethodException e) {
				// look in the superclass
			} catch (final ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		}
		// Reached only when no class up to the top of the hierarchy declares the method.
		throw new IllegalArgumentException("No method " + valuesMethod + " in " + inputDialog.object.getClass());
	}
}
