/*
 * Builds the row for a field marked InputFileField or InputDirectoryField: a label, then a
 * composite with a path text and a browse button that opens a file or a directory chooser. Every
 * edit to the text reaches fieldChanged, and the registered control turns the text into the
 * field's value only when it is read.
 */
package melnevia.ui.swt.ddialog.impl;

import java.io.File;
import java.nio.file.Paths;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;

import melnevia.ui.swt.ddialog.api.fields.InputDirectoryField;
import melnevia.ui.swt.ddialog.api.fields.InputFileField;
import melnevia.ui.swt.ddialog.utils.AbstractSelectionListener;

/**
 * Shows a field marked {@link InputFileField} or {@link InputDirectoryField} as a path text with a
 * browse button. The field gets the path as a String, or as a File when it is a File.
 */
public class CreateFile extends CreateField {

	public CreateFile(DynamicInputDialog inputDialog) {
		super(inputDialog);
	}

	@Override
	Control createDialog(final Font font, final Composite parent, final DynamicInputDialog.FieldWrapper fieldWrapper,
			final String fieldName) {
		createLabel(font, parent, fieldName);

		// The dialog sends a field here only when one of these two annotations is present; when
		// fileField is null, directoryField supplies the button text and the chooser.
		final InputFileField fileField = fieldWrapper.field.getAnnotation(InputFileField.class);
		final InputDirectoryField directoryField = fieldWrapper.field.getAnnotation(InputDirectoryField.class);
		final boolean readonly = fieldWrapper.inputField.readonly();

		final Composite composite = createComposite(parent);

		final Text text = new Text(composite, SWT.BORDER | SWT.SINGLE | (readonly ? SWT.READ_ONLY : 0));
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		if (fieldWrapper.initialValue != null) {
			text.setText(fieldWrapper.initialValue.toString());
		}
		// A path chosen with the button is written into the text, so it also goes through this
		// listener.
		text.addModifyListener(e -> fieldChanged());

		final Button button = new Button(composite, SWT.PUSH);
		button.setText(fileField != null ? fileField.buttonText() : directoryField.buttonText());
		button.setEnabled(!readonly);
		button.addSelectionListener(new AbstractSelectionListener() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				final String path;
				if (fileField != null) {
					final FileDialog dialog = new FileDialog(text.getShell(), SWT.OPEN);
					dialog.setFilterExtensions(fileField.filterExtensions());
					dialog.setFilterNames(fileField.filterNames());
					dialog.setFilterPath(fileField.filterPath());
					path = dialog.open();
				} else {
					final DirectoryDialog dialog = new DirectoryDialog(text.getShell());
					dialog.setFilterPath(directoryField.filterPath());
					path = dialog.open();
				}
				// A cancelled chooser returns null and leaves the text unchanged.
				if (path != null) {
					text.setText(path);
				}
			}
		});

		// Only file fields can ask for a relative path; directory paths are kept as they are
		// typed.
		final boolean relative = fileField != null && fileField.relative();
		final boolean toFile = fieldWrapper.field.getType() == File.class;
		// The lambda reads the text each time setFields asks for it, so the field's value always
		// matches the current text.
		addFieldControl(fieldWrapper.field, () -> toValue(text.getText(), relative, toFile));
		return composite;
	}

	/**
	 * The path, made relative to the working directory when asked, as a String or a File (null for
	 * an empty path).
	 */
	private static Object toValue(final String path, final boolean relative, final boolean toFile) {
		String value = path;
		if (relative && !path.isEmpty()) {
			// The path is first made absolute, then relativized against the working directory:
			// with user.dir "/work", "/work/in/a.txt" becomes "in/a.txt".
			value = Paths.get(System.getProperty("user.dir")).relativize(Paths.get(path).toAbsolutePath()).toString();
		}
		if (toFile) {
			// An empty path gives null rather than a File of "".
			return value.isEmpty() ? null : new File(value);
		}
		return value;
	}
}
