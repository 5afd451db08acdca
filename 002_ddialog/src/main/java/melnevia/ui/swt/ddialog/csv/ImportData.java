/*
 * Mutable holder for import choices shared by the wizard pages: file, charset and separator from
 * the file page, plus the field-to-column mapping and ignored fields.
 */
package melnevia.ui.swt.ddialog.csv;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.Charset;

import melnevia.shavtsak.core.model.Entity;
import melnevia.ui.swt.ddialog.csv.model.ClassFieldToColumn;

public class ImportData extends Entity {
	private File csvFile; 	// open file page
	private Charset charset;

	private ClassFieldToColumn fieldToColumn;
	/**
	 * Zero until set; the file page treats any non-tab value as comma.
	 */
	private char separator;
	private Field[] ignore;

	/**
	 * Leaves every field null or zero; the mapping must be set before the wizard finishes.
	 */
	public ImportData() {
	}

	/**
	 * Stores the ignore array as passed, without copying it.
	 */
	public ImportData(ClassFieldToColumn classFieldToColumn, Field ...ignore) {
		this.fieldToColumn = classFieldToColumn;
		this.ignore = ignore;
	}

	public void setCsvFile(File csvFile) {
		this.csvFile = csvFile;
	}

	public File getCsvFile() {
		return csvFile;
	}

	public void setFieldToColumn(ClassFieldToColumn fieldToColumn) {
		this.fieldToColumn = fieldToColumn;
	}

	public ClassFieldToColumn getFieldToColumn() {
		return fieldToColumn;
	}

	public void setCharset(Charset charset) {
		this.charset = charset;
	}

	public Charset getCharset() {
		return charset;
	}

	public void setSeparator(char separator) {
		this.separator = separator;
	}

	public char getSeparator() {
		return separator;
	}

	public void setIgnore(Field[] ignore) {
		this.ignore = ignore;
	}

	public Field[] getIgnore() {
		return ignore;
	}
}
