/*
 * Plain holder of four public fields with no behaviour; Tickets extends it.
 */
package com.miralia.app.models;

public class TicketsType {
    public String id;
    public String title ;
    public String eid;
    public boolean isExtra;

    public TicketsType() {
    }
}
