/*
 * Stand-in for Google Play services (maps and location): the published classes bind to the
 * Google Play services app on the device, which no machine here has. Only what the app calls.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/** A flat projection around the camera target: 256 * 2^zoom pixels span 360 degrees. */
public final class Projection {
    private final CameraPosition camera;

    Projection(CameraPosition camera) {
        this.camera = camera;
    }

    private double pixelsPerDegree() {
        return 256 * Math.pow(2, camera.zoom) / 360;
    }

    /**
     * Points are measured from the camera target on a flat grid, not from the view's corner with a
     * Mercator projection.
     */
    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round((location.longitude - camera.target.longitude) * pixelsPerDegree()),
                (int) Math.round((camera.target.latitude - location.latitude) * pixelsPerDegree()));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(camera.target.latitude - point.y / pixelsPerDegree(),
                camera.target.longitude + point.x / pixelsPerDegree());
    }
}
