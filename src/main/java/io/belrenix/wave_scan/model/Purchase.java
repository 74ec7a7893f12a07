/*
 * Purchase nested in a code reply: its provider, product, date, buyer name and head count, with
 * the count broken down by kind in peopleDetails.
 */
package io.belrenix.wave_scan.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Purchase {

    private String provider;
    private String product;
    /**
     * Kept as the raw string; the test replies send it empty.
     */
    private String date;
    private String name;
    /**
     * A missing key leaves this 0.
     */
    private int people;

    /**
     * Mapped from people_details; a missing key leaves the list null, not empty.
     */
    @SerializedName("people_details")
    private List<PeopleDetails> peopleDetails;

    public String getProvider() {
        return provider;
    }

    public String getProduct() {
        return product;
    }

    public String getDate() {
        return date;
    }

    public String getName() {
        return name;
    }

    public int getPeople() {
        return people;
    }

    public List<PeopleDetails> getPeopleDetails() {
        return peopleDetails;
    }
}
