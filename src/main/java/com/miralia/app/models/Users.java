/*
 * Plain mutable record of a cached user; Usermanager.getUser fills six of its nine fields.
 */
package com.miralia.app.models;

public class Users {
    public String tickchack_token;
    public String uid;
    public String name;
    public String image;
    public String email;
    public String status;
    public String company;
    public String company_id;
    public String tz;
}
