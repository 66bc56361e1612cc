/*
 * Collects TMapPoint entries alongside a separate count field.
 */
package com.melrara.wifimaster.Native.Struct;

import java.util.ArrayList;
import java.util.List;

public class MapPointGroup {
    public int count;
    public List<TMapPoint> points;

    /**
     * The list is created on the first add; count is left unchanged here.
     */
    public void addPoint(TMapPoint point) {
        if (this.points == null) {
            points = new ArrayList<>();
        }
        this.points.add(point);
    }
}
