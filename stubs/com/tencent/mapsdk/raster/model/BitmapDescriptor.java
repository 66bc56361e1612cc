// Stand-in for the Tencent map SDK's marker icon (com.tencent.mapsdk.raster.model.BitmapDescriptor): a drawable resource.
package com.tencent.mapsdk.raster.model;

public class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
