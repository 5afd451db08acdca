/*
 * Drives ImportCsvWizard for Person over a small CSV file. wizard() writes the file to a temporary
 * folder and sets its charset and separator, and map() gives each field node in the wizard's
 * mapping tree a column, counting from 1. The tests then finish through a WizardDialog, call
 * performFinish directly, check when CsvMapperPage counts as complete, or store the ImportData in
 * an EntityStorage and import again from what is read back. Each successful import is compared
 * with IMPORTED through Person.toString.
 */
package melnevia.ui.swt.ddialog.csv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import melnevia.shavtsak.core.model.EntityStorage;
import melnevia.ui.swt.ddialog.SwtTestSupport;
import melnevia.ui.swt.ddialog.csv.mapper.CsvMapperPage;
import melnevia.ui.swt.ddialog.csv.model.ClassFieldToColumn;
import melnevia.ui.swt.ddialog.csv.model.CollectionFieldToColumn;
import melnevia.ui.swt.ddialog.csv.model.ComplexCollectionElement;
import melnevia.ui.swt.ddialog.csv.model.FieldToColumn;
import melnevia.ui.swt.ddialog.csv.model.SimpleCollectionElement;
import melnevia.ui.swt.ddialog.csv.model.SimpleFieldToColumn;
import melnevia.ui.swt.ddialog.utils.ResourceBundleWrapper;

public class ImportCsvWizardTest extends SwtTestSupport {

	public enum Kind {
		FRIEND, WORK
	}

	public static class Address {
		/** A static field, here of the class's own type, gets no node. */
		static final Address NONE = new Address();
		String city;
		Integer zip;
	}

	/**
	 * toString reads address.city and each element of others directly, so it needs the nested bean
	 * and both lists filled, as an import mapped by map() does.
	 */
	public static class Person {
		String name;
		Integer age;
		Boolean active;
		Address address;
		List<String> tags;
		List<Address> others;
		/** An enum and a map cannot be nested beans: they get no node, and the import leaves them null. */
		Kind kind;
		Map<String, String> extra;

		@Override
		public String toString() {
			return name + " " + age + " " + active + " " + address.city + " " + address.zip + " " + tags + " "
					+ others.stream().map(a -> a.city).collect(Collectors.toList());
		}
	}

	/**
	 * Two records of eight cells each: name, age, active, city, zip, two tags and the city of one
	 * other address. map() gives them columns 1 to 8 in that order.
	 */
	private static final String CSV = "Ann,30,true,Paris,75000,a,b,Rome\nBob,41,false,Oslo,1234,c,d,Bern\n";

	/**
	 * The toString of the Person each record should give: tags print as a list, and others print
	 * as the list of their cities.
	 */
	private static final List<String> IMPORTED = Arrays.asList("Ann 30 true Paris 75000 [a, b] [Rome]",
			"Bob 41 false Oslo 1234 [c, d] [Bern]");

	private final ResourceBundleWrapper bundle = new ResourceBundleWrapper(
			ResourceBundle.getBundle("melnevia.ui.swt.ddialog.messages"));

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Finds a child node by its field's name. get() throws when no field matches, which fails the
	 * test.
	 */
	private static FieldToColumn node(FieldToColumn[] nodes, String name) {
		return Arrays.stream(nodes).filter(n -> n.getField().getName().equals(name)).findFirst().get();
	}

	/**
	 * Casts to SimpleFieldToColumn, so it serves both plain fields and the element nodes of tags.
	 */
	private static void setColumn(Object node, int column) {
		((SimpleFieldToColumn) node).setColumn(column);
	}

	/** Maps every field of Person to its column of CSV, with two tags and one other address. */
	private static void map(ImportData importData) {
		FieldToColumn[] root = importData.getFieldToColumn().getFieldToColumns();
		setColumn(node(root, "name"), 1);
		setColumn(node(root, "age"), 2);
		setColumn(node(root, "active"), 3);
		FieldToColumn[] address = ((ClassFieldToColumn) node(root, "address"))
				.getFieldToColumns();
		setColumn(node(address, "city"), 4);
		setColumn(node(address, "zip"), 5);
		// The two add() calls give tags element nodes at indexes 0 and 1, which then take columns
		// 6 and 7.
		CollectionFieldToColumn tags = (CollectionFieldToColumn) node(root, "tags");
		tags.add();
		tags.add();
		setColumn(tags.getFieldToColumns().get(0), 6);
		setColumn(tags.getFieldToColumns().get(1), 7);
		CollectionFieldToColumn others = (CollectionFieldToColumn) node(root, "others");
		others.add();
		// An element of a collection of beans is itself a node with the bean's fields. Only its
		// city is mapped, to column 8.
		setColumn(node(((ComplexCollectionElement) others.getFieldToColumns().get(0)).getFieldToColumns(), "city"), 8);
	}

	/**
	 * Returns a wizard for Person whose ImportData already names people.csv, UTF-8 and a comma.
	 * The mapping is left to each test.
	 */
	private ImportCsvWizard<Person> wizard() throws Exception {
		ImportCsvWizard<Person> wizard = new ImportCsvWizard<>(Person.class, bundle);
		File csv = folder.newFile("people.csv");
		Files.write(csv.toPath(), CSV.getBytes(StandardCharsets.UTF_8));
		wizard.getImportData().setCsvFile(csv);
		wizard.getImportData().setCharset(StandardCharsets.UTF_8);
		wizard.getImportData().setSeparator(',');
		return wizard;
	}

	private static List<String> imported(ImportCsvWizard<Person> wizard) {
		return wizard.getResult().stream().map(Person::toString).collect(Collectors.toList());
	}

	@Test
	public void theWizardDialogImportsTheChosenFileWithTheMapping() throws Exception {
		ImportCsvWizard<Person> wizard = wizard();
		File csv = wizard.getImportData().getCsvFile();
		// The file is cleared from ImportData, so the path the import reads must come from the
		// text box on the first page.
		wizard.getImportData().setCsvFile(null);
		map(wizard.getImportData());
		WizardDialog dialog = new WizardDialog(shell, wizard);
		dialog.setBlockOnOpen(false);
		dialog.open();

		find(dialog.getShell(), Text.class).get(0).setText(csv.getPath());
		// Next leads to the mapper page, whose tree shows the field path and its column in the
		// first two cells of each row.
		click(button(dialog.getShell(), IDialogConstants.NEXT_LABEL));
		TreeItem[] rows = find(dialog.getShell(), Tree.class).get(0).getItems();
		assertEquals("Person.name", rows[0].getText(0));
		assertEquals("1", rows[0].getText(1));
		click(button(dialog.getShell(), IDialogConstants.FINISH_LABEL));

		assertEquals(IMPORTED, imported(wizard));
	}

	@Test
	public void finishCreatesOneObjectPerRecordAlsoAfterAFailedFinish() throws Exception {
		ImportCsvWizard<Person> wizard = wizard();
		map(wizard.getImportData());
		File csv = wizard.getImportData().getCsvFile();
		// A third record with two cells and a non-numeric age makes performFinish return false.
		// The second call, on the corrected file, must give exactly the two expected persons.
		Files.write(csv.toPath(), (CSV + "Cid,no age\n").getBytes(StandardCharsets.UTF_8));
		assertFalse(wizard.performFinish());
		Files.write(csv.toPath(), CSV.getBytes(StandardCharsets.UTF_8));
		assertTrue(wizard.performFinish());
		assertEquals(IMPORTED, imported(wizard));
	}

	@Test
	public void theMapperPageIsCompleteWithUniqueColumnsOnly() throws Exception {
		ImportData importData = wizard().getImportData();
		// A new page is made after each change to the mapping and its state is read. With no field
		// mapped, the page is incomplete.
		CsvMapperPage page = new CsvMapperPage(importData, bundle);
		assertFalse(page.isPageComplete());
		assertEquals("At least one field must be mapped to a column.", page.getErrorMessage());

		map(importData);
		page = new CsvMapperPage(importData, bundle);
		assertTrue(page.isPageComplete());
		assertNull(page.getErrorMessage());

		SimpleCollectionElement tag = (SimpleCollectionElement) ((CollectionFieldToColumn) node(
				importData.getFieldToColumn().getFieldToColumns(), "tags")).getFieldToColumns().get(1);
		// Moving the second tag onto column 1, which name already uses, makes the mapping invalid,
		// and the message names that column.
		tag.setColumn(1);
		page = new CsvMapperPage(importData, bundle);
		assertFalse(page.isPageComplete());
		assertEquals("Column 1 us not unique.", page.getErrorMessage());
	}

	@Test
	public void importDataKeptInAnEntityStorageImportsTheSameAgain() throws Exception {
		ImportCsvWizard<Person> wizard = wizard();
		map(wizard.getImportData());
		// A second storage on the same folder and name reads back the version saved by the first
		// one.
		EntityStorage storage = new EntityStorage(folder.getRoot().getPath(), "import");
		storage.storeEntity(wizard.getImportData());
		storage.save();

		storage = new EntityStorage(folder.getRoot().getPath(), "import");
		storage.loadLatestVersion();
		ImportData read = storage.getAllEntities(ImportData.class).get(0);
		assertEquals(wizard.getImportData().getCsvFile(), read.getCsvFile());
		assertEquals(StandardCharsets.UTF_8, read.getCharset());
		assertEquals(',', read.getSeparator());

		// The read ImportData also brings back the mapping tree: a wizard built on it imports the
		// same records without calling map().
		ImportCsvWizard<Person> again = new ImportCsvWizard<>(read, bundle);
		assertTrue(again.performFinish());
		assertEquals(IMPORTED, imported(again));
	}
}
