/*
 * Transport named by a string id. Its name defaults to the id, and matching compares ids.
 */
package com.jalnedex.edgehvac.core.message;

public interface Transport {


    String getId();

    default String getName(){return getId();}

    default boolean isSame(Transport another) {
        return this == another || getId().equals(another.getId());
    }

    default boolean isSame(String transport) {
        return getId().equals(transport);
    }

    default String getDescription() {
        return null;
    }
}
