// Stand-in for the Tencent map SDK's icon factory (com.tencent.mapsdk.raster.model.BitmapDescriptorFactory).
package com.tencent.mapsdk.raster.model;

public class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
