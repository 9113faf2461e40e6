/*
 * Wraps a JSONArray so elements can be read without checked exceptions. length returns -1 when no
 * array is set, element lookups wrap optJSONObject's result in a CustomJsonObject, and optString
 * returns null past the end.
 */
package com.miralia.app.managers;

import org.json.JSONArray;

public class CustomJsonArray {
    public JSONArray theArray;

    public CustomJsonArray(){}
    public CustomJsonArray(JSONArray array){
        theArray = array;
    }

    public void setArray(JSONArray array){
        theArray = array;
    }

    public int length() {
        if(theArray != null) return theArray.length();

        return -1;
    }

    /**
     * Behaves the same as optJSONObject: a missing or non-object element gives a wrapper whose
     * object is null.
     */
    public CustomJsonObject getJSONObject(int i) {
        CustomJsonObject theJSONObject = new CustomJsonObject();
        theJSONObject.setObject(theArray.optJSONObject(i));
        return theJSONObject;
    }

    public CustomJsonObject optJSONObject(int i) {
        CustomJsonObject theJSONObject = new CustomJsonObject();
        theJSONObject.setObject(theArray.optJSONObject(i));
        return theJSONObject;
    }

    public String optString(int i) {
        // An index at or past the end returns null rather than optString's empty string.
        if(theArray.length() > i)
            return theArray.optString(i);

        return null;
    }
}
