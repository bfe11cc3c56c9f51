package csv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

/**
 * Reads separated values as written by CsvWriter: quoted fields may hold the separator, line
 * breaks and doubled quotes. Each record goes to the RowHandler as soon as it is complete.
 */
public class CsvReader {

    protected final Reader reader;
    protected final char separator;

    public CsvReader(Reader reader, char separator) {
        this.reader = (reader instanceof BufferedReader) ? reader : new BufferedReader(reader);
        this.separator = separator;
    }

    /**
     * Reads to the end of the input and closes it. Empty lines between records are skipped and do
     * not count as rows. Returns the number of records handed to the handler.
     */
    public int read(RowHandler handler) throws IOException {
        int rowIdx = 0;
        try {
            ArrayList<String> fields = new ArrayList<>();
            StringBuilder field = new StringBuilder();
            boolean inQuotes = false;
            boolean lineHasData = false;
            int c;
            while ((c = reader.read()) != -1) {
                char ch = (char) c;
                if (inQuotes) {
                    if (ch == '"') {
                        reader.mark(1);
                        int next = reader.read();
                        if (next == '"') {
                            field.append('"');
                        } else {
                            inQuotes = false;
                            if (next != -1) {
                                reader.reset();
                            }
                        }
                    } else {
                        field.append(ch);
                    }
                } else if (ch == '"') {
                    inQuotes = true;
                    lineHasData = true;
                } else if (ch == separator) {
                    fields.add(field.toString());
                    field.setLength(0);
                    lineHasData = true;
                } else if (ch == '\r' || ch == '\n') {
                    // "\r\n" ends one record; the "\n" after it then finds an empty line.
                    if (lineHasData || field.length() > 0) {
                        fields.add(field.toString());
                        handler.handleRow(rowIdx++, fields.toArray(new String[0]));
                    }
                    fields.clear();
                    field.setLength(0);
                    lineHasData = false;
                } else {
                    field.append(ch);
                    lineHasData = true;
                }
            }
            // The last record may end without a line break.
            if (lineHasData || field.length() > 0) {
                fields.add(field.toString());
                handler.handleRow(rowIdx++, fields.toArray(new String[0]));
            }
        } finally {
            reader.close();
        }
        return rowIdx;
    }
}
