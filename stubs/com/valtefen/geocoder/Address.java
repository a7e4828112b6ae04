// Stand-in for the geocoder library's Address: one geocoding result, holding the formatted
// address, the coordinates (Location) and the address components the parsers set.
package com.valtefen.geocoder;

/**
 * The setters store their values as given, without checks, and every field starts as null; the
 * formatted address, intersection, political, ward, neighborhood, premise and the five area levels
 * have no getter, so they can be read back only through toString.
 */
public class Address {

    /** A point on the Earth's surface in degrees. */
    public static class Location {
        public final double latitude;
        public final double longitude;

        public Location(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        public String toString() {
            return latitude + "," + longitude;
        }
    }

    private String formattedAddress;
    private Location location;
    private String streetNumber;
    private String route;
    private String intersection;
    private String political;
    private String country;
    private String countryCode;
    private String administrativeAreaLevel1;
    private String administrativeAreaLevel2;
    private String administrativeAreaLevel3;
    private String administrativeAreaLevel4;
    private String administrativeAreaLevel5;
    private String locality;
    private String ward;
    private String neighborhood;
    private String premise;
    private String postalCode;
    private String postTown;

    public Address() {
    }

    public void setFormattedAddress(String formattedAddress) {
        this.formattedAddress = formattedAddress;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public String getStreetNumber() {
        return streetNumber;
    }

    public void setStreetNumber(String streetNumber) {
        this.streetNumber = streetNumber;
    }

    public String getRoute() {
        return route;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public void setIntersection(String intersection) {
        this.intersection = intersection;
    }

    public void setPolitical(String political) {
        this.political = political;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setAdministrativeAreaLevel1(String administrativeAreaLevel1) {
        this.administrativeAreaLevel1 = administrativeAreaLevel1;
    }

    public void setAdministrativeAreaLevel2(String administrativeAreaLevel2) {
        this.administrativeAreaLevel2 = administrativeAreaLevel2;
    }

    public void setAdministrativeAreaLevel3(String administrativeAreaLevel3) {
        this.administrativeAreaLevel3 = administrativeAreaLevel3;
    }

    public void setAdministrativeAreaLevel4(String administrativeAreaLevel4) {
        this.administrativeAreaLevel4 = administrativeAreaLevel4;
    }

    public void setAdministrativeAreaLevel5(String administrativeAreaLevel5) {
        this.administrativeAreaLevel5 = administrativeAreaLevel5;
    }

    public String getLocality() {
        return locality;
    }

    public void setLocality(String locality) {
        this.locality = locality;
    }

    public void setWard(String ward) {
        this.ward = ward;
    }

    public void setNeighborhood(String neighborhood) {
        this.neighborhood = neighborhood;
    }

    public void setPremise(String premise) {
        this.premise = premise;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getPostTown() {
        return postTown;
    }

    void setPostTown(String postTown) {
        this.postTown = postTown;
    }

    @Override
    public String toString() {
        return "Address{" + formattedAddress
                + ", location=" + location
                + ", streetNumber=" + streetNumber
                + ", route=" + route
                + ", intersection=" + intersection
                + ", premise=" + premise
                + ", neighborhood=" + neighborhood
                + ", ward=" + ward
                + ", locality=" + locality
                + ", postTown=" + postTown
                + ", postalCode=" + postalCode
                + ", areas=[" + administrativeAreaLevel1 + ", " + administrativeAreaLevel2 + ", "
                + administrativeAreaLevel3 + ", " + administrativeAreaLevel4 + ", "
                + administrativeAreaLevel5 + "]"
                + ", political=" + political
                + ", country=" + country + " (" + countryCode + ")}";
    }
}
