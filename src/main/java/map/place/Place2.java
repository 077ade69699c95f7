/*
 * Serializable value for one place: title, address, coordinates, distance and two image paths.
 * MapSearchFragment returns it under the "place" extra, and its natural order is by distance.
 */
package map.place;

import java.io.Serializable;

public class Place2 implements Serializable, Comparable<Place2> {

    private String address;
    private double latitude;
    private double longitude;
    private String title;

    private double distance;

    private String originalPath;
    private String thumbnailPath;

    /**
     * Leaves the strings null and the numbers at 0, which is what MapSearchFragment's initial
     * selection holds.
     */
    public Place2() {

    }

    /**
     * Both distances are cut to int before comparing, so the fraction is dropped. For example, 2.9
     * and 2.1 both become 2 and compare equal, while 3.0 sorts after 2.9.
     */
    @Override
    public int compareTo(Place2 another) {
        // ascending order by distance
        return Integer.valueOf((int) distance).compareTo((int) another.distance);

    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public String getTitle() {
        return title;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return "MXPlace{" +
                "title='" + title + '\'' +
                ", address='" + address + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", distance=" + distance +
                ", originalPath='" + originalPath + '\'' +
                ", thumbnailPath='" + thumbnailPath + '\'' +
                '}';
    }

}
