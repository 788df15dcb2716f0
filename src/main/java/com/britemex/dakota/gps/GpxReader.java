/*
 * Streams a GPX 1.1 document through Android's SAX helpers and collects each track point under
 * gpx/trk/trkseg/trkpt as a Coordinate. A point is created when its trkpt element opens. The ele
 * and time child elements then fill it in, and it is appended to the list when the element closes.
 * The three listeners therefore share the currentLocation field and rely on that order. The asset
 * overload only opens and closes a stream around the stream overload.
 */
package com.britemex.dakota.gps;

import android.content.Context;
import android.content.res.AssetManager;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.ixdedor.util.Date;
import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;
import com.ixdedor.util.location.Coordinate;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GpxReader {

    private static transient Logger logger = Logger.getLogger(GpxReader.class);

    private static final String NS = "http://www.topografix.com/GPX/1/1";
    private static final String ROOT = "gpx";
    private static final String TRACK = "trk";
    private static final String TRACK_SEG = "trkseg";
    private static final String TRACK_PT = "trkpt";
    private static final String ELEVATION = "ele";
    private static final String TIME = "time";
    private static final String A_LAT = "lat";
    private static final String A_LON = "lon";

    /**
     * Stays null until the first track point closes, so it is still null after parsing a document
     * with no trkpt; repeated parse calls on the same reader keep appending to it.
     */
    private List<Coordinate> locations;

    public List<Coordinate> getLocations() {
        return locations;
    }

    public void parse(final Context ctx, final String assetFileName) throws IOException, SAXException {
        // The stream is closed in finally even when parsing throws, and any points completed
        // before the error stay in locations.
        InputStream is = ctx.getAssets().open(assetFileName, AssetManager.ACCESS_STREAMING);

        try {
            parse(is);
        } finally {
            is.close();
        }
    }

    public void parse(final InputStream is) throws IOException, SAXException {

        // Elements are matched by namespace as well as name, so a file that uses another namespace
        // for these elements yields no points.
        RootElement root = new RootElement(NS, ROOT);
        Element trackPoint = root.getChild(NS, TRACK)
                .getChild(NS, TRACK_SEG)
                .getChild(NS, TRACK_PT);

        trackPoint.setStartElementListener(new StartElementListener() {

            @Override
            public void start(Attributes attributes) {
                // position comes from the trkpt attributes
                String lat = attributes.getValue(A_LAT);
                String lon = attributes.getValue(A_LON);
                currentLocation = new Coordinate(lat, lon);
            }
        });

        trackPoint.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                if (locations == null)
                    locations = new MyList<Coordinate>();

                locations.add(currentLocation);
            }
        });

        Element ele = trackPoint.getChild(NS, ELEVATION);
        ele.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                // Sets the altitude of the point opened by the enclosing trkpt; a body that is not
                // a number makes parseFloat throw and ends the parse.
                currentLocation.setAltitude(Float.parseFloat(body));
            }
        });

        Element time = trackPoint.getChild(NS, TIME);
        time.setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                currentLocation.setTime(new Date(body).getTime());
            }
        });

        Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
    }

    /**
     * The point currently being built: replaced at each trkpt start and read by the ele, time and
     * trkpt end listeners.
     */
    private Coordinate currentLocation;

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("GpxReader{");
        sb.append("locations=").append(locations);
        sb.append('}');
        return sb.toString();
    }


}
