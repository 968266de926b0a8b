/*
 * Shows a Google map of places, with markers drawn from the local database and then refreshed from
 * the server. onCreateView loads the cached places and asks for the map. Once onMapReady stores
 * googleMap, it shows the user's location if allowed, draws the cached markers and starts
 * GetPlacesTask. That task posts a JSON request off the main thread and replaces the places table
 * with the server result. Back on the main thread, it calls updateList again to redraw. The
 * fragment's lifecycle calls are forwarded to the MapView.
 */
package com.ixveza.visakapital;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.GsonBuilder;
import com.ixveza.visakapital.model.GetPlacesIn;
import com.ixveza.visakapital.model.GetPlacesOut;
import com.ixveza.visakapital.model.PlaceItem;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class TabFragmentMap extends Fragment implements OnMapReadyCallback {
    private static final int LOCATION_REQUEST = 1340; // Код проверки доступа к локации
    private static final float MIN_DISTANCE = 1000; // Минимальная дистанция для обновления координат, в метрах
    private static final long MIN_TIME = 400; // Мимимальное время для обновления координат, в миллисекундах

    View rootView;

    private static final String[] LOCATION_PERMS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    private LocationManager locationManager;
    MapView mMapView;
    /**
     * Null until onMapReady; updateList and showMyLocation depend on it, which is why both are
     * only reached from onMapReady or later.
     */
    GoogleMap googleMap;

    private Context context;
    private DBHelper dbHelper;

    private GetPlacesTask mGetPlacesTask = null;

    /**
     * Static, so shared by all instances of this fragment; each read from the DB replaces the list
     * object rather than merging into it.
     */
    private static ArrayList<PlaceItem> places;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        context = getContext();
        dbHelper = new DBHelper(context);

        rootView = inflater.inflate(R.layout.activity_tab_map, container, false);
        rootView.setBackgroundColor(getResources().getColor(R.color.white));

        // Loaded here, before the map exists, so updateList has a non-null list to clear on its
        // first call.
        places = dbHelper.getPlaces();

        mMapView = (MapView) rootView.findViewById(R.id.mapView);
        mMapView.onCreate(savedInstanceState);
        // A MapView has to be driven through the lifecycle by hand; resume is forwarded again in
        // this fragment's onResume below.
        mMapView.onResume();
        mMapView.getMapAsync(this);

        return rootView;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        // The permission answer arrives in onRequestPermissionsResult under LOCATION_REQUEST.
        // The cached places and getPlaces below show whether or not permission is granted, so
        // markers appear even without location.
        if (canAccessLocation()) {
            showMyLocation();
        } else {
            requestPermissions(LOCATION_PERMS, LOCATION_REQUEST);
        }
        updateList();
        getPlaces();
    }

    private void showMyLocation() {
        // Returns quietly when neither permission is held, since setMyLocationEnabled below needs
        // one of them.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        googleMap.setMyLocationEnabled(true);

        // Zoom to the last known location
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        // With enabledOnly set to true, only an enabled provider is returned, or null when none
        // is, e.g. with location services off; the camera then stays where it is.
        String provider = locationManager.getBestProvider(criteria, true);
        if(provider != null) {
            // The last known fix can be null, and no fresh fix is requested here, so the camera
            // also stays put in that case.
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                LatLng latLng = new LatLng(latitude, longitude);
                // Jumps straight to the point at zoom 15; the following call then runs a 2000 ms
                // zoom to the same level with no callback.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);
            }
        }
    }


    private boolean canAccessLocation() {
        // Either permission is enough, as in showMyLocation.
        return(hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) ||
                hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION));
    }

    private boolean hasPermission(String perm) {
        return(PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(context, perm));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Checks the permission state again rather than reading grantResults, so it only needs one
        // of the two permissions to have been granted.
        if (requestCode == LOCATION_REQUEST && canAccessLocation()) {
            showMyLocation();
        }
    }


    private void getPlaces() {
        mGetPlacesTask = new GetPlacesTask(context);
        // From Honeycomb on, plain execute runs tasks one at a time on a shared serial executor;
        // the thread pool lets this request run alongside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            mGetPlacesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            mGetPlacesTask.execute();
    }


    public class GetPlacesTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Filled on each failure path, from the server's error object or from the caught
         * exception; onPostExecute only looks at the success flag.
         */
        String errorMessage = "";
        int errorCode = 0;
        private Context mContext;

        GetPlacesTask(Context context) {
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {

//Check internet connection first
                if(!Utils.isNetworkConnected(mContext)) {
                    errorMessage = "Проверьте подключение к сети интернет";
                    return false;
                }

                GetPlacesIn inModel = new GetPlacesIn();
                // The request body is this object serialised by Utils.ObjectToJson, sent as UTF-8
                // with JSON Accept and Content-type headers.
                inModel.point = 0;

                String inData = Utils.ObjectToJson(inModel);

                try {

                    HttpPost request = new HttpPost(Utils.getURL() + "GetPlaces");
                    StringEntity entity = new StringEntity(inData, "UTF-8");

                    request.setEntity(entity);
                    request.setHeader("Accept", "application/json");
                    request.setHeader("Content-type", "application/json");
                    HttpClient httpClient = new DefaultHttpClient();

                    HttpResponse response = httpClient.execute(request);
                    String responseBody = Utils.getResponseBody(response);
                    // The body is read before the connection manager is shut down, since shutting
                    // it down releases the connection.
                    httpClient.getConnectionManager().shutdown();

                    try {
                        GetPlacesOut outModel = new GsonBuilder().create().fromJson(responseBody, GetPlacesOut.class);
                        // Gson returns null for an empty body, so that case fails without setting
                        // any message.
                        if(outModel == null)
                            return false;
                        else if(outModel.error != null) {
                            errorMessage = outModel.error.message;
                            errorCode = outModel.error.code;
                            return false;
                        }
                        else {
                            // The table is emptied before the result is saved, so the DB holds
                            // only the latest server list; the time of this sync is then recorded.
                            dbHelper.clearTable("places");
                            dbHelper.savePlaces(outModel.result);
                            dbHelper.setParam("lastConnectionTime", Utils.todayWithSeconds());
                        }

                    }
                    catch (Exception e) {
                        errorMessage = e.getMessage();
                        return false;
                    }

                }
                catch (UnsupportedEncodingException e) { errorMessage = e.getMessage(); return false;
                }
                catch (ClientProtocolException e) { errorMessage = e.getMessage(); return false; }
                catch (IOException e) { errorMessage = e.getMessage(); return false; }
                catch (ParseException e) { errorMessage = e.getMessage(); return false; }
            }
            catch (Exception ex) {
                errorMessage = ex.getMessage();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The task may finish after the fragment is detached, and isAdded stops the redraw
            // then. On failure, the markers drawn from the cache stay as they are.
            if (TabFragmentMap.this.isAdded()) {
                if (success) {
                    updateList();
                }
            }
        }
    }

    // Обновление списка на экране
    public void updateList() {

        // The list is reloaded from the DB, which holds the cached places or the server result.
        places.clear();

        places = dbHelper.getPlaces();

        // Existing markers are removed first, so each refresh shows one marker per place.
        googleMap.clear();
        if (places.size() > 0 ) {

            for (PlaceItem place : places) {

                // A place whose marker cannot be built, e.g. with a coordinate that fails to
                // convert, throws and is skipped, so the remaining places still get markers.
                try {
                    googleMap.addMarker(new MarkerOptions()
                            .position(new LatLng(Double.valueOf(place.lat), Double.valueOf(place.lon)))
                            .title(place.name)
                            .snippet(place.des));
                } catch (Exception ex) {
                }

            } // for

        }

    }


    @Override
    public void onResume() {
        super.onResume();
        // Each host lifecycle event must reach the MapView; these overrides pass resume, pause,
        // destroy and low-memory through.
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Destroyed together with the view, since each onCreateView inflates a new MapView.
        mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

}
