// Stand-in for the Tencent map SDK's map view (com.tencent.tencentmap.mapsdk.map.MapView): a plain placeholder with a
// grid, the centre's coordinates and the markers' icons. A long press reports the point under the finger; dragging
// pans the map and reports the new centre (Web Mercator at the map's zoom).
package com.tencent.tencentmap.mapsdk.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.tencent.mapsdk.raster.model.CameraPosition;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.Marker;

public class MapView extends View {

    private final TencentMap map = new TencentMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only a long press and one-finger panning are handled; pinch, double tap and fling leave
        // zoom and centre as they are, unlike the SDK's map view.
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (map.longClickListener != null) {
                    map.longClickListener.onMapLongClick(toLatLng(e.getX(), e.getY()));
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                map.setCenter(toLatLng(getWidth() / 2f + dx, getHeight() / 2f + dy));
                if (map.cameraChangeListener != null) {
                    map.cameraChangeListener.onCameraChange(new CameraPosition(map.center));
                }
                return true;
            }
        });
    }

    public TencentMap getMap() {
        return map;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = gestures.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP && map.cameraChangeListener != null) {
            map.cameraChangeListener.onCameraChangeFinish(new CameraPosition(map.center));
        }
        return handled;
    }

    /** pixels of the whole world's width at the map's zoom */
    private double worldSize() {
        return 256 * Math.pow(2, map.zoom);
    }

    private double toX(double longitude) {
        return (longitude + 180) / 360 * worldSize();
    }

    private double toY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
    }

    private LatLng toLatLng(float x, float y) {
        double worldX = toX(map.center.getLongitude()) + x - getWidth() / 2f;
        double worldY = toY(map.center.getLatitude()) + y - getHeight() / 2f;
        double longitude = worldX / worldSize() * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / worldSize()))));
        return new LatLng(latitude, longitude);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xE8, 0xEE, 0xE4));
        paint.setColor(Color.rgb(0xCF, 0xD8, 0xCC));
        for (int i = 0; i < getWidth(); i += 48) {
            canvas.drawLine(i, 0, i, getHeight(), paint);
        }
        for (int i = 0; i < getHeight(); i += 48) {
            canvas.drawLine(0, i, getWidth(), i, paint);
        }
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(12 * getResources().getDisplayMetrics().density);
        canvas.drawText(String.format("%.5f, %.5f", map.center.getLatitude(), map.center.getLongitude()),
                8, getHeight() - 8, paint);
        double centerX = toX(map.center.getLongitude());
        double centerY = toY(map.center.getLatitude());
        for (Marker marker : map.markers) {
            if (marker.getPosition() == null || marker.getIconResource() == 0) {
                continue;
            }
            Drawable icon = getContext().getResources().getDrawable(marker.getIconResource(), null);
            float x = (float) (getWidth() / 2f + toX(marker.getPosition().getLongitude()) - centerX);
            float y = (float) (getHeight() / 2f + toY(marker.getPosition().getLatitude()) - centerY);
            int left = (int) (x - icon.getIntrinsicWidth() * marker.getAnchorU());
            int top = (int) (y - icon.getIntrinsicHeight() * marker.getAnchorV());
            icon.setBounds(left, top, left + icon.getIntrinsicWidth(), top + icon.getIntrinsicHeight());
            icon.draw(canvas);
        }
    }
}
