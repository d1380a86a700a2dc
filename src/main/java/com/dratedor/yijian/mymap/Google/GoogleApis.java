/*
 * Wraps four Google Maps web-service endpoints (geocoding, place autocomplete, query autocomplete
 * and text search) as static calls that return a ServerApiError status code instead of throwing.
 * Each call builds its own RestClient for a fixed HTTPS URL, adds JSON Accept and Content-type
 * headers plus the key, input text, language and sensor parameters, then runs a GET. An exception
 * from the request becomes mInternetException. The place calls then parse the JSON body and append
 * results to a list the caller owns, and a JSONException maps to that same code. No static state
 * is kept between calls, so GoogleMapSearchUtility can run them from separate worker threads.
 */
package com.dratedor.yijian.mymap.Google;

import com.dratedor.yijian.Typedef;
import com.dratedor.yijian.mymap.MyGeoPoint;
import com.dratedor.yijian.mymap.MyPoiInfo;
import com.dratedor.yijian.mymap.MySuggestionInfo;
import com.dratedor.yijian.server.RestClient;
import com.dratedor.yijian.server.ServerApiError;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleApis {
    private static final String TAG = "GoogleApis";

    /**
     * Values for the "language" request parameter; GoogleMapSearchUtility passes LANGUAGE_ZH_CN to
     * both place searches.
     */
    public final static String LANGUAGE_ZH_CN = "zh-CN";
    public final static String LANGUAGE_ZH_TW = "zh-TW";

    // geocode
    public static int GeocodeGetAddress(String strApiKey, MyGeoPoint ptLatlng, String strLanguage, MyPoiInfo poiInfo){
        String url = "https://maps.googleapis.com/maps/api/geocode/json";
        RestClient client = new RestClient(url);

        client.AddHeader("Accept","application/json");
        client.AddHeader("Content-type","application/json");

        client.AddParam("key", strApiKey);
        // Latitude comes first, joined by a comma with no space, so a point at 31.23, 121.47 is
        // sent as "31.23,121.47"; Double.toString switches to exponent form below 0.001, so 0.0001
        // is sent as "1.0E-4".
        client.AddParam("latlng", Double.toString(ptLatlng.dGeoPtLat) + "," + Double.toString(ptLatlng.dGeoPtLon));
        client.AddParam("language", strLanguage);
        // Boolean.toString(false) always yields the literal "false", the same value every request
        // in this class sends.
        client.AddParam("sensor", Boolean.toString(false));
        try {
            client.Execute(RestClient.RequestMethod.GET);
        } catch (Exception e) {
            // Every exception type from Execute, not only I/O failures, is reported as
            // mInternetException, and the stack trace goes only to standard error.
            e.printStackTrace();
            return ServerApiError.mInternetException;
        }
        if (client.getResponse() != null) {

        }
        return ServerApiError.mOK;
    }

    public static int GeocodeGetLatlng(String strApiKey, String strAddress, String strLanguage, MyGeoPoint ptLatlng){
        // Same request as GeocodeGetAddress except that the free-text address replaces the latlng
        // parameter.
        String url = "https://maps.googleapis.com/maps/api/geocode/json";
        RestClient client = new RestClient(url);

        client.AddHeader("Accept","application/json");
        client.AddHeader("Content-type","application/json");

        client.AddParam("key", strApiKey);
        client.AddParam("address", strAddress);
        client.AddParam("language", strLanguage);
        client.AddParam("sensor", Boolean.toString(false));
        try {
            client.Execute(RestClient.RequestMethod.GET);
        } catch (Exception e) {
            e.printStackTrace();
            return ServerApiError.mInternetException;
        }
        if (client.getResponse() != null) {

        }
        return ServerApiError.mOK;
    }

    public static int PlaceAutoComplete(String strApiKey, String strInput, String strLanguage, ArrayList<MySuggestionInfo> mySuggestionInfos){
        // Appends one MySuggestionInfo per entry of the "predictions" array and stores only its
        // "description" in key; the list is not cleared first, so anything already in it stays.
        String url = "https://maps.googleapis.com/maps/api/place/autocomplete/json";
        RestClient client = new RestClient(url);

        client.AddHeader("Accept","application/json");
        client.AddHeader("Content-type","application/json");

        client.AddParam("key", strApiKey);
        client.AddParam("input", strInput);
        client.AddParam("language", strLanguage);
        client.AddParam("sensor", Boolean.toString(false));
        try {
            client.Execute(RestClient.RequestMethod.GET);
        } catch (Exception e) {
            e.printStackTrace();
            return ServerApiError.mInternetException;
        }
        if (client.getResponse() != null) {
            try {
                // A body that is not a JSON object, or that lacks a "predictions" array, throws
                // here or on the next line, so a completed request can still end as
                // mInternetException with nothing added.
                JSONObject bodyObject = new JSONObject(client.getResponse().toString());
                JSONArray predictionsObject = bodyObject.getJSONArray("predictions");
                if(predictionsObject != null){
                    for(int i = 0;i < predictionsObject.length();i++){
                        if(predictionsObject.get(i) != null){
                            // Each element is re-parsed from its string form, so an element that
                            // is not an object throws JSONException and stops the loop there.
                            JSONObject subObject = new JSONObject(predictionsObject.get(i).toString());
                            MySuggestionInfo mySuggestionInfo = new MySuggestionInfo();
                            // getString throws when "description" is missing, which ends parsing
                            // at that element.
                            mySuggestionInfo.key = subObject.getString("description");
                            // Items are added one at a time, so a JSONException part way through
                            // leaves the earlier suggestions in the list.
                            mySuggestionInfos.add(mySuggestionInfo);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return ServerApiError.mInternetException;
            }
        }
        return ServerApiError.mOK;
    }

    public static int PlaceQueryAutoComplete(String strApiKey, String strInput, String strLanguage, ArrayList<MySuggestionInfo> mySuggestionInfos){
        // Same request and parsing as PlaceAutoComplete, but against the query-autocomplete
        // endpoint; suggestionSearch in GoogleMapSearchUtility calls this one and ignores the
        // returned code.
        String url = "https://maps.googleapis.com/maps/api/place/queryautocomplete/json";
        RestClient client = new RestClient(url);

        client.AddHeader("Accept","application/json");
        client.AddHeader("Content-type","application/json");

        client.AddParam("key", strApiKey);
        client.AddParam("input", strInput);
        client.AddParam("language", strLanguage);
        client.AddParam("sensor", Boolean.toString(false));
        try {
            client.Execute(RestClient.RequestMethod.GET);
        } catch (Exception e) {
            e.printStackTrace();
            return ServerApiError.mInternetException;
        }
        if (client.getResponse() != null) {
            try {
                JSONObject bodyObject = new JSONObject(client.getResponse().toString());
                JSONArray predictionsObject = bodyObject.getJSONArray("predictions");
                if(predictionsObject != null){
                    for(int i = 0;i < predictionsObject.length();i++){
                        if(predictionsObject.get(i) != null){
                            JSONObject subObject = new JSONObject(predictionsObject.get(i).toString());
                            MySuggestionInfo mySuggestionInfo = new MySuggestionInfo();
                            mySuggestionInfo.key = subObject.getString("description");
                            mySuggestionInfos.add(mySuggestionInfo);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return ServerApiError.mInternetException;
            }
        }
        return ServerApiError.mOK;
    }

    /**
     * Appends one MyPoiInfo per entry in "results". A result without "formatted_address" or "id"
     * leaves that field null; one without "name" or a location ends the loop.
     */
    public static int PlaceTextSearch(String strApiKey, String strQuery, String strLanguage, ArrayList<MyPoiInfo> myPoiInfos){
        // Sends the search text as "query" and reads entries from "results" rather than
        // "predictions", although the local array keeps the autocomplete name.
        String url = "https://maps.googleapis.com/maps/api/place/textsearch/json";
        RestClient client = new RestClient(url);

        client.AddHeader("Accept","application/json");
        client.AddHeader("Content-type","application/json");

        client.AddParam("key", strApiKey);
        client.AddParam("query", strQuery);
        client.AddParam("language", strLanguage);
        client.AddParam("sensor", Boolean.toString(false));
        try {
            client.Execute(RestClient.RequestMethod.GET);
        } catch (Exception e) {
            e.printStackTrace();
            return ServerApiError.mInternetException;
        }
        if (client.getResponse() != null) {
            try {
                JSONObject bodyObject = new JSONObject(client.getResponse().toString());
                JSONArray predictionsObject = bodyObject.getJSONArray("results");
                if(predictionsObject != null){
                    for(int i = 0;i < predictionsObject.length();i++){
                        if(predictionsObject.get(i) != null){
                            JSONObject subObject = new JSONObject(predictionsObject.get(i).toString());
                            MyPoiInfo myPoiInfo = new MyPoiInfo();
                            myPoiInfo.address = subObject.optString("formatted_address", null);
                            myPoiInfo.name = subObject.getString("name");
                            JSONObject geometryObject = subObject.getJSONObject("geometry");
                            JSONObject locationObject = geometryObject.getJSONObject("location");
                            // Coordinates sit under geometry.location and are tagged
                            // CoorType_WGS84, so
                            // {"geometry":{"location":{"lat":31.2,"lng":121.5}}} becomes a point
                            // with latitude 31.2 and longitude 121.5.
                            myPoiInfo.PoiPt = new MyGeoPoint(locationObject.getDouble("lat"),locationObject.getDouble("lng"), Typedef.CoorType_WGS84, null);
                            myPoiInfo.uid = subObject.optString("id", null);
                            myPoiInfos.add(myPoiInfo);
                        }
                    }
                }
            } catch (JSONException e) {
                // A parse failure returns mInternetException, yet POIs added before the failing
                // entry remain in myPoiInfos.
                e.printStackTrace();
                return ServerApiError.mInternetException;
            }
        }
        return ServerApiError.mOK;
    }
}
