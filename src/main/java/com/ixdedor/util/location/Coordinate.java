/*
 * Holds a geographic position with optional accuracy, timestamp, altitude and provider name. It
 * converts to and from Android Location, Parcel, comma-separated text and microdegree integers.
 * Distances and bearings come from Location.distanceBetween. Parceling writes and reads five
 * fields in a fixed order, and makeString emits exactly the text the single-string constructor
 * parses. The provider is not parceled, not written by makeString, and ignored by equals and
 * hashCode.
 */
package com.ixdedor.util.location;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixdedor.util.Logger;
import com.ixdedor.util.Printer;
import com.ixdedor.util.TextUtils;

import java.io.Serializable;

public class Coordinate implements Parcelable, Serializable
{
  static final long serialVersionUID = 2l;

  private static Logger logger = Logger.getLogger("Coordinate");
  double latitude, longitude;
  long timestamp;
  float accuracy;
  /**
   * Default provider name, kept unless a Location or setProvider replaces it; parceled and
   * string-parsed instances always carry this value.
   */
  String provider = "Coordinate";
  float altitude;

  /**
   * Define a creator that acts as a factory to produce Coordinates
   * from within a parcel.
   */
  public static final Parcelable.Creator<Coordinate> CREATOR = new Parcelable.Creator<Coordinate>()
  {
    /**
     * This method produces a Coordinate object that is defined within
     * the parcel.
     *
     * @param in the parcel containing the data
     * @return a Coordinate instance
     */
    public Coordinate createFromParcel(Parcel in)
    {
      // Reads in exactly the order writeToParcel writes: latitude, longitude, accuracy, time,
      // altitude. Changing one side without the other scrambles the fields.
      Coordinate l = new Coordinate();
      l.setLatitude(in.readDouble());
      l.setLongitude(in.readDouble());
      l.setAccuracy(in.readFloat());
      l.setTime(in.readLong());
      l.setAltitude(in.readFloat());

      return l;
    }

    /**
     * this method produces an array of Coordinate objects.
     *
     * @see android.os.Parcelable.Creator#newArray(int)
     */
    public Coordinate[] newArray(int size)
    {
      return new Coordinate[size];
    }
  };

  /**
   * Used by the Parcelable process
   */
  public Coordinate()
  {

  }

  public Coordinate(double latitude, double longitude)
  {
    setLatitude(latitude);
    setLongitude(longitude);
  }

  public Coordinate(double latitude, double longitude, float acc)
  {
    setLatitude(latitude);
    setLongitude(longitude);
    setAccuracy(acc);
  }

  /**
   * Assigns fields directly; altitude stays 0 and provider keeps its default.
   */
  public Coordinate(double latitude, double longitude, float accuracy, long timestamp)
  {
    this.latitude = latitude;
    this.longitude = longitude;
    this.accuracy = accuracy;
    this.timestamp = timestamp;
  }

  /**
   * Copies the provider too; altitude is narrowed from double to float.
   */
  public Coordinate(Location info)
  {
    this.provider = info.getProvider();
    this.latitude = info.getLatitude();
    this.longitude = info.getLongitude();
    this.accuracy = info.getAccuracy();
    this.timestamp = info.getTime();
    this.altitude = (float)info.getAltitude();
  }

  public Coordinate(String latLon)
  {
    // Expects lat,lon[,accuracy[,time[,altitude]]], the format makeString emits; "1.5,-2.25,10"
    // gives latitude 1.5, longitude -2.25 and accuracy 10. Each part passes through
    // TextUtils.removeSpaces before parsing. Fewer than two parts throws
    // ArrayIndexOutOfBoundsException, and a bad number throws NumberFormatException.
    String[] coords = latLon.split(",");
    this.setLatitude(Double.parseDouble(TextUtils.removeSpaces(coords[0])));
    this.setLongitude(Double.parseDouble(TextUtils.removeSpaces(coords[1])));
    if (coords.length > 2)
    {
      this.setAccuracy(Float.parseFloat(TextUtils.removeSpaces(coords[2])));
    }

    if (coords.length > 3)
    {
      setTime(Long.parseLong(TextUtils.removeSpaces(coords[3])));
    }

    if (coords.length > 4)
    {
      setAltitude(Float.parseFloat(TextUtils.removeSpaces(coords[4])));
    }
  }

  public Coordinate(String latitude, String longitude) throws NumberFormatException
  {
    this(Double.parseDouble(latitude), Double.parseDouble(longitude));
  }

  /**
   * Microdegree input: 1500000 and -2250000 become 1.5 and -2.25.
   */
  public Coordinate(int latitudeE6, int longitudeE6)
  {
    this(toDecimal(latitudeE6), toDecimal(longitudeE6));
  }

  public void setLatitude(double latitude)
  {
    this.latitude = latitude;
  }

  public void setLongitude(double longitude)
  {
    this.longitude = longitude;
  }

  public float getAltitude()
  {
    return altitude;
  }

  public void setAltitude(float altitude)
  {
    this.altitude = altitude;
  }

  public float getDistanceYds(Coordinate coord)
  {
    return metersToYards(getDistanceMeters(coord));
  }

  public float getDistanceYds(double lat, double lon)
  {
    return metersToYards(getDistanceMeters(lat, lon));
  }

  public void setAccuracy(float accuracy)
  {
    this.accuracy = accuracy;
  }

  public float getAccuracy()
  {
    return this.accuracy;
  }

  public void setTime(long timestamp)
  {
    this.timestamp = timestamp;
  }

  public long getTime()
  {
    return this.timestamp;
  }

  public long getTimestamp()
  {
    return this.timestamp;
  }

  public String getProvider()
  {
    return this.provider;
  }

  public void setProvider(String p)
  {
    this.provider = p;
  }

  /**
   * Fixed factor of yards per meter; 100 m becomes about 109.36 yd.
   */
  public static float metersToYards(float meters)
  {
    return 1.0936133f * meters;
  }

  public float getDistanceMeters(Coordinate coord)
  {
    return getDistanceMeters(coord.getLatitude(), coord.getLongitude());
  }

  public float getDistanceMeters(double lat, double lon)
  {
    return getDistanceMeters(getLatitude(), getLongitude(), lat, lon);
  }

  /**
   * distanceBetween writes the distance in meters into element 0; a one-element array requests
   * nothing more.
   */
  public static float getDistanceMeters(double lat1, double lon1, double lat2, double lon2)
  {
    float[] result = new float[1];
    Location.distanceBetween(lat1, lon1, lat2, lon2, result);
    if (logger.isDebug()) logger.trace("result from distanceBetween: " + Printer.print(result));
    return result[0];
  }

  public double getLatitude()
  {
    return latitude;
  }

  public double getLongitude()
  {
    return longitude;
  }

  /**
   * @param c The Coordinate to traverse to
   * @return The angle of direction between this coordinate and the one passed in
   */
  public float getBearing(Coordinate c)
  {
    // With three slots, distanceBetween also fills the initial bearing at index 1 and the final
    // bearing at index 2; only the initial bearing, in degrees, is returned.
    float[] results = new float[3];

    Location.distanceBetween(getLatitude(), getLongitude(), c.getLatitude(), c.getLongitude(), results);

    return results[1];
  }

  public static int toE6(double f)
  {
    // Scales degrees by one million and truncates toward zero: 1.5 gives 1500000 and -1.5 gives
    // -1500000. The float literal is widened to double before the multiply.
    return (int) (f * 1000000.0f);
  }

  public static double toDecimal(int e6)
  {
    double dbl = e6;

    return dbl / 1000000.0;
  }

  public int describeContents()
  {
    return 0;
  }

  public void writeToParcel(Parcel parcel, int i)
  {
    // This field order is the contract that createFromParcel mirrors; provider is not written.
    parcel.writeDouble(getLatitude());
    parcel.writeDouble(getLongitude());
    parcel.writeFloat(getAccuracy());
    parcel.writeLong(getTime());
    parcel.writeFloat(getAltitude());
  }

  public String toString()
  {
    // Only latitude and longitude appear, so this string loses accuracy, time and altitude;
    // makeString is the one that round-trips through the String constructor.
    StringBuffer sb = new StringBuffer();
    sb.append(getLatitude());
    sb.append(",").append(getLongitude());
    return sb.toString();
  }

  public Location toLocation()
  {
    // Location takes the provider in its constructor, so a Location built here carries whatever
    // provider this object holds.
    Location l = new Location(getProvider());

    l.setLatitude(getLatitude());
    l.setLongitude(getLongitude());
    l.setAccuracy(getAccuracy());
    l.setTime(getTime());
    l.setAltitude(getAltitude());

    return l;
  }

  public String makeString()
  {
    // Emits all five values in the order the single-string constructor reads them back.
    StringBuffer sb = new StringBuffer();
    sb.append(getLatitude());
    sb.append(",").append(getLongitude());
    sb.append(",").append(getAccuracy());
    sb.append(",").append(getTime());
    sb.append(",").append(getAltitude());
    return sb.toString();
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Coordinate that = (Coordinate) o;

    // Compares every field except provider. Float.compare and Double.compare make NaN equal NaN
    // and 0.0 differ from -0.0.
    if (Float.compare(that.accuracy, accuracy) != 0) return false;
    if (Double.compare(that.latitude, latitude) != 0) return false;
    if (Double.compare(that.longitude, longitude) != 0) return false;
    if (timestamp != that.timestamp) return false;
    if (Float.compare(that.altitude, altitude) != 0) return false;

    return true;
  }

  @Override
  public int hashCode()
  {
    int result;
    long temp;
    temp = Double.doubleToLongBits(latitude);
    result = (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(longitude);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    // Hashes the same five fields that equals compares, so equal coordinates get equal hashes; the
    // +0.0f check maps zero to 0.
    result = 31 * result + (accuracy != +0.0f ? Float.floatToIntBits(accuracy) : 0);
    result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
    result = 31 * result + (altitude != +0.0f ? Float.floatToIntBits(altitude) : 0);
    return result;
  }

}
