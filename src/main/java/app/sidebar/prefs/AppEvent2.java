/*
 * Plain holder pairing a Class, an int code and a value, all public and mutable.
 */
package app.sidebar.prefs;

public class AppEvent2  {
    public Class type;
    public int code;
    public Object value;

    public AppEvent2(Class cls, int code, Object obj) {
        this.type = cls;
        this.code = code;
        this.value = obj;
    }
}
