/*
 * Checks that a path typed into the dialog reaches both String and File fields, and that a field
 * marked relative stores the path relative to the working directory. The text boxes are taken by
 * index in the order of the fields' order values.
 */
package melnevia.ui.swt.ddialog.impl;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import melnevia.ui.swt.ddialog.SwtTestSupport;
import melnevia.ui.swt.ddialog.api.fields.InputDirectoryField;
import melnevia.ui.swt.ddialog.api.fields.InputField;
import melnevia.ui.swt.ddialog.api.fields.InputFileField;

public class CreateFileTest extends SwtTestSupport {

	public static class Paths {
		@InputField(order = 1)
		@InputFileField(filterExtensions = "*.csv")
		String path;

		@InputField(order = 2)
		@InputDirectoryField
		File folder = new File("old");

		@InputField(order = 3)
		@InputFileField(relative = true)
		File relative;
	}

	@Test
	public void typedPathsReachStringAndFileFields() {
		Paths paths = new Paths();
		DynamicInputDialog dialog = open(paths);
		List<Text> texts = find(dialog.getShell(), Text.class);
		// A File field starts out showing the path of its current value.
		assertEquals("old", texts.get(1).getText());

		texts.get(0).setText("/tmp/a.csv");
		texts.get(1).setText("/tmp/dir");
		click(button(dialog.getShell(), IDialogConstants.OK_LABEL));

		assertEquals("/tmp/a.csv", paths.path);
		assertEquals(new File("/tmp/dir"), paths.folder);
	}

	@Test
	public void relativeStoresThePathRelativeToTheWorkingDirectory() {
		Paths paths = new Paths();
		DynamicInputDialog dialog = open(paths);
		// An absolute path below user.dir is typed in, and the field keeps only the part after
		// that folder.
		File absolute = new File(System.getProperty("user.dir"), "data/x.csv");
		find(dialog.getShell(), Text.class).get(2).setText(absolute.getAbsolutePath());
		click(button(dialog.getShell(), IDialogConstants.OK_LABEL));

		assertEquals(new File("data/x.csv"), paths.relative);
	}
}
