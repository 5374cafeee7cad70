package com.sydaro.tktpms;

/**
 * Holds the size that LayoutSizeInfo was last measured with.
 */
public class Measerer {
    private int width;
    private int height;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
