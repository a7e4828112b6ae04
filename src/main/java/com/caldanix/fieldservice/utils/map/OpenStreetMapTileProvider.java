package com.caldanix.fieldservice.utils.map;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

public class OpenStreetMapTileProvider extends UrlTileProvider {

    int counter = 0;

    public OpenStreetMapTileProvider() {
        // Tiles are requested as 256 by 256 pixel images.
        super(256, 256);
    }

    @Override
    public URL getTileUrl(int x, int y, int z) {

        /* Define the URL pattern for the tile images */
        /*
            The subdomain can be a, b or c, so we use [counter % 3].
            This spreads the tile downloads over the different servers.
         */
        String urlFormat = "https://a.tile.openstreetmap.org/%d/%d/%d.png";
        // Round-robin over the subdomains: calls 0, 1, 2, 3 go to a, b, c, a. The initial value is
        // used if no case matches.
        switch (counter % 3) {
            case 0:
                urlFormat = "https://a.tile.openstreetmap.org/%d/%d/%d.png";
                break;
            case 1:
                urlFormat = "https://b.tile.openstreetmap.org/%d/%d/%d.png";
                break;
            case 2:
                urlFormat = "https://c.tile.openstreetmap.org/%d/%d/%d.png";
                break;
        }

        counter++;

        try {
            // The path order is zoom/x/y, so z is formatted first.
            return new URL(String.format(urlFormat, z, x, y));
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
