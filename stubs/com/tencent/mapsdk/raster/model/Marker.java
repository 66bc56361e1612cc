// Stand-in for the Tencent map SDK's marker (com.tencent.mapsdk.raster.model.Marker): a point on the map with an icon;
// the map view draws it and redraws when it moves.
package com.tencent.mapsdk.raster.model;

public class Marker {

    private final MarkerOptions options;
    private final Runnable onChange;

    public Marker(MarkerOptions options, Runnable onChange) {
        this.options = options;
        this.onChange = onChange;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public void setPosition(LatLng position) {
        options.position = position;
        onChange.run();
    }

    /**
     * Only stored; the map view never reads it, so no marker is dragged, unlike the SDK.
     */
    public void setDraggable(boolean draggable) {
        options.draggable = draggable;
    }

    public int getIconResource() {
        return options.icon == null ? 0 : options.icon.resourceId;
    }

    public float getAnchorU() {
        return options.anchorU;
    }

    public float getAnchorV() {
        return options.anchorV;
    }
}
