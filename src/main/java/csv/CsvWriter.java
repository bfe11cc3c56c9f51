package csv;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Writes records as separated values, one record per line. A value is quoted only when it holds
 * the separator, a quote or a line break, and quotes inside it are doubled, so CsvReader reads
 * back exactly what was written.
 */
public class CsvWriter {

    protected final Writer writer;
    protected final char separator;

    public CsvWriter(Writer writer, char separator) {
        this.writer = (writer instanceof BufferedWriter) ? writer : new BufferedWriter(writer);
        this.separator = separator;
    }

    /**
     * A null value is written as an empty field, so it is read back as "".
     */
    public void writeRow(String... values) throws IOException {
        StringBuilder line = new StringBuilder();
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                if (i > 0) {
                    line.append(separator);
                }
                line.append(escape(values[i]));
            }
        }
        line.append('\n');
        writer.write(line.toString());
    }

    protected String escape(String value) {
        if (value == null) {
            return "";
        }
        boolean quote = value.indexOf(separator) >= 0 || value.indexOf('"') >= 0
                || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0;
        if (!quote) {
            return value;
        }
        return '"' + value.replace("\"", "\"\"") + '"';
    }

    public void flush() throws IOException {
        writer.flush();
    }

    /**
     * Flushes and closes the underlying writer.
     */
    public void close() throws IOException {
        writer.flush();
        writer.close();
    }
}
