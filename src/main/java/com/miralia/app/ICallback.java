/*
 * Completion contract for server and database work: the enum names which operation finished, and
 * onAPICompleted reports success, whether the side menu needs refreshing, and an error message.
 */
package com.miralia.app;

public interface ICallback {
    public enum API_CALSS{
        DOWNLOAD_EVENTS,
        DOWNLOAD_ORDERS,
        LOGIN_USER,
        LOGIN_USER_FB,
        LOGIN_USER_GL,
        DOWNLOAD_EVENTS_NO_SERVER,
        DOWNLOAD_ORDERS_NO_SERVER,
        LOGIN_USER_NO_SERVER,
        LOGIN_USER_FB_NO_SERVER,
        LOGIN_USER_GL_NO_SERVER,
        UPDATE_DATABASE,
        ENTER_EXIT,
        NO_EVENT,
    }

    public void onAPICompleted(API_CALSS event, boolean success, boolean refresh_menu,String error_message);
}
