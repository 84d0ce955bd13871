/*
 * Holds one schedule entry, fixed at construction: the show's name, its start as text, and whether
 * it is on air now.
 */
package org.symetor.radioapp.model;

/**
 * One show of the day's schedule.
 */
public class Show {

    private String name;
    private String start;
    private boolean onAir;

    public Show(String name, String start, boolean onAir) {
        this.name = name;
        this.start = start;
        this.onAir = onAir;
    }

    public String getName() {
        return name;
    }

    public String getStart() {
        return start;
    }

    public boolean isOnAir() {
        return onAir;
    }
}
