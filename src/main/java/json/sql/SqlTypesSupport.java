/*
 * Exposes through public static fields the Gson pieces for java.sql types: two DateType variants
 * and three adapter factories, whose adapter classes are package-private here. The fields are set
 * only when a probe finds java.sql.Date at runtime. Otherwise every field is null, so callers
 * should check IS_SQL_TYPES_SUPPORTED before using any of them.
 */
package json.sql;

import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.bind.DefaultDateTypeAdapter.DateType;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * Utility methods for adding support for SQL date types.
 */
public abstract class SqlTypesSupport {
    /** True if sql types are supported */
    public static final boolean IS_SQL_TYPES_SUPPORTED = getSqlTypesSupport();
    public static DateType sqlDateType;
    public static DateType sqlTimestampType;
    public static TypeAdapterFactory dateFactory;
    public static TypeAdapterFactory timeFactory;
    public static TypeAdapterFactory timestampFactory;

    static {
        // this specific initialization block must be placed after the IS_SQL_TYPES_SUPPORTED
        // initialization, otherwise the IS_SQL_TYPES_SUPPORTED remains uninitialized
        if (IS_SQL_TYPES_SUPPORTED) {
            // Each DateType turns a parsed java.util.Date into the SQL type by copying its
            // milliseconds.
            sqlDateType = new DateType<Date>(Date.class) {
                @Override
                protected Date deserialize(java.util.Date date) {
                    return new Date(date.getTime());
                }
            };
            sqlTimestampType = new DateType<Timestamp>(Timestamp.class) {
                @Override
                protected Timestamp deserialize(java.util.Date date) {
                    return new Timestamp(date.getTime());
                }
            };
            dateFactory = SqlDateTypeAdapter.FACTORY;
            timeFactory = SqlTimeTypeAdapter.FACTORY;
            timestampFactory = SqlTimestampTypeAdapter.FACTORY;
        } else {
            sqlDateType = null;
            sqlTimestampType = null;
            dateFactory = null;
            timeFactory = null;
            timestampFactory = null;
        }
    }

    private static boolean getSqlTypesSupport() {
        try {
            // Only the absence of the class counts as unsupported, and the probe runs once, during
            // class initialization.
            Class.forName("java.sql.Date");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
