/*
 * Lets Gson read and write java.sql.Date as formatted text. The factory hands out a new adapter
 * only for that exact class. Each adapter keeps its own formatter and locks on itself around every
 * parse and format call, because the formatter holds mutable state.
 */
package json.sql;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Adapter for java.sql.Date, formatted with the pattern "MMM d, yyyy" in the default time zone.
 */
final class SqlDateTypeAdapter extends TypeAdapter<Date> {

    static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            // The == test matches java.sql.Date itself but not its subclasses; returning null lets
            // Gson move on to its next factory.
            return typeToken.getRawType() == Date.class ? (TypeAdapter<T>)new SqlDateTypeAdapter() : null;
        }
    };

    private final DateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy");

    private SqlDateTypeAdapter() {
    }

    @Override
    public void write(JsonWriter out, Date value) throws IOException {
        writeDate(out, value);
    }
    @Override public Date read(JsonReader in) throws IOException {
        // A JSON null is consumed and mapped to null. Any other token is read as a string, and
        // text the pattern cannot parse raises a JsonSyntaxException that carries the JSON path.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        String s = in.nextString();
        try {
            synchronized (this) {
                java.util.Date utilDate = dateFormat.parse(s);
                return new java.sql.Date(utilDate.getTime());
            }
        } catch (ParseException e) {
            throw new JsonSyntaxException("Failed parsing '" + s + "' as SQL Date; at path " + in.getPath(), e);
        }
    }

    public void writeDate(JsonWriter out, Date value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        String dateFormatAsString;
        synchronized (this) {
            dateFormatAsString = dateFormat.format(value);
        }
        out.value(dateFormatAsString);
    }
}
