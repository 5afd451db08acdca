/*
 * Example of the dialogs (002_ddialog): a DynamicInputDialog on a contact with one field of each
 * kind, then the CSV import wizard for contacts. The wizard's settings are kept in an entity
 * storage in the folder given, so the next run starts with the same file, charset, separator and
 * columns.
 */
package melnevia.examples;

import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import melnevia.shavtsak.core.model.EntityStorage;
import melnevia.ui.swt.ddialog.api.fields.InputDirectoryField;
import melnevia.ui.swt.ddialog.api.fields.InputField;
import melnevia.ui.swt.ddialog.api.fields.InputFileField;
import melnevia.ui.swt.ddialog.api.fields.InputListField;
import melnevia.ui.swt.ddialog.api.fields.InputListField.InputType;
import melnevia.ui.swt.ddialog.api.fields.InputTextField;
import melnevia.ui.swt.ddialog.api.fields.Validator;
import melnevia.ui.swt.ddialog.csv.ImportCsvWizard;
import melnevia.ui.swt.ddialog.csv.ImportData;
import melnevia.ui.swt.ddialog.impl.DynamicInputDialog;
import melnevia.ui.swt.ddialog.utils.ResourceBundleWrapper;

public class DialogExample {

    /** The edited and imported bean: one field of each kind the dialog shows. */
    public static class Contact implements Validator {
        @InputField(name = "Name", order = 1)
        @InputTextField(validateNotEmpty = true)
        private String name = "Ann";

        /**
         * This message replaces the default one when the code fails WORD_PATTERN.
         */
        @InputField(name = "Code", order = 2)
        @InputTextField(validationPattern = InputTextField.WORD_PATTERN, validationMessage = "Code: no spaces at its ends")
        private String code = "A1";

        @InputField(name = "Password", order = 3)
        @InputTextField(password = true)
        private String password;

        @InputField(name = "Colour", order = 4)
        @InputTextField(values = {"red", "green", "blue"})
        private String colour = "red";

        /**
         * required makes an empty age an error, and isValid adds the lower bound.
         */
        @InputField(name = "Age", order = 5, required = true)
        private Integer age = 30;

        @InputField(name = "Photo", order = 6)
        @InputFileField(filterExtensions = {"*.png", "*.*"}, filterNames = {"Pictures", "All files"})
        private String photo;

        @InputField(name = "Folder", order = 7)
        @InputDirectoryField
        private String folder;

        /**
         * STRING lets the user type a tag, PROVIDED picks one from suggestedTags, and UP, DOWN and
         * REMOVE reorder and delete the items.
         */
        @InputField(name = "Tags", order = 8)
        @InputListField(valuesMethod = "suggestedTags",
                inputType = {InputType.STRING, InputType.PROVIDED, InputType.UP, InputType.DOWN, InputType.REMOVE})
        private String[] tags = {"friend"};

        /**
         * Named by valuesMethod above, and it may be private.
         */
        private String[] suggestedTags() {
            return new String[] {"friend", "work", "family"};
        }

        @Override
        public String isValid() {
            // While age is under 18, for example 17, this message is shown and OK is disabled.
            return age < 18 ? "Age: 18 or more" : null;
        }

        @Override
        public String toString() {
            return String.format("%s, code %s, colour %s, age %d, photo %s, folder %s, tags %s", name, code, colour,
                    age, photo, folder, Arrays.toString(tags));
        }
    }

    public static void main(String[] args) throws Exception {
        // The one argument is the folder of the entity storage that keeps the import settings.
        if (args.length < 1) {
            System.out.println("Usage: DialogExample <folder>");
            return;
        }
        ResourceBundleWrapper bundle = new ResourceBundleWrapper(
                ResourceBundle.getBundle("melnevia.ui.swt.ddialog.messages"));
        // The bundle is static, so it is set before any dialog opens and applies to each
        // DynamicInputDialog.
        DynamicInputDialog.setResourceBundle(bundle);
        Display display = new Display();
        Shell shell = new Shell(display);

        Contact contact = new Contact();
        // open() blocks until the dialog closes. Only OK writes the edited values into contact, so
        // only then is it printed.
        if (new DynamicInputDialog(shell, "Contact", contact).open() == Window.OK) {
            System.out.println("Edited: " + contact);
        }

        EntityStorage storage = new EntityStorage(args[0], "import");
        storage.loadLatestVersion();
        List<ImportData> stored = storage.getAllEntities(ImportData.class);
        // With nothing stored yet, the wizard starts a new mapping for Contact and is passed the
        // tags field. Otherwise it is rebuilt from the first stored ImportData.
        ImportCsvWizard<Contact> wizard = stored.isEmpty()
                ? new ImportCsvWizard<>(Contact.class, bundle, Contact.class.getDeclaredField("tags"))
                : new ImportCsvWizard<>(stored.get(0), bundle);
        // Settings are stored and saved only when the wizard ends with OK, so a cancelled wizard
        // leaves the last saved version as it was.
        if (new WizardDialog(shell, wizard).open() == Window.OK) {
            for (Contact imported : wizard.getResult()) {
                System.out.println("Imported: " + imported);
            }
            storage.storeEntity(wizard.getImportData());
            storage.save();
        }
        // Disposing the Display also disposes the shell made on it.
        display.dispose();
    }
}
