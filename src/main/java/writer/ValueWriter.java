/*
 * Writer contract whose methods return a ValueWriter, so a name and a value can be chained.
 */
package writer;

import java.io.IOException;

public interface ValueWriter {
	public ValueWriter name(String n) throws IOException;
	public ValueWriter value(boolean value) throws IOException;
}
