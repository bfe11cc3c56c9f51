package csv;

/**
 * Receives the records of a CsvReader one at a time, in file order.
 */
public interface RowHandler {

    /**
     * rowIdx counts records from 0, so the header line of a file is row 0. Missing trailing
     * fields are not padded: a record has as many values as it has fields.
     */
    void handleRow(int rowIdx, String... strings);

}
