// Stand-in for com.google.firebase.Timestamp (firebase-common here has none): a point in time stored in documents.
package com.google.firebase;

import java.util.Date;

public class Timestamp {

    private final Date date;

    public Timestamp(Date date) {
        this.date = new Date(date.getTime());
    }
}
