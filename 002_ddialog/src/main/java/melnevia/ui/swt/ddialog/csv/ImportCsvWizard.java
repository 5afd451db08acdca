/*
 * Two-page import wizard: a file page and a mapper page share one ImportData holding the user's
 * choices. On Finish it reads the chosen file with the chosen charset and separator through
 * CsvReader. Each record becomes a new instance of the mapped type, filled by
 * ClassFieldToColumn.parse and collected in the result list.
 */
package melnevia.ui.swt.ddialog.csv;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.wizard.Wizard;

import melnevia.ui.swt.ddialog.csv.mapper.CsvMapperPage;
import melnevia.ui.swt.ddialog.csv.model.ClassFieldToColumn;
import melnevia.ui.swt.ddialog.utils.ResourceBundleWrapper;

public class ImportCsvWizard<T> extends Wizard {
	// user input
	private final ImportData importData;
	// import results
	private final List<T> result = new ArrayList<>();
	private final ResourceBundleWrapper resourceBundle;

	/**
	 * Builds the mapping for the class minus the ignored fields; charset and file stay null until
	 * the file page validates.
	 */
	public ImportCsvWizard(Class<T> clsToMap, ResourceBundleWrapper resourceBundle, Field ...ignore) {
		this(new ImportData(new ClassFieldToColumn(clsToMap, ignore), ignore), resourceBundle);
	}

	public ImportCsvWizard(ImportData importData, ResourceBundleWrapper resourceBundle) {
		this.importData = importData;
		this.resourceBundle = resourceBundle;
	}

	@Override
	public void addPages() {
		addPage(new CsvOpenFilePage(importData, resourceBundle));
		addPage(new CsvMapperPage(importData, resourceBundle));
	}

	@Override
	public boolean performFinish() {
		FileInputStream is = null;
		// Objects of an earlier failed Finish are dropped, so a record is never imported twice.
		result.clear();
		try {
			is = new FileInputStream(importData.getCsvFile());
			CsvReader csvReader = new CsvReader(
					new InputStreamReader(new BufferedInputStream(is), importData.getCharset()),
					importData.getSeparator());

			ClassFieldToColumn classFieldToColumn = importData.getFieldToColumn();
			@SuppressWarnings("unchecked")
			Class<T> type = (Class<T>)classFieldToColumn.getType();

			String[] line;
			while ((line = csvReader.readLine()) != null) {
				// Requires an accessible no-argument constructor; for example a file of three
				// records yields three objects.
				T obj = type.newInstance();
				classFieldToColumn.parse(obj, line);
				// On failure the objects added so far stay in the result list until the next Finish.
				result.add(obj);
			}

			// Returning true lets the wizard close with the filled result list.
			return true;
		} catch (Exception e) {
			// Any read, instantiation or parse failure is printed and gives false, so the wizard
			// stays open.
			e.printStackTrace();
		} finally {
			// Closing the underlying stream in finally releases the file on both success and
			// failure.
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<T> getResult() {
		return result;
	}

	public ImportData getImportData() {
		return importData;
	}
}
