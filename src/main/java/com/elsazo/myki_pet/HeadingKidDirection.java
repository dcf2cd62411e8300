/*
 * Turns compass and location readings into broadcasts that point the screen toward a tracker.
 * start registers a rotation-vector sensor, or else the accelerometer and magnetometer pair, and
 * GPS and network location updates. onStop removes every registration. onSensorChanged turns each
 * reading into a heading in degrees and, once both the phone and tracker locations are known,
 * broadcasts the bearing less that heading. onLocationChanged only stores the new phone location
 * and signals a distance refresh; setTrackerLocation can replace the target at any time.
 */
package com.elsazo.myki_pet;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

/**
 * Follows the phone's compass heading and, when the location permission is granted, its location.
 * A heading change broadcasts "positionChanged" with the double extra "degree": the bearing from
 * the phone to the tracker less the phone's heading (sent once a phone location is known). A phone
 * location change broadcasts "newDistance".
 */
public class HeadingKidDirection implements SensorEventListener, LocationListener {

    private final Activity activity;
    private Location trackerLocation;
    private Location phoneLocation;
    private final SensorManager sensorManager;
    private final LocationManager locationManager;
    /**
     * These hold the latest accelerometer and magnetometer readings and are used only on the
     * fallback path; both must have arrived before a rotation matrix can be built.
     */
    private float[] gravity;
    private float[] geomagnetic;
    /**
     * This is the heading of the last broadcast. It is NaN until one is sent, so the first usable
     * reading is never filtered out as noise.
     */
    private double lastHeading = Double.NaN;

    public HeadingKidDirection(Activity activity, Location trackerLocation) {
        this.activity = activity;
        this.trackerLocation = trackerLocation;
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    public void start() {
        if (sensorManager != null) {
            Sensor rotation = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            if (rotation != null) {
                sensorManager.registerListener(this, rotation, SensorManager.SENSOR_DELAY_UI);
            } else {
                Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                Sensor magnetic = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
                if (accelerometer != null && magnetic != null) {
                    sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
                    sensorManager.registerListener(this, magnetic, SensorManager.SENSOR_DELAY_UI);
                }
            }
        }
        // Without fine location permission no phone location is obtained, so no positionChanged
        // broadcast is ever sent, although the compass listeners still run.
        if (locationManager != null && ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (!locationManager.getAllProviders().contains(provider)) {
                    continue;
                }
                Location last = locationManager.getLastKnownLocation(provider);
                // Of the last-known fixes, the newer one by getTime wins. For example, a GPS fix
                // from 10 minutes ago loses to a network fix from 1 minute ago.
                if (last != null && (phoneLocation == null || last.getTime() > phoneLocation.getTime())) {
                    phoneLocation = last;
                }
                // Updates are asked for at most every 1000 ms and after a move of at least 1
                // metre.
                locationManager.requestLocationUpdates(provider, 1000, 1, this);
            }
        }
    }

    public void setTrackerLocation(Location trackerLocation) {
        this.trackerLocation = trackerLocation;
    }

    public Location getPhoneLocation() {
        return phoneLocation;
    }

    public void onStop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] rotationMatrix = new float[9];
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
        } else {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                gravity = event.values.clone();
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                geomagnetic = event.values.clone();
            }
            // The fallback path needs a reading from both sensors. getRotationMatrix returns false
            // when the readings give no matrix, and then the event is dropped.
            if (gravity == null || geomagnetic == null
                    || !SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic)) {
                return;
            }
        }
        float[] orientation = new float[3];
        SensorManager.getOrientation(rotationMatrix, orientation);
        // orientation[0] is the azimuth in radians, from -π to π, so heading lies between -180 and
        // 180 degrees.
        double heading = Math.toDegrees(orientation[0]);
        // Only a change of a degree or more counts, so the compass image is not redrawn for noise.
        if (!Double.isNaN(lastHeading) && Math.abs(heading - lastHeading) < 1) {
            return;
        }
        // This check comes after the noise filter but before lastHeading is stored. A change seen
        // while a location is missing is therefore still compared, and sent, once both locations
        // are known.
        if (phoneLocation == null || trackerLocation == null) {
            return;
        }
        lastHeading = heading;
        // Example: a bearing of 90° from the phone to the tracker and a heading of 30° give a
        // degree of 60, that is, the tracker lies 60° clockwise of where the phone points. The
        // value is not normalised and can lie anywhere between -360 and 360.
        double degree = phoneLocation.bearingTo(trackerLocation) - heading;
        activity.sendBroadcast(new Intent("positionChanged").putExtra("degree", degree));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onLocationChanged(Location location) {
        phoneLocation = location;
        activity.sendBroadcast(new Intent("newDistance"));
    }

    // These three are abstract before API 30, so they are kept for older phones.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
