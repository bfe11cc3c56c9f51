/*
 * Handles java.sql.Timestamp by reusing whatever adapter the Gson instance has for java.util.Date,
 * so timestamps are written and read in the same form as plain dates. The factory looks that
 * adapter up once each time it is asked for Timestamp and returns null for every other type.
 */
package json.sql;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Adapter for java.sql.Timestamp. This adapter is based on the provided adapter for java.util.Date,
 * with the deserialization returning a java.sql.Timestamp instance.
 * @see SqlTypesSupport
 */
class SqlTimestampTypeAdapter extends TypeAdapter<Timestamp> {
    static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            if (typeToken.getRawType() == Timestamp.class) {
                TypeAdapter dateTypeAdapter = gson.getAdapter(Date.class);
                return (TypeAdapter<T>)new SqlTimestampTypeAdapter(dateTypeAdapter);
            } else {
                return null;
            }
        }
    };

    private final TypeAdapter dateAdapter;

    private SqlTimestampTypeAdapter(TypeAdapter dateFactory) {
        this.dateAdapter = dateFactory;
    }

    @Override
    public void write(JsonWriter out, Timestamp value) throws IOException {
        writeTimestamp(out, value);
    }
    @Override public Timestamp read(JsonReader in) throws IOException {
        // A null from the date adapter stays null; otherwise its milliseconds become a new
        // Timestamp, so precision is limited to what the date adapter parses.
        Date date = (Date) dateAdapter.read(in);
        return date != null ? new Timestamp(date.getTime()) : null;
    }
    public void writeTimestamp(JsonWriter out, Timestamp value) throws IOException {
        // Timestamp is a subclass of java.util.Date, so it goes straight to the date adapter.
        dateAdapter.write(out, value);
    }
}
