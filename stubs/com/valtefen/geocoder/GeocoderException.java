// Stand-in for the geocoder library's GeocoderException: a failed geocoding request, carrying
// its Status (a service status such as OVER_QUERY_LIMIT, or IO_ERROR / PARSE_ERROR for a failed
// download or an unreadable answer).
package com.valtefen.geocoder;

import org.json.JSONException;

import java.io.IOException;

public class GeocoderException extends Exception {
    private final Status status;

    GeocoderException(Status status, String message) {
        super(status + (message != null ? ": " + message : ""));
        this.status = status;
    }

    public GeocoderException(IOException cause) {
        super(cause);
        this.status = Status.IO_ERROR;
    }

    public GeocoderException(JSONException cause) {
        super(cause);
        this.status = Status.PARSE_ERROR;
    }

    public static GeocoderException forQueryOverLimit() {
        return new GeocoderException(Status.OVER_QUERY_LIMIT, "query limit exceeded");
    }

    public Status getStatus() {
        return status;
    }
}
