/*
 * Collects satellite status, NMEA sentences and fixes for a map service, then republishes them.
 * onStartGPS registers a GPS fix listener, a network fix listener, a satellite status listener
 * (falling back to a GNSS callback) and an NMEA listener. It also queues a base-station task on a
 * one-thread pool, and that task reports back through mHandler. updateLocation writes a fix to the
 * config singleton, resolves a city through JniQuery, broadcasts accuracy and forwards the fix to
 * the service. It also sets mHasLati, which gates satellite publishing in updateGpsSatellite.
 * onStartGPS and onStopGPS check and set mStartGPS, so repeated calls do nothing.
 */
package com.teltelio.android.event;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.teltelio.android.jni.JniQuery;
import com.teltelio.android.map.NavigateMapService;
import com.teltelio.android.tools.TeltelioDefs;
import com.teltelio.settings.configs.TeltelioConfig;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Receives GPS status, NMEA sentences and GPS and network fixes, keeps the best fix in mLocation,
 * and publishes fix state, satellite data and city through the shared static fields,
 * NavigateMapService, TeltelioConfig and broadcasts.
 */
public class GpsStateListener implements GpsStatus.Listener, TeltelioDefs {

    private static final String TAG = "GpsStateListener";
    private static final String LOC_GPS_PROVIDER = "gps";
    private static final String LOC_NET_PROVIDER = "network";

    private static final boolean DBG = false;

    /**
     * Static and shared: updateGpsSatellite overwrites only the first mPosition entries, so slots
     * past mPosition can still hold satellites from an earlier pass.
     */
    public static GpsSatellite[] mGpsSatellite = new GpsSatellite[12]; // max supported
    public static int mPosition = 0; // current number of mGpsSatellite
    /**
     * Set when a location posted to the handler is accepted and by the time check in
     * updateLocation; cleared by onStartGPS. While it is false, updateGpsSatellite copies no
     * satellites.
     */
    public static boolean mHasFixed = false;

    public static final int MSG_UPT_LOCATION = 1;
    /**
     * Boundary for the time unit: a first time below it marks all times as seconds through
     * mSecTime. For example, a last known time of 5000 counts as seconds and is stored as 5000000.
     */
    public static final long MIN_MILLISEC_TIME = 100000000000l;
    
    private BufferedWriter mWriter = null;
    /**
     * Runs the base-station task queued by onStartGPS; after freeThreadPool this field is null and
     * onStartGPS cannot queue the task again.
     */
    private ExecutorService mPoolExec = null;
    private NavigateMapService mService = null;
    private LocationManager mLocationManager = null;
    /**
     * Latest satellite snapshot, replaced on every status event or GNSS callback and read by
     * updateGpsSatellite.
     */
    private GpsStatus mGpsStatus = null;
    private Location mLocation = null;

    private boolean mStartGPS = false;
    /**
     * Set by updateLocation once the config singleton exists; only onStartGPS clears it.
     */
    private boolean mHasLati = false;
    /**
     * HDOP from the latest GGA sentence that parsed, 1 until then; passed to setGPSData with each
     * fix.
     */
    private float mHdopInGGA = 1;

    /**
     * Reference time for the fix check in updateLocation; 0 until the last known GPS fix or the
     * first updated location supplies it.
     */
    private long mLastTime = 0;
    /**
     * True when location times are in seconds; the fix gap threshold then drops from 8000 to 8 and
     * stored times are multiplied by 1000.
     */
    private boolean mSecTime = false;

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * this object; the base-station task and the GNSS callback both deliver here.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_UPT_LOCATION:
                // obj must be a Location or null; any other type fails the cast.
                Location location = (Location) msg.obj;
                if (location != null
                        && isBetterLocation(location, mLocation)) {
                    Log.v(TAG, "MSG_UPT_LOCATION SUCCESS");
                    // Unlike the two listener paths, an accepted location here also marks the fix.
                    mHasFixed = true;
                    mLocation = location;
                }
                break;
            default:
                break;
            }
        };
    };

    public GpsStatus.NmeaListener mNmeaListener = new GpsStatus.NmeaListener() {

        @Override
        public void onNmeaReceived(long timestamp, String nmea) {
            parserNEMA(nmea);
        }
    };

    private final LocationListener mNetworkListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {// 位置发生改变时调用
            // Network fixes only compete for mLocation; they neither set mHasFixed nor call
            // updateLocation.
            if (location != null && isBetterLocation(location, mLocation)) {
                mLocation = location;
            }
        }

        @Override
        public void onProviderDisabled(String provider) {// provider被disable时触发此函数，比如GPS被关闭
        }

        @Override
        public void onProviderEnabled(String provider) {// provider被enable时触发此函数，比如GPS被打开
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {// provider的状态在可用、暂时不可用和无服务三个状态直接切换时触发此函数
        }

    };

    /**
     * Where the platform refuses GpsStatus listeners (API 31 on), satellite status arrives as
     * GnssStatus and is turned into the same GpsStatus.
     */
    private final GnssStatus.Callback mGnssCallback = new GnssStatus.Callback() {
        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            // The whole snapshot is replaced on every callback, as onGpsStatusChanged does with
            // getGpsStatus.
            mGpsStatus = GpsStatus.create(status, 0);
            if (mHasLati) {
                updateGpsSatellite();
            }
        }
    };

    private final LocationListener mLocationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            // Both branches end the same way for a null mLocation, since isBetterLocation returns
            // true when the current best is null.
            if (mLocation != null) {
                if (isBetterLocation(location, mLocation)) {
                    mLocation = location;
                }
            } else {
                mLocation = location;
            }
        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status,
                Bundle extras) {
            switch (status) {
            default:
                break;
            }
        }

    };

    /**
     * No listener is registered here; the service only has to supply LocationManager.
     */
    public GpsStateListener(NavigateMapService service) {
        mService = service;

        mLocationManager = (LocationManager) mService
                .getSystemService(Context.LOCATION_SERVICE);
        mPoolExec = Executors.newFixedThreadPool(1);
    }

    /**
     * Lets the running task finish for up to 60 seconds, then interrupts it with shutdownNow; an
     * interrupt during the wait also goes straight to shutdownNow. The field is nulled either way,
     * so a second call does nothing.
     */
    public void freeThreadPool() {
        if (mPoolExec != null) {
            mPoolExec.shutdown();

            try {
                if (!mPoolExec.awaitTermination(60, TimeUnit.SECONDS)) {
                    mPoolExec.shutdownNow();
                }
            } catch (InterruptedException e) {
                mPoolExec.shutdownNow();
            }
        }
        mPoolExec = null;
    }

    public Location getLocation() {
        return mLocation;
    }

    /**
     * Resets the fix state, then registers the listeners. Only a failed GPS update request aborts
     * the start, which leaves mStartGPS false so a later call retries. Network and NMEA
     * registration failures are swallowed.
     */
    public void onStartGPS() {
        if (!mStartGPS) {
            mSecTime = false;

            mHasFixed = false;
            mHasLati = false;
            mLastTime = 0;
            try {
                // Minimum interval of 3 ms and minimum distance of 5 m between updates.
                mLocationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 3, 5,
                        mLocationListener);
            } catch (SecurityException ex) {
                Log.e(TAG, "failed to request gps location update");
                ex.printStackTrace();
                return;
            } catch (IllegalArgumentException ex) {
                Log.e(TAG,
                        LocationManager.GPS_PROVIDER
                                + " provider does not exist");
                ex.printStackTrace();
                return;
            }

            try {
                mLocationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, 3, 5,
                        mNetworkListener);
            } catch (SecurityException ex) {
            } catch (IllegalArgumentException ex) {
            }

            try {
                // Where GpsStatus listeners are rejected with UnsupportedOperationException,
                // status arrives through mGnssCallback on mHandler's thread instead.
                mLocationManager.addGpsStatusListener(this);
            } catch (UnsupportedOperationException ex) {
                mLocationManager.registerGnssStatusCallback(mGnssCallback, mHandler);
            }
            try {

                mLocationManager.addNmeaListener(mNmeaListener);
            } catch (SecurityException ex) {
            } catch (RuntimeException ex) {
            }
            // Seeds mLastTime from the last known GPS fix, so the gap check in updateLocation
            // measures from it; with no such fix, updateLocation sets the reference itself.
            Location location = mLocationManager
                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null) {
                mLastTime = location.getTime();
                if (mLastTime < MIN_MILLISEC_TIME) {
                    mSecTime = true;
                }
            }
            GpsBaseStationRunnable baseRun = new GpsBaseStationRunnable(
                    mService, mHandler);
            mPoolExec.execute(baseRun);
            // Publishes whatever mLocation kept from an earlier session; on the first start it is
            // null and updateLocation returns at once.
            updateLocation(mLocation);
            // Set last, so an early return above leaves the listener in the stopped state.
            mStartGPS = true;
        }
    }

    /**
     * Removes everything onStartGPS added, with the same status listener fallback. The pool is
     * left to freeThreadPool, and mLocation, mHasFixed and the satellite data keep their values.
     */
    public void onStopGPS() {
        if (mStartGPS) {
            try {
                mLocationManager.removeNmeaListener(mNmeaListener);

            } catch (SecurityException ex) {
            } catch (RuntimeException ex) {
            }
            try {
                mLocationManager.removeGpsStatusListener(this);
            } catch (UnsupportedOperationException ex) {
                mLocationManager.unregisterGnssStatusCallback(mGnssCallback);
            }
            mLocationManager.removeUpdates(mLocationListener);
            mLocationManager.removeUpdates(mNetworkListener);

            mStartGPS = false;

            if (mWriter != null) {
                try {
                    mWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mWriter = null;
            }
        }
    }

    @Override
    public void onGpsStatusChanged(int event) {
        // Refreshed on every event, including ones the switch ignores; passing null lets the
        // manager allocate a new status object.
        mGpsStatus = mLocationManager.getGpsStatus(null);
        switch (event) {
        case GpsStatus.GPS_EVENT_FIRST_FIX:
            mGpsStatus.getTimeToFirstFix();
            break;
        case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
            // Satellite data is published only after updateLocation has stored a position in
            // TeltelioConfig.
            if (mHasLati) {
                updateGpsSatellite();
            }
            break;
        }
    }

    /**
     * Only GGA sentences are read; null and every other type are dropped. Matching is by the $GP
     * prefix, so sentences with another talker id reach no branch.
     */
    private void parserNEMA(String line) {
        if (line == null || line.startsWith("$GPGSA")
                || line.startsWith("$GPGSV")) {

        } else if (line.startsWith("$GPGGA")) {
            parserGPGGA(line);
        } else if (line.startsWith("$GPRMC")) {

        } else if (line.startsWith("$GPVTG")) {

        } else if (line.startsWith("$GPZDA")) {

        }

    }

    /**
     * After the prefix is stripped and the rest is split on commas, items[7] is the eighth field,
     * which is HDOP in GGA. For example, fields t,lat,N,lon,E,1,08,0.9 give 0.9. An empty field
     * makes parseFloat throw, and the old value stays.
     */
    private void parserGPGGA(String line) {
        if (line == null) {
            return;
        }
        String temp = line.substring("$GPGGA,".length());
        String[] items = temp.split(",");
        try {
            mHdopInGGA = Float.parseFloat(items[7]);
        } catch (NumberFormatException e) {

        }
    }

    /**
     * Copies up to 12 satellites, none while mHasFixed is false, and counts those used in the fix.
     * The service gets that count, but the state broadcast carries -1 when the service reports GPS
     * off. Example: 9 satellites with 6 in use and GPS on give mPosition 9 and a broadcast of 6.
     */
    public void updateGpsSatellite() {
        if (mGpsStatus != null) {
            Iterable<GpsSatellite> allSatellites = mGpsStatus
                    .getSatellites();
            Iterator<GpsSatellite> it = allSatellites.iterator();
            int iPos = 0, nFix = 0;
            while (it.hasNext() && mHasFixed && iPos < 12) {
                mGpsSatellite[iPos] = it.next();
                if (mGpsSatellite[iPos].usedInFix())
                    nFix++;
                iPos++;
            }

            if (mService != null) {
                mService.setGpsFixed(nFix);

                if (!mService.getGpsState())
                    nFix = -1;
            }

            mPosition = iPos;
            // This broadcast has no extras; receivers read the static array and mPosition, which
            // are set just before.
            sendBroadcast(mService, "com.teltelio.android.map.ephemeris.action");
            sendBroadcast(mService, nFix);
        }
    }

    /**
     * Static helper that asks the Geocoder for one address and returns its locality. It returns
     * null when there is no address or the lookup throws IOException, and it blocks while the
     * lookup runs.
     */
    public static String getCityName(Context context, Location location) {
        String cityName = null;
        Geocoder gc = new Geocoder(context, Locale.getDefault());
        try {
            double lat = location.getLatitude();
            double lng = location.getLongitude();
            List<Address> lstAddress = gc.getFromLocation(lat, lng, 1);
            if (lstAddress.size() > 0) {
                Address address = lstAddress.get(0);
                cityName = address.getLocality();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return cityName;
    }

    /**
     * Returns at once for a null location or a missing service. Otherwise it may mark the fix,
     * stores the position in the config singleton, resolves the city from the fix or the map
     * cursor, and sends accuracy and the raw fix to the service.
     */
    public void updateLocation(Location location) {
        if (location == null || mService == null)
            return;

        double Altitude = location.getAltitude();
        float Bearing = location.getBearing();
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        float Speed = location.getSpeed();
        long gpstime = location.getTime();

        if (NavigateMapService.DBG) {
            Log.v(TAG, String.valueOf(gpstime) + ", " + String.valueOf(mLastTime)
                + ", " + mSecTime + ", " + mHasFixed);
        }

        // A fix counts once its time is more than 8000 past mLastTime, or more than 8 when times
        // are in seconds. Example: mLastTime 1000 and a fix at 9500 give a gap of 8500, so
        // mHasFixed becomes true. With mLastTime still 0, any millisecond time passes.
        if(!mHasFixed && gpstime - mLastTime > 8000){
            mHasFixed = true;
        }else if(!mHasFixed && mSecTime && gpstime - mLastTime > 8){
            mHasFixed = true;
        }
        // Only the first call after a reset sets the reference, so later fixes are measured
        // against it rather than against the previous fix.
        if(mLastTime == 0){
            mLastTime = gpstime;
            if(mLastTime < MIN_MILLISEC_TIME){
                mSecTime = true;
            }
        }
        
            location.getExtras();

            // Everything below, including mHasLati and the accuracy broadcast, is skipped until
            // the config singleton exists.
            if (TeltelioConfig.getInstance() != null) {
                mHasLati = true;

                // Degrees are scaled by 100000 and truncated toward zero, so 12.5 becomes 1250000.
                long mapX = (long) (location.getLongitude() * 100000);
                long mapY = (long) (location.getLatitude() * 100000);
                TeltelioConfig.getInstance().setLastLong(mapX);
                TeltelioConfig.getInstance().setLastLati(mapY);
                TeltelioConfig.getInstance().setAltitude(
                        (long) location.getAltitude());
                TeltelioConfig.getInstance().setLastTime(gpstime * 
                        (mSecTime ? 1000 : 1));

                // With config GPS status off, the city lookup uses the JniQuery map cursor point
                // instead of the fix. That point must be exactly two comma-separated integers, or
                // the fix coordinates are kept. The stored last position is always the fix.
                if (!TeltelioConfig.getInstance().getGpsStatus()) {
                    String strPoint = JniQuery.GetCursorMapPt();
                    if (strPoint != null) {
                        String[] strArray = strPoint.split(",");
                        if (strArray != null && strArray.length == 2) {
                            mapX = Long.parseLong(strArray[0]);
                            mapY = Long.parseLong(strArray[1]);
                        }
                    }
                }
                long mCityId = JniQuery.QueryCityIdFromPt(mapX, mapY);
                String mCityName = JniQuery
                        .QueryAreaCityNameByAreaCityID(mCityId);
                TeltelioConfig.getInstance().setCurrentCityId(mCityId);
                TeltelioConfig.getInstance().setCurrentCityName(mCityName);

                // -1 marks a fix that carries no accuracy.
                float accuracy = -1;
                if (location.hasAccuracy()) {
                    accuracy = location.getAccuracy();
                }
                sendBroadcast(mService, accuracy);
                // mHdopInGGA is the most recently parsed GGA value and is not matched to this fix.
                mService.setGPSData(lng, lat, Speed, Altitude, Bearing,
                        mHdopInGGA, gpstime, mSecTime);

            }
    }

    /**
     * 120000 ms, the same unit as Location.getTime.
     */
    private static final int CHECK_INTERVAL = 120 * 1000;

    /**
     * Compares by time first, then accuracy. A fix more than two minutes newer wins and one more
     * than two minutes older loses. Inside that window, a more accurate fix wins, and so does a
     * newer one that is no less accurate. A newer fix up to 200 m less accurate wins only from the
     * same provider. Example: 30 s newer with accuracy 50 against 20 gives a delta of 30, so it
     * wins only with the same provider. The int cast turns differences under 1 m into 0, which
     * counts as equal.
     */
    protected boolean isBetterLocation(Location location,
            Location currentBestLocation) {
        boolean value = true;
        if (currentBestLocation == null) {
            value = true;
        } else {
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            boolean isSignificantlyNewer = timeDelta > CHECK_INTERVAL;
            boolean isSignificantlyOlder = timeDelta < -CHECK_INTERVAL;
            boolean isNewer = timeDelta > 0;

            if (isSignificantlyNewer) {
                value = true;
            } else if (isSignificantlyOlder) {
                value = false;
            } else {

                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
                        .getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                boolean isFromSameProvider = isSameProvider(
                        location.getProvider(),
                        currentBestLocation.getProvider());
                if (isMoreAccurate) {
                    value = true;
                } else if (isNewer && !isLessAccurate) {
                    value = true;
                } else if (isNewer && !isSignificantlyLessAccurate
                        && isFromSameProvider) {
                    value = true;
                } else {
                    value = false;
                }
            }
        }

        return value;
    }

    /**
     * Two null providers count as the same.
     */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    public void sendBroadcast(Context context, String name) {
        Intent intent = new Intent(name);
        context.sendBroadcast(intent);
    }

    /**
     * The extra "fixed" is the count of satellites used in the fix, or -1 when the service reports
     * GPS off.
     */
    public void sendBroadcast(Context context, int fixed) {
        Intent intent = new Intent("com.teltelio.android.map.gps.state.action");
        intent.putExtra("fixed", fixed);
        context.sendBroadcast(intent);
    }
    
    /**
     * The extra carries the location accuracy, or -1 when the fix has none, not the GGA HDOP.
     */
    public void sendBroadcast(Context context, float accuracy) {  
        Intent intent = new Intent("com.teltelio.android.map.ephemeris.hdop.action");  
        intent.putExtra("accuracy", accuracy);  
        context.sendBroadcast(intent);  
    }  
}
