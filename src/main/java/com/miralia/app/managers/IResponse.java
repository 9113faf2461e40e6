/*
 * Callback for results of background work. Response carries which call finished, success, whether
 * orders changed, search results and ticket data, and Manager fills only the fields for the action
 * that ran.
 */
package com.miralia.app.managers;

import com.miralia.app.ICallback;
import com.miralia.app.models.QRS;

import java.util.ArrayList;

import org.json.JSONObject;

public interface IResponse {

    void actionCompletedResponse(Response response);

    public class Response{
        public ICallback.API_CALSS apIcall;
        public boolean success;
        public boolean ordersChanged;
        public ArrayList<QRS> ordersResults;
        public JSONObject ticketData;
        public JSONObject extraData;
    }
}
