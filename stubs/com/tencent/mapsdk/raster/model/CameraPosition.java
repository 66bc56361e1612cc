// Stand-in for the Tencent map SDK's camera position (com.tencent.mapsdk.raster.model.CameraPosition): the map's centre.
package com.tencent.mapsdk.raster.model;

public class CameraPosition {

    private final LatLng target;

    public CameraPosition(LatLng target) {
        this.target = target;
    }

    public LatLng getTarget() {
        return target;
    }
}
