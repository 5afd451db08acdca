package melnevia.ui.swt.ddialog.csv;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads CSV one record at a time; quoted cells may contain separators, line breaks and doubled
 * quotes.
 */
public final class CsvReader {
	private final Reader reader;
	private final char separator;

	private boolean endOfLine = false;
	private boolean endOfFile = false;
	// Set once a character of the current record has been read.
	private boolean recordStarted = false;

	public CsvReader(Reader reader) {
		this(reader, ',');
	}

	public CsvReader(Reader reader, char separator) {
		this.reader = reader;
		this.separator = separator;
	}

	/**
	 * Returns null once the end of input has been reached; a final line with no line break is
	 * still returned.
	 */
	public String[] readLine() {
		if (endOfFile) {
			return null;
		}

		List<String> line = new ArrayList<>();
		recordStarted = false;

		// Each readCell sets endOfLine or endOfFile when its cell closes the record.
		while (!endOfLine && !endOfFile) {
			line.add(readCell());
		}
		endOfLine = false;

		// Input that ends before any character of a record is no record: it ended after a line break.
		if (!recordStarted) {
			return null;
		}

		return line.toArray(new String[line.size()]);
	}

	/**
	 * An opening quote starts quoted mode; a quote followed by a non-quote ends it, and that
	 * character is reprocessed through push.
	 */
	private String readCell() {
		try {
			StringBuilder sb = new StringBuilder();
			boolean hadFirstQuote = false;

			int c = -1;
			char chr;
			boolean push = false;

			loop:
			while (push ||
					(c = reader.read()) != -1) {
				push = false;
				recordStarted = true;
				chr = (char)c;

				// if opens with quote, read till we find quote followed by nonquote or separator or eol
				switch (chr) {
				case '"':
					if (!hadFirstQuote) {
						hadFirstQuote = true;
						break;
					}

					// read 1 ahead
					c = reader.read();
					if (c == -1) {
						endOfFile = true;
						break;
					}
					chr = (char)c;
					switch (chr) {
					case '"':
						sb.append(chr);
						break;
					default:
						hadFirstQuote = false;
						push = true;
					}
					break;
				case '\r':
					if (hadFirstQuote) {
						sb.append(chr);
						break;
					}
					// Outside quotes CRLF ends the line; a lone CR is kept and the next character
					// reprocessed.
					c = reader.read();
					if (c == -1) {
						// end of stream but add value
						endOfFile = true;
						break;
					}
					chr = (char)c;
					switch (chr) {
					case '\n':
						endOfLine = true;
						break;
					default:
						sb.append('\r');
						push = true;
					}
					break;
				case '\n':
					if (!hadFirstQuote) {
						endOfLine = true;
					} else {
						sb.append(chr);
					}
					break;
				default:
					if (chr != separator) {
						sb.append(chr);
					} else if (hadFirstQuote) {
						sb.append(chr);
					} else {
						// unquoted separator ends the cell
						break loop;
					}
				}

				if (endOfFile || endOfLine) {
					break;
				}
			}

			// Reaching the end of the stream also ends the final cell.
			if (c == -1) {
				endOfFile = true;
			}

			return sb.toString();
		} catch (IOException e) {
			// IO failures surface as unchecked exceptions, so readLine does not declare
			// IOException.
			throw new RuntimeException(e);
		}
	}
}
