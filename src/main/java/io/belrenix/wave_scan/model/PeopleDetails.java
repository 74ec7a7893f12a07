/*
 * One entry of a purchase's people breakdown, such as quantity 2 with name adults.
 */
package io.belrenix.wave_scan.model;

public class PeopleDetails {

    private int quantity;
    private String name;

    public int getQuantity() {
        return quantity;
    }

    public String getName() {
        return name;
    }
}
