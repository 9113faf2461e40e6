/*
 * Holds a table description as nested nodes, each with a name, a type tag, an optional default as
 * text and a flag; put() appends child nodes to the fields list. The three-argument constructor
 * turns a default into text, while the two-argument constructor, also used by put without a
 * default, sets the flag.
 */
package com.miralia.app.miralia.data;

import java.util.ArrayList;
import java.util.List;

 /**
 * class for storing database table details
*/
public final class LiDbObject {
    public List<LiDbObject> fields = new ArrayList<>();

    String mFieldName;
    String mType;
    boolean mIsClassName = false;
    String mDefaultValue;

    public LiDbObject() {

    }

    /**
     * Booleans become "1" or "0"; a default of any other type than Integer, Float, Boolean, String
     * or Long, such as a Double 1.5, leaves mDefaultValue null.
     */
    public LiDbObject(String fieldName, String type, Object value) {

        mFieldName = fieldName;
        mType = type;
        if (value instanceof Integer) {

            mDefaultValue = String.valueOf(value);


        } else if (value instanceof Float) {

            mDefaultValue = String.valueOf(value);


        } else if (value instanceof Boolean) {

            if ((Boolean) value) {

                mDefaultValue = String.valueOf(1);
            } else {
                mDefaultValue = String.valueOf(0);
            }

        } else if (value instanceof String) {

            mDefaultValue = (String) value;

        } else if (value instanceof Long) {
            mDefaultValue = String.valueOf(value);
        }
    }


    /**
     * Also overwrites this node's own mFieldName, and the child comes from the two-argument
     * constructor, so it has mIsClassName set.
     */
    public void put(String fieldName, String type) {
        mFieldName = fieldName;
        fields.add(new LiDbObject(mFieldName, type));
    }

    public void put(String fieldName, String type, Object defaultValue) {


        fields.add(new LiDbObject(fieldName, type, defaultValue));
    }


    public LiDbObject(String mTableName, String mType) {
        this.mFieldName = mTableName;
        this.mType = mType;

        mIsClassName = true;

    }

}
