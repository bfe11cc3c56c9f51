/*
 * Converts java.sql.Time to and from 12-hour text with an AM/PM marker. The factory creates one
 * adapter per request, and only for exactly the Time class. write passes through writeTime, which
 * emits a JSON null for a null value.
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
import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Adapter for java.sql.Time. DateFormat captures its time zone and locale when it is created.
 * DateFormat isn't thread safe either, so access to it is synchronized.
 */
final class SqlTimeTypeAdapter extends TypeAdapter<Time> {
    static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            // Subclasses of Time don't match the == test and get null.
            return typeToken.getRawType() == Time.class ? (TypeAdapter<T>)new SqlTimeTypeAdapter() : null;
        }
    };

    /**
     * The pattern has no date fields, so parsing fills them with the formatter's defaults, and
     * only the time of day carries into the returned Time.
     */
    private final DateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a");

    private SqlTimeTypeAdapter() {
    }

    @Override
    public void write(JsonWriter out, Time value) throws IOException {
        writeTime(out, value);
    }
    /**
     * Consumes a JSON null and returns null; otherwise the string must match the pattern, or a
     * JsonSyntaxException naming the path is thrown.
     */
    @Override public Time read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        String s = in.nextString();
        try {
            synchronized (this) {
                Date date = timeFormat.parse(s);
                return new Time(date.getTime());
            }
        } catch (ParseException e) {
            throw new JsonSyntaxException("Failed parsing '" + s + "' as SQL Time; at path " + in.getPath(), e);
        }
    }
    public void writeTime(JsonWriter out, Time value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        String timeFormatAsString;
        synchronized (this) {
            timeFormatAsString = timeFormat.format(value);
        }
        out.value(timeFormatAsString);
    }
}
