package com.syledex;

/**
 * A value with the time it was seen; the view's duplicate-suppression timeline holds these.
 */
public class DateStringPair<A, B> {
    public final A date;
    public final B value;

    public DateStringPair(A date, B value) {
        this.date = date;
        this.value = value;
    }
}
