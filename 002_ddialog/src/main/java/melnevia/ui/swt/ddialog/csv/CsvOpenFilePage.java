/*
 * Wizard page where the user picks a CSV file, its character encoding and a comma or tab
 * separator. Every edit of the file name or encoding re-runs validate. Validate marks the page
 * complete only for an existing file and a resolvable charset, and only then writes all three
 * choices into the shared ImportData. The radio buttons write the separator into ImportData
 * straight away.
 */
package melnevia.ui.swt.ddialog.csv;

import java.io.File;
import java.nio.charset.Charset;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import melnevia.ui.swt.ddialog.utils.AbstractSelectionListener;
import melnevia.ui.swt.ddialog.utils.ResourceBundleWrapper;

public class CsvOpenFilePage extends WizardPage {
	/**
	 * Shared with the wizard and its other pages; this page writes file, charset and separator
	 * into it.
	 */
	private final ImportData importData;
	private final ResourceBundleWrapper resourceBundle;

	private Text fileNameText;
	private Combo charsetCombo;
	private Button commaButton;
	private Button tabButton;

	/**
	 * Widgets are not built here, so the widget fields stay null until createControl runs.
	 */
	protected CsvOpenFilePage(ImportData importData, ResourceBundleWrapper resourceBundle) {
		super("Open File", resourceBundle.getString("csv.open.file.title", "Open File"), null);

		this.importData = importData;
		this.resourceBundle = resourceBundle;
	}

	/**
	 * Starts by marking the page incomplete, so any early return or exception leaves it
	 * incomplete. ImportData changes only on success, so it keeps the last valid choice while the
	 * page shows incomplete.
	 */
	private void validate() {
		setPageComplete(false);

		// Before createControl has built both widgets there is nothing to check.
		if (fileNameText == null || charsetCombo == null) {
			return;
		}

		try {
			File file = new File(fileNameText.getText());
			String text = charsetCombo.getText();
			// Throws for an illegal or unsupported name typed into the combo, which the catch
			// turns into an incomplete page.
			Charset charset = Charset.forName(text);
			// False for a directory or a missing path; an empty name gives File("") and fails here
			// too.
			if (file.isFile()) {
				setPageComplete(true);
				importData.setCsvFile(file);
				importData.setCharset(charset);
				// Tab only when the tab radio is selected; every other state stores a comma.
				if (tabButton.getSelection()) {
					importData.setSeparator('\t');
				} else {
					importData.setSeparator(',');
				}
			}
		} catch (Exception e) {
			setPageComplete(false);
		}
	}

	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		// Three columns: label, stretching field, browse button; the encoding and separator rows
		// span the last two.
		composite.setLayout(new GridLayout(3, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label label = new Label(composite, SWT.NONE);
		label.setText(resourceBundle.getString("csv.open.file.fileName", "File name: "));

		fileNameText = new Text(composite, SWT.BORDER | SWT.SINGLE);
		fileNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Prefills from values already stored in importData.
		if (importData.getCsvFile() != null) {
			fileNameText.setText(importData.getCsvFile().getPath());
		}
		ValidationListener validationListener = new ValidationListener();
		fileNameText.addModifyListener(validationListener);

		Button button = new Button(composite, SWT.PUSH);
		button.setText("...");
		button.addSelectionListener(new AbstractSelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				FileDialog fileDialog = new FileDialog(getShell(), SWT.NONE);
				fileDialog.setFilterExtensions(new String[] {"*.csv", "*.*"});
				fileDialog.setFilterNames(new String[] {"Csv files", "All files"});
				fileDialog.setFileName(fileNameText.getText());
				// Null on cancel leaves the text untouched; setting a path fires the modify
				// listener and so validate.
				String path = fileDialog.open();
				if (path != null) {
					fileNameText.setText(path);
				}
			}
		});

		label = new Label(composite, SWT.NONE);
		label.setText(resourceBundle.getString("csv.open.file.encoding", "Encoding: "));
		// DROP_DOWN lets the user type a name not in the list; validate checks it with
		// Charset.forName.
		charsetCombo = new Combo(composite, SWT.DROP_DOWN);
		charsetCombo.setItems(new String[] {"UTF-8", "US-ASCII", "ISO-8859-1", "UTF-16"});
		if (importData.getCharset() != null) {
			charsetCombo.setText(importData.getCharset().displayName());
		} else {
			charsetCombo.setText("UTF-8");
		}
		charsetCombo.setLayoutData(
				new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		charsetCombo.addModifyListener(validationListener);

		label = new Label(composite, SWT.NONE);
		label.setText(resourceBundle.getString("csv.open.file.separator", "Separator: "));
		Composite radioComposite = new Composite(composite, SWT.NONE);
		radioComposite.setLayout(new RowLayout());
		radioComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		commaButton = new Button(radioComposite, SWT.RADIO);
		commaButton.setText("Comma");
		// Any separator other than tab selects comma, including the zero char of an ImportData
		// whose separator was never set.
		commaButton.setSelection(importData.getSeparator() != '\t');
		RadioButtonsListener selectionListener = new RadioButtonsListener();
		commaButton.addSelectionListener(selectionListener);
		tabButton = new Button(radioComposite, SWT.RADIO);
		tabButton.setText("Tab");
		tabButton.setSelection(importData.getSeparator() == '\t');
		tabButton.addSelectionListener(selectionListener);

		setControl(composite);

		// The listeners react only to later edits, so the initial completion state is computed
		// here once.
		validate();
	}

	/**
	 * Clears both buttons, selects the one that sent the event and stores its separator without
	 * running validate.
	 */
	private class RadioButtonsListener extends AbstractSelectionListener {
		@Override
		public void widgetSelected(SelectionEvent e) {
			commaButton.setSelection(false);
			tabButton.setSelection(false);
			((Button) e.widget).setSelection(true);
			if (commaButton == e.widget) {
				importData.setSeparator(',');
			} else {
				importData.setSeparator('\t');
			}
		}
	}

	/**
	 * One instance serves both the file name text and the charset combo.
	 */
	private class ValidationListener implements ModifyListener {
		@Override
		public void modifyText(ModifyEvent e) {
			validate();
		}
	}
}
