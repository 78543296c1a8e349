/*
 * Stand-in for HoloGraphLibrary's PieSlice, written for this project (no registry serves that
 * library). It holds only what Section4Fragment sets: a colour and a value. PieGraph reads them.
 */
package com.echo.holographlibrary;

public class PieSlice {

    int color;
    float value;

    public void setColor(int color) {
        this.color = color;
    }

    public void setValue(float value) {
        this.value = value;
    }
}
