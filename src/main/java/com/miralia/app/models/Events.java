/*
 * Serializable event record whose getDate renders startTime as dd-mm-yyyy, or returns an empty
 * string when startTime is null or at epoch zero.
 */
package com.miralia.app.models;

import java.io.Serializable;
import java.util.Date;

public class Events implements Serializable {

    public Events(){

    }


    public String eid;
    public String title;
    public String image;
    public Date startTime;


    public String getDate(){
        return startTime != null && startTime.getTime() != 0 ? String.format("%1$td-%<tm-%<tY",startTime): "";
    }

}
