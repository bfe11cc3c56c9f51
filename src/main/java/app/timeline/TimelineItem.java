/*
 * Holds the data and styling for one timeline row, which TimelineAdapter reads through the
 * getters. Sizes are density-independent values that the adapter scales by screen density. A color
 * of 0 tells the adapter to keep the layout default.
 */
package app.timeline;

import android.graphics.Bitmap;

import java.util.Date;

public class TimelineItem {
    private Date date = null;
    private String title = null;
    private String subtitle = null;
    private Bitmap image = null;

    private int startColor = 0;
    /**
     * Defaults are line width 6, image size 50 and dot size 50, each multiplied by density when
     * drawn.
     */
    private int lineWidth = 6;
    private int imageSize = 50;
    /**
     * With the default of 0, the adapter removes the dot's background; no setter here changes this
     * field.
     */
    private int dotColor = 0;
    private int dotSize = 50;
    private int dateColor = 0;
    private int titleColor = 0;
    private int subtitleColor = 0;
    /**
     * Set only by the constructor; no getter in this class reads it.
     */
    private int type;

    public TimelineItem(int type) {
        this.type = type;
    }

    public int getDotColor() {
        return dotColor;
    }

    public int getDotSize() {
        return dotSize;
    }

    public int getStartColor() {
        return startColor;
    }

    public void setStartColor(int startColor) {
        this.startColor = startColor;
    }

    public int getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(int lineWidth) {
        this.lineWidth = lineWidth;
    }

    public Date getDate() {
        return date;
    }

    public int getDateColor() {
        return dateColor;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getSubtitleColor() {
        return subtitleColor;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public Bitmap getImage() {
        return image;
    }

    public int getImageSize() {
        return imageSize;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
