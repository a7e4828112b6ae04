// Stand-in for the geocoder library's Status: the outcome of a geocoding request, named as the
// geocoding web service reports it in its "status" field, plus the two local failures (the
// request could not be made, the answer could not be read).
package com.valtefen.geocoder;

public enum Status {
    OK,
    ZERO_RESULTS,
    OVER_QUERY_LIMIT,
    REQUEST_DENIED,
    INVALID_REQUEST,
    UNKNOWN_ERROR,
    IO_ERROR,
    PARSE_ERROR;

    /** The status named by the service's status text; UNKNOWN_ERROR for an unknown text. */
    static Status fromServiceText(String text) {
        if (text != null) {
            for (Status status : values()) {
                if (status.name().equals(text)) {
                    return status;
                }
            }
        }
        return UNKNOWN_ERROR;
    }
}
