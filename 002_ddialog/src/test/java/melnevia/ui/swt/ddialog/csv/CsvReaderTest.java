/*
 * Checks CsvReader one record at a time. readLine returns the cells of the next record as an
 * array, and null once the input is used up. The separator is a comma unless another is given to
 * the constructor.
 */
package melnevia.ui.swt.ddialog.csv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;

import org.junit.Test;

public class CsvReaderTest {

	@Test
	public void quotedCellsKeepSeparatorsLineBreaksAndDoubledQuotes() {
		// Quoted cells keep a comma, a CRLF and doubled quotes inside them, and the trailing comma
		// of the second record adds an empty last cell.
		CsvReader reader = new CsvReader(new StringReader("a,\"b,c\",\"x\r\ny\"\r\n\"say \"\"hi\"\"\",\n"));
		assertArrayEquals(new String[] {"a", "b,c", "x\r\ny"}, reader.readLine());
		assertArrayEquals(new String[] {"say \"hi\"", ""}, reader.readLine());
		assertNull(reader.readLine());
	}

	@Test
	public void tabSeparatedInputEndsWithOrWithoutALastLineBreak() {
		// With tab as the separator, the comma is plain text. The empty line between records reads
		// as one empty cell, and the last record needs no line break.
		CsvReader reader = new CsvReader(new StringReader("a\tb,c\n\n1\t2"), '\t');
		assertArrayEquals(new String[] {"a", "b,c"}, reader.readLine());
		assertArrayEquals(new String[] {""}, reader.readLine());
		assertArrayEquals(new String[] {"1", "2"}, reader.readLine());
		assertNull(reader.readLine());
		// Empty input has no record at all, while a quoted empty cell still makes a record of one
		// empty string.
		assertNull(new CsvReader(new StringReader("")).readLine());
		reader = new CsvReader(new StringReader("a\n\"\""));
		assertArrayEquals(new String[] {"a"}, reader.readLine());
		assertArrayEquals(new String[] {""}, reader.readLine());
		assertNull(reader.readLine());
	}
}
