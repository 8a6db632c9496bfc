/*
 * Converts "lat,lng" text into a Coordinate and measures the great-circle distance between two
 * Coordinates in kilometres. isCoordinate is a format check only, while parseCoordinate does the
 * conversion and turns any failure into an InvalidCoordinateException. The distance uses the
 * spherical law of cosines with a fixed Earth radius.
 */
package com.zallalin.meteoallergie.utils;

public class Maps {
    public static class Coordinate {
        /**
         * Both fields stay at 0,0 when the no-arg constructor is used; the float literal widens to
         * double.
         */
        private double lat = 0.0f;
        private double lng = 0.0f;

        public double getLat() {
            return lat;
        }

        public void setLat(double lat) {
            this.lat = lat;
        }

        public double getLng() {
            return lng;
        }

        public void setLng(double lng) {
            this.lng = lng;
        }

        public Coordinate() {}

        public Coordinate(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
        }

        /**
         * Uses the same comma-separated lat-then-lng order that parseCoordinate splits on.
         */
        public String toString() {
            return lat + "," + lng;
        }
    }

    public static boolean isCoordinate(String s) {
        // Passing this check does not guarantee parsing, because every part is optional: ","
        // matches here, but parseCoordinate rejects it since an empty number cannot be parsed.
        return s != null && s.matches("^[+-]?[0-9]*(\\.[0-9]*)?,[+-]?[0-9]*(\\.[0-9]*)?$");
    }

    public static Coordinate parseCoordinate(String coordinateString) throws InvalidCoordinateException {
        try {
            // A missing comma gives -1, so substring(0, -1) throws; null input throws here too,
            // and the catch turns both into InvalidCoordinateException.
            int separatorPosition = coordinateString.indexOf(',');
            Coordinate coordinate = new Coordinate();
            // Each half is parsed as a float and then widened to double, so only about seven
            // significant digits survive.
            coordinate.setLat(Float.parseFloat(coordinateString.substring(0, separatorPosition)));
            coordinate.setLng(Float.parseFloat(coordinateString.substring(separatorPosition+1)));
            return coordinate;
        } catch (Exception ex) {
            throw new InvalidCoordinateException("Invalid coordinate: '"+coordinateString+"'");
        }
    }

    /**
     * Calculate the distance between two geo points (lat, lng)
     * @param p1 Point 1
     * @param p2 Point 2
     * @return the distance, in km
     */
    public static double getLinearDistance(Coordinate p1, Coordinate p2) {
        double my_lat = Math.toRadians(p1.getLat());
        double my_long= Math.toRadians(p1.getLng());
        double locEx_lat = Math.toRadians(p2.getLat());
        double locEx_long= Math.toRadians(p2.getLng());

        // Math.min clamps rounding drift above 1, which would make acos return NaN for identical
        // points. For example, two points one degree apart on the equator give acos(cos 1°) =
        // 0.01745 rad, times 6372.8 km, which is about 111.2 km.
        double result = Math.acos(Math.min(1.0,
                Math.sin(my_lat)*Math.sin(locEx_lat)
                        + Math.cos(my_lat)*Math.cos(locEx_lat)*
                        Math.cos(Math.abs(my_long-locEx_long))
        )) * 6372.795477598;

        return result;
    }
}
