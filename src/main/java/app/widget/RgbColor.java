/*
 * Mutable, serializable RGB triple with a dirty flag. The constructor and reset both clear the
 * flag, and reset zeroes every channel; values are stored without any range check.
 */
package app.widget;

import java.io.Serializable;

public class RgbColor implements Serializable {
    public int red;
    public int green;
    public int blue;
    public boolean dirty;

    public RgbColor(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.dirty = false;
    }

    public void reset() {
        this.red = 0;
        this.green = 0;
        this.blue = 0;
        this.dirty = false;
    }
}
