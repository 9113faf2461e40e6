/*
 * Wraps a JSONObject with lookups that return defaults instead of throwing. An array lookup on a
 * missing key returns a CustomJsonArray holding null, whose length is -1. optJSONObject returns a
 * new empty object for a missing key, and getString defaults to "".
 */
package com.miralia.app.managers;

import org.json.JSONObject;

public class CustomJsonObject {
    public JSONObject theObject;

    public CustomJsonObject(JSONObject object){
        theObject = object;
    }

    public CustomJsonObject(){

    }

    public void setObject(JSONObject object){
        theObject = object;
    }

    public String optString(String str,String missing){
        return theObject.optString(str,missing);
    }

    public int optInt(String str,int missing){
        return theObject.optInt(str,missing);
    }

    public CustomJsonArray optJSONArray(String key) {
        CustomJsonArray theArray = new CustomJsonArray ();
        if(theObject.has(key))
            theArray.setArray(theObject.optJSONArray(key));
        return theArray;
    }

    /**
     * A key that is present but holds a non-object value returns null, not an empty object.
     */
    public JSONObject optJSONObject(String key) {
        if(theObject.has(key))
            return theObject.optJSONObject(key);

        return new JSONObject();
    }

    /**
     * Skips the has check that optJSONArray makes, but both give a wrapper around null for a
     * missing key, because optJSONArray returns null in that case.
     */
    public CustomJsonArray getJSONArray(String key) {
        CustomJsonArray theArray = new CustomJsonArray();
        theArray.setArray(theObject.optJSONArray(key));
        return theArray;
    }

    public int length() {
        return theObject.length();
    }

    public String getString(String id) {
        return theObject.optString(id,"");
    }
}
