package com.ixdedor.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Improved date functionality
 */
public class Date {

  private static Logger logger = Logger.getLogger("Date", 3);
  public static final String YYYY_MM_DD = "yyyy-MM-dd";
  public static final String YYYY_MM_DDTHH_MM = "yyyy-MM-dd'T'HH:mm";
  public static final String YYYY_MM_DD__HH_MM = "yyyy-MM-dd HH:mm";
  public static final String YYYY_MM_DD__HH_MM_SS = "yyyy-MM-dd HH-mm-ss";
  public static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd_HH-mm-ss";
  public static final String YYYY_MM_DD_HH_MM_SS_MS = "yyyy-MM-dd_HH-mm-ss.S";
  public static final String DD_S_MMM_S_YYYY = "dd'/'MM'/'yyyy";
  public static final String DD_MMM_HH_MM_PM = "dd MMM hh:mm aaa";
  public static final String DD_MMM_YYYY = "dd MMM yyyy";
  public static final String DD_MMM = "dd MMM";
  public static final String DAY_DD_MMM_YYYY_HH_MM_PM = "EEE dd MMM yyyy hh:mm aaa";
  public static final String DAY_DD_MMM_YYYY_HH_MM_24 = "EEE dd MMM yyyy HH:mm";
  public static final String DAY_DD_MMM_YYYY = "EEE dd MMM yyyy";
  public static final String DAY_DD_MMM = "EEE dd MMM";

  // in English
  private static Hashtable<String, String> props;
  static long MS_IN_MINUTE = 60 * 1000;
  static long MS_IN_HOUR = 60 * MS_IN_MINUTE;
  static long MS_IN_DAY = MS_IN_HOUR * 24;
  static float DAYS_IN_AVG_MONTH = 30.0f;
  /**
   * 30 days is 2,592,000,000 ms, beyond int range, so these values are long.
   */
  static long MS_IN_MONTH = (long) (DAYS_IN_AVG_MONTH * MS_IN_DAY);
  private Calendar cal;
  /**
   * Becomes false only through init or loadString. Dates built from millis, java.util.Date or a
   * Calendar keep true.
   */
  private boolean valid = true;

  /**
   * construct a new date, with the system time
   */
  public Date() {
    cal = Calendar.getInstance();
  }

  /**
   * Construct a new date
   * 
   * @param year
   * @param month
   * @param day
   */
  public Date(int year, int month, int day) {
    init(year, month, day, 0, 0, 0);
  }

  /**
   * Construct a new date
   * 
   * @param year
   * @param month
   * @param day
   * @param hour 24 hour base
   * @param min
   */
  public Date(int year, int month, int day, int hour, int min) {
    init(year, month, day, hour, min, 0);
  }

  /**
   * Construct a new date based on a time value
   * 
   * @param time milliss since 1970
   */
  public Date(long time) {
    cal = Calendar.getInstance();
    cal.setTime(new java.util.Date(time));
  }

  /**
   * Construct a new date based on parsing a string in the format
   * yyyy-mm-dd[ hh:mm:ss]
   * 
   * EG: 2010-04-04 EG: 2010-04-04 14:23:11
   * 
   * @param date
   */
  public Date(String date) {
    loadString(date);
  }

  /**
   * Construct a new date based on a java.util.Date
   * 
   * @param date
   */
  public Date(java.util.Date date) {
    cal = Calendar.getInstance();
    cal.setTime(date);
  }

  /**
   * Clone a date
   * 
   * @param date
   */
  public Date(Date date) {
    // Copies through milliseconds, so the new Date has its own Calendar.
    this(date.getTime());
  }

  /**
   * Create a date from a Calendar
   * 
   * @param date
   */
  public Date(Calendar date) {
    // Only the instant is taken; the given Calendar's time zone and other settings are not carried
    // over.
    this(date.getTimeInMillis());
  }

  /**
   * Add days or hours etc
   * 
   * @param field Calendar.DAY or Calendar.HOUR etc
   * @param value
   */
  public void add(int field, int value) {
    // Calendar.add keeps the day within the new month, e.g. 31 Jan 2003 plus one MONTH gives 28
    // Feb 2003.
    cal.add(field, value);
  }

  /**
   * Return the last date of this month EG: 31-Dec-2001 would return 31
   * 
   * @return the max day of the month
   */
  public int getMaxDayOfMonth() {
    return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
  }

  /**
   * Return the numerical weekday the month starts on. EG 0 == Sunday
   * 
   * @return weekday the month starts on
   */
  public int getFirstDayOfMonth() {
    Calendar firstOfMonth = Calendar.getInstance();
    // Only year, month and day 1 are set; the time of day left from getInstance does not affect
    // DAY_OF_WEEK.
    firstOfMonth.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), Calendar.getInstance().getActualMinimum(
        Calendar.DAY_OF_MONTH));

    // normalise, so that sunday == 0
    return firstOfMonth.get(Calendar.DAY_OF_WEEK) - 1;
  }

  /**
   * create a Date from a facebook birthday in the form MM/DD/YYYY
   * 
   * @param bday
   * @return the parsed Date
   */
  public static Date createFromFacebook(String bday) {
    String[] parts = bday.split("/");
    // The input is month/day/year, so the parts are reordered: "02/16/1980" gives year 1980, month
    // 2, day 16. Fewer than three parts throws ArrayIndexOutOfBoundsException.
    return new Date(Integer.parseInt(parts[2]), Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
  }

  /**
   * @return the age in full years, this date is up to today
   */
  public int getAge() {
    Date now = new Date();
    int age = now.getYear() - getYear();
    // see if it's had its birthday this year yet
    Date thisYearBday = new Date(now.getYear(), this.getMonth(), this.getDay());
    if (now.before(thisYearBday)) {
      // no, subtract one for the full year
      age--;
    }
    return age;
  }

  /**
   * @return to a date format as needed for Navteq
   */
  public String toNavteqDate() {
    // Month and day are not zero-padded, but the time part is. Example: 5 Feb 2009 07:05:09 gives
    // "2009.2.5.07.05.09", which loadString's dotted branch reads back.
    return getYear() + "." + getMonth() + "." + getDay() + "." + toTime(true, true, ".");
  }

  /**
   * Load a string and parse into a date
   * 
   * @param s
   */
  public void loadString(String s) {
    try {
      int d, mo, y;
      int h, m, se = 0;
      int i;

      // Dash form: yyyy-mm-dd, optionally followed by a space or 'T' and a time. The time parts
      // are split by ':' or, as toTimestamp writes them, by '-'. Year and month must each end at a
      // '-'; otherwise substring throws and the date is reported invalid.
      if (s.contains("-") && Character.isDigit(s.charAt(0))) {
        String tmp = s;
        i = tmp.indexOf('-');
        y = Integer.parseInt(tmp.substring(0, i));
        tmp = tmp.substring(i + 1);

        i = tmp.indexOf('-');
        mo = Integer.parseInt(tmp.substring(0, i));
        tmp = tmp.substring(i + 1);

        i = tmp.indexOf(' ');
        if (i == -1) {
          i = tmp.indexOf('T');
        }

        // is this a time field?
        if (i == -1) {
          d = Integer.parseInt(tmp);

          if (logger.isDebug())
            logger.trace("Date(" + s + "): " + y + "," + mo + "," + d);

          init(y, mo, d, 0, 0, 0);
        } else {
          d = Integer.parseInt(tmp.substring(0, i));
          tmp = tmp.substring(i + 1);
          char div = ':';
          i = tmp.indexOf(div);
          if (i == -1) {
            div = '-';
            i = tmp.indexOf(div);
          }

          // if we don't have a HH:MM
          if (i == -1) {
            logger.warn("couldn't parse this date: " + s + ", omitting time...");
            init(y, mo, d, 0, 0, 0);
          } else {
            // we've got a H:M at least
            h = Integer.parseInt(tmp.substring(0, i));
            tmp = tmp.substring(i + 1);

            i = tmp.indexOf(div);
            if (i == -1) {
              m = Integer.parseInt(tmp.substring(0));
            } else {
              m = Integer.parseInt(tmp.substring(0, i));
              tmp = tmp.substring(i + 1);

              // strip off anything after the time, EG: +0000 or timezone string
              if (tmp.indexOf('+') != -1) {
                if (logger.isDebug())
                  logger.trace("ignoring time zone: " + tmp.substring(tmp.indexOf('+')));
                tmp = tmp.substring(0, tmp.indexOf('+'));
              }
              if (tmp.indexOf('-') != -1) {
                if (logger.isDebug())
                  logger.trace("ignoring time zone: " + tmp.substring(tmp.indexOf('-')));
                tmp = tmp.substring(0, tmp.indexOf('-'));
              }

              // A trailing 'Z' and any fraction are also discarded, so "05.123Z" gives 5 seconds.
              tmp = TextUtils.remove(tmp, "Z");
              if (tmp.indexOf(".") != -1) {
                tmp = tmp.substring(0, tmp.indexOf("."));
              }
              se = Integer.parseInt(tmp);
            }

            if (logger.isDebug())
              logger.trace("Date(" + s + "): " + y + "," + mo + "," + d + "," + h + "," + m + "," + se);
            init(y, mo, d, h, m, se);
          }

        }

      } else {
        // Dotted form is six numbers y.m.d.h.m.s, as written by toNavteqDate, e.g.
        // "2009.12.31.23.59.59".
        if (s.indexOf(".") != -1) {
          MyList<String> dts = GenUtils.split(s, ".");
          init(Integer.parseInt(dts.get(0)), Integer.parseInt(dts.get(1)), Integer.parseInt(dts.get(2)),
              Integer.parseInt(dts.get(3)), Integer.parseInt(dts.get(4)), Integer.parseInt(dts.get(5)));
        } else if (s.indexOf("/") != -1) {
          String tmp = s;
          i = tmp.indexOf('/');
          d = Integer.parseInt(tmp.substring(0, i));
          tmp = tmp.substring(i + 1);

          i = tmp.indexOf('/');
          mo = Integer.parseInt(tmp.substring(0, i));
          tmp = tmp.substring(i + 1);

          y = Integer.parseInt(tmp);

          if (logger.isDebug())
            logger.trace("Date(" + s + "): " + y + "," + mo + "," + d);

          init(y, mo, d, 0, 0, 0);
        } else {
          // textual dates, EG: Thu, 16 Feb 2012 09:56:05 +0000
          int[] values = new int[6];
          // Textual form: the first token (the weekday) and anything after the time, such as the
          // zone, are ignored. Tokens 1 to 4 are day, month name, year and hh:mm:ss.
          String[] args = s.split(" ");

          values[2] = Integer.parseInt(args[1]);
          String month = args[2];

          // parse the month
          values[1] = parseMonthName(month);

          // did we successfully parse the month?
          if (values[1] > 0) {
            values[0] = Integer.parseInt(args[3]);

            String time = args[4];
            String[] timeArgs = time.split(":");
            values[3] = Integer.parseInt(timeArgs[0]);
            values[4] = Integer.parseInt(timeArgs[1]);
            values[5] = Integer.parseInt(timeArgs[2]);

            if (logger.isDebug())
              logger.trace("values(" + Printer.printInline(values) + ") args("
                  + Printer.printInline(args) + ") timeArgs("
                  + Printer.printInline(timeArgs) + ")");

            init(values[0], values[1], values[2], values[3], values[4], values[5]);
          } else {
            // parseMonthName gives -1 for an unknown name. This exception is caught below and
            // becomes the invalid-date RuntimeException.
            throw new Exception("Couldn't parse month name: " + month);
          }
        }

      }
    } catch (Exception e) {
      valid = false;

      throw new RuntimeException("This date is invalid (" + s + ")", e);
    }

  }

  /**
   * @return true if this is a valid date
   */
  public boolean isValid() {
    if (logger.isDebug())
      logger.trace("Data.isValid, time(" + getTime() + ") toString: " + this);
    return valid;
  }

  /**
   * @param y
   * @param mo
   * @param d
   */
  public void init(int y, int mo, int d) {
    // Unlike the six-argument init, this keeps the time of day from the moment of the call, and
    // valid checks only the date fields.
    cal = Calendar.getInstance();
    cal.set(Calendar.DATE, d);
    cal.set(Calendar.MONTH, mo - 1);
    cal.set(Calendar.YEAR, y);

    valid = getYear() == y && getMonth() == mo && getDay() == d;

    if (!valid)
      logger.warn("invalid result: d(" + d + ") mo(" + mo + ") y(" + y + ") result(" + toString(true) + ")");

  }

  /**
   * @param y
   * @param mo
   * @param d
   * @param h
   * @param m
   * @param s
   */
  public void init(int y, int mo, int d, int h, int m, int s) {
    boolean ok = true;
    cal = Calendar.getInstance();
    // Zeroing the milliseconds makes the instant depend only on the six arguments, so two dates
    // built from the same fields give the same getTime().
    cal.set(Calendar.MILLISECOND, 0);
    cal.set(Calendar.SECOND, s);
    cal.set(Calendar.MINUTE, m);
    cal.set(Calendar.HOUR_OF_DAY, h);
    cal.set(Calendar.DATE, d);
    cal.set(Calendar.MONTH, mo - 1);
    cal.set(Calendar.YEAR, y);

    if (logger.isDebug())
      logger.trace("Date.init(" + y + "," + mo + "," + d + "," + h + "," + m + "," + s + ")=" + this + ", cal="
          + cal);

    // is it valid?
    valid = getYear() == y && getMonth() == mo && getDay() == d;
    if (valid) {
      if (getHour24() != h || getMinute() != m || getSecond() != s)
        ok = false;
      valid = ok;
    }

    if (!valid) {
      logger.warn("invalid result: d(" + d + "/" + getDay() + ") mo(" + mo + "/" + getMonth() + ") y(" + y + "/"
          + getYear() + ") hour(" + h + "/" + getHour24() + ") min(" + m + "/" + getMinute() + ") sec(" + s + "/"
          + getSecond() + ") result(" + toStringFullDate() + ")");
    }

  }

  /**
   * return a String to be loaded in 'loadString' for saving
   * 
   * @return a String to be loaded in 'loadString' for saving
   */
  public String saveString() {
    return toTimestamp();
  }

  /**
   * Clears the time part, sets to 00:00:00
   */
  public void stripTime() {
    cal.set(Calendar.MILLISECOND, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.HOUR_OF_DAY, 0);
  }

  /**
   * @return the 1-31 day part of the date EG: 11
   */
  public int getDay() {
    return cal.get(Calendar.DAY_OF_MONTH);
  }

  /**
   * 1-7, where 1 is Sunday
   * 
   * @return the 1-7 day number
   */
  public int getDayNum() {
    return cal.get(Calendar.DAY_OF_WEEK);
  }

  /**
   * @return the 0-11 hour part of the date EG: 11
   */
  public int getHour() {
    return cal.get(Calendar.HOUR);
  }

  /**
   * @return the 0-23 hour part of the date EG: 11
   */
  public int getHour24() {
    return cal.get(Calendar.HOUR_OF_DAY);
  }

  /**
   * @return gets the minute; 0-59 EG: 25 means 25 mins
   */
  public int getMinute() {
    return cal.get(Calendar.MINUTE);
  }

  /**
   * @return gets the second; 0-59
   */
  public int getSecond() {
    return cal.get(Calendar.SECOND);
  }

  /**
   * @return gets the a zero-padded day string EG: 01
   */
  public String getDayLeadingZero() {
    int n = getDay();
    return (n >= 10 ? ("" + n) : ("0" + n));
  }

  /**
   * @return the 21st, 22nd, 23rd, 24th etc part of this Date EG: "1st" "8th" "21st"
   */
  public String getDayth() {
    String s;
    int n = getDay();
    // 11, 12 and 13 fall to the default, giving "11th", "12th" and "13th".
    switch (n) {
      case 1:
      case 21:
      case 31:
        s = "st";
        break;

      case 2:
      case 22:
        s = "nd";
        break;

      case 3:
      case 23:
        s = "rd";
        break;

      default:
        s = "th";
        break;
    }
    return n + s;
  }

  /**
   * @return the 1-12 month part of the date EG: for may will return 5
   */
  public int getMonth() {
    return cal.get(Calendar.MONTH) + 1;
  }

  /**
   * @return returns the Calendar underlying
   */
  public Calendar getCalendar() {
    // Returns the internal Calendar, not a copy, so changes made through it change this Date.
    // toCalendar and getCal do the same.
    return cal;
  }

  /**
   * @return the 4-digit year from the date EG: 2004
   */
  public int getYear() {
    return cal.get(Calendar.YEAR);
  }

  /**
   * @return the textual month name for this date
   */
  public String getMonthName() {
    return getMonthName(getMonth());
  }

  /**
   * @param m
   * @return gets the textual month name for an int
   */
  public String getMonthName(int m) {
    String s;
    switch (m) {
      case 1:
        s = i18n("date.jan");
        break;

      case 2:
        s = i18n("date.feb");
        break;

      case 3:
        s = i18n("date.mar");
        break;

      case 4:
        s = i18n("date.apr");
        break;

      case 5:
        s = i18n("date.may");
        break;

      case 6:
        s = i18n("date.jun");
        break;

      case 7:
        s = i18n("date.jul");
        break;

      case 8:
        s = i18n("date.aug");
        break;

      case 9:
        s = i18n("date.sep");
        break;

      case 10:
        s = i18n("date.oct");
        break;

      case 11:
        s = i18n("date.nov");
        break;

      case 12:
        s = i18n("date.dec");
        break;

      default:
        // Out-of-range numbers give "Error(n)" rather than throwing, and parseMonthName never
        // matches it.
        s = "Error(" + m + ")";
        break;
    }
    return s;
  }

  /**
   * @param month full month name
   * @return index in the year of this month
   */
  public int parseMonthName(String month) {
    // loop over all possible months in this year
    for (int i = 1; i <= 12; i++) {
      // Only the short names from getEnglish match, ignoring case, so "FEB" gives 2 while
      // "February" gives -1.
      String mo = getMonthName(i);
      // did it match this month
      if (mo.equalsIgnoreCase(month)) {
        // yes, return the numerical value
        return i;
      }
    }

    return -1;
  }

  /**
   * @return returns the weekday for this date as a String
   */
  public String getDayName() {
    return getDayName(cal.get(Calendar.DAY_OF_WEEK));
  }

  /**
   * @param dayNum
   * @return returns the weekday for This dayNum
   */
  public String getDayName(int dayNum) {
    String s;
    switch (dayNum) {
      case 1:
        s = i18n("date.sun");
        break;

      case 2:
        s = i18n("date.mon");
        break;

      case 3:
        s = i18n("date.tue");
        break;

      case 4:
        s = i18n("date.wed");
        break;

      case 5:
        s = i18n("date.thu");
        break;

      case 6:
        s = i18n("date.fri");
        break;

      case 7:
        s = i18n("date.sat");
        break;

      default:
        s = "Error(" + dayNum + ")";
        break;
    }

    return s;
  }

  /**
   * @return returns the weekday for this date as a String
   */
  public String getShortDayName() {
    return getShortDayName(cal.get(Calendar.DAY_OF_WEEK));
  }

  /**
   * @param dayNum
   * @return returns the weekday for This dayNum
   */
  public String getShortDayName(int dayNum) {
    String s;
    switch (dayNum) {
      case 1:
        s = i18n("date.su");
        break;

      case 2:
        s = i18n("date.mo");
        break;

      case 3:
        s = i18n("date.tu");
        break;

      case 4:
        s = i18n("date.we");
        break;

      case 5:
        s = i18n("date.th");
        break;

      case 6:
        s = i18n("date.fr");
        break;

      case 7:
        s = i18n("date.sa");
        break;

      default:
        s = "Error(" + dayNum + ")";
        break;
    }

    return s;
  }

  /**
   * the first day of the week as a Calendar weekday EG: 1 is sunday, 7 is saturday
   * 
   * @return the first day of the week
   */
  public static int getWeekStart() {
    // getLang always returns "en", so the week starts on Sunday.
    return (getLang().equals("en") ? Calendar.SUNDAY : Calendar.MONDAY);
  }

  /**
   * the last day of the week
   * 
   * @return the last day of the week
   */
  public static int getWeekEnd() {
    return (getLang().equals("en") ? Calendar.SATURDAY : Calendar.SUNDAY);
  }

  /**
   * Move the date by a number of days
   * 
   * @param num
   */
  public Date rollDays(int num) {
    // Days are fixed 24-hour steps in milliseconds, not calendar days, so across a daylight-saving
    // change the time of day shifts by an hour. num*24*60*60 is computed in int, so |num| must
    // stay under 24855 days.
    return rollHours(num * 24);
  }

  /**
   * Move the date by a number of hours
   * 
   * @param num
   */
  public Date rollHours(int num) {
    return rollMins(num * 60);
  }

  /**
   * Move the date by a number of minutes
   * 
   * @param num
   */
  public Date rollMins(int num) {
    return rollSecs(num * 60);
  }

  /**
   * Move the date by a number of seconds
   * 
   * @param num seconds
   */
  public Date rollSecs(long num) {
    // Changes this Date in place and returns it for chaining. getRolledDate copies first so the
    // original is left alone.
    long currentMilis = getTime();
    currentMilis += 1000 * num;

    setTime(currentMilis);
    return this;
  }

  /**
   * Get a new Date that's a certain number of days offset from this date
   * 
   * @param numDays number of days offset. negative values are for before, positive for after
   * @return new Date
   */
  public Date getRolledDate(int numDays) {
    // The copy is made from the millisecond value, so rolling result does not touch this date's
    // Calendar.
    Date result = new Date(getTime());
    result.rollDays(numDays);

    return result;
  }

  /**
   * Get a new Date that's one day after this
   * 
   * @return new Date
   */
  public Date tomorrow() {
    return getRolledDate(1);
  }

  /**
   * Get a new Date that's one day before this
   * 
   * @return new Date
   */
  public Date yesterday() {
    return getRolledDate(-1);
  }

  /**
   * @param m 1-12 month
   * @param y
   * @return days in the given month of the given year
   */
  public static int getDaysInMonth(int m, int y) {
    switch (m) {
      case 1:
      case 3:
      case 5:
      case 7:
      case 8:
      case 10:
      case 12:
        return 31;

      case 2:
        // Gregorian rule: 2000 is a leap year and 1900 is not.
        if (isLeapYear(y))
          return 29;
        else
          return 28;

      case 4:
      case 6:
      case 9:
      case 11:
        return 30;

      default:
        // Months outside 1 to 12 throw rather than return a default.
        throw new RuntimeException("No info for this month type (" + m + ")");
    }
  }

  /**
   * @param year
   * @return true if this is a leap year
   */
  private static boolean isLeapYear(int year) {
    // divisible by four
    return ((year % 4 == 0) && (
    // not divisible by 100
        (year % 100 != 0) ||
        // or divisible by 400
            ((year % 400 == 0))));
  }

  /**
   * @param that
   * @return true if this date is before that date
   */
  public boolean before(Date that) {
    return toCalendar().before(that.toCalendar());
  }

  /**
   * @param that
   * @return true if this date is before or equal to the that date
   */
  public boolean onOrBefore(Date that) {
    // Because equals compares only the day, a later time on the same day still counts as on or
    // before.
    return equals(that) || before(that);
  }

  /**
   * @param that
   * @return true if this date is after that date
   */
  public boolean after(Date that) {
    return toCalendar().after(that.toCalendar());
  }

  /**
   * @param that
   * @return true if this date is after or equal to the that date
   */
  public boolean onOrAfter(Date that) {
    return equals(that) || after(that);
  }

  /**
   * @return true if this date is today
   */
  public boolean isToday() {
    return new Date().equals(this);
  }

  /**
   * @return true if this date is yesterday
   */
  public boolean isYesterday() {
    return new Date().rollDays(-1).equals(this);
  }

  /**
   * @return true if this date is before now
   */
  public boolean isPast() {
    return getTime() < System.currentTimeMillis();
  }

  /**
   * @return true if this date is after now
   */
  public boolean isFuture() {
    return getTime() > System.currentTimeMillis();
  }

  /**
   * @param thatObj
   * @return true if both dates are the same day (ie, ignores the time differences)
   */
  @Override
  public boolean equals(Object thatObj) {
    boolean same = false;
    if (thatObj != null) {
      // cast object
      try {
        // A non-Date argument throws ClassCastException here. It is caught and printed, so equals
        // returns false.
        Date that = (Date) thatObj;
        // compare values
        same = (getDay() == that.getDay() && getMonth() == that.getMonth() && getYear() == that.getYear());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return same;
  }

  /**
   * @param thatObj
   * @return true if both dates are the same date AND the same time (down to minutes)
   */
  public boolean equalsTime(Object thatObj) {
    boolean same = false;
    try {
      if (equals(thatObj)) {
        Date that = (Date) thatObj;
        // toTime(false) has no seconds, so times within the same minute compare equal.
        same = toTime(false).equals(that.toTime(false));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return same;
  }

  /**
   * @return hashcode for this date
   */
  @Override
  public int hashCode() {
    return getYear() * 10000 + getMonth() * 100 + getDay();
  }

  /**
   * Short day-specific formatting of this date EG: Today, Fri, 5 Jul 2004 | Sat, 6 Jul 2004 (tomorrow)
   * 
   * @param includeYears
   * @return the String representation
   */
  public String toStringDate(boolean includeYears) {
    try {
      if (!includeYears) {
        // today, tomorrow or yesterday?
        Date now = new Date();
        if (equals(now)) {
          return i18n("date.to");
        }

        // now moves forward one day, then back two, so the third check is against yesterday.
        now.rollDays(1);
        if (equals(now)) {
          return i18n("date.tm");
        }

        now.rollDays(-2);
        if (equals(now)) {
          return i18n("date.ye");
        }
      }
      String s = getShortDayName() + ", " + getDay() + " " + getMonthName();
      if (includeYears) {
        s += " " + getYear();
      }
      return s;
    } catch (Exception e) {
      // On any failure this logs and returns the text "Error" rather than throwing.
      e.printStackTrace();
      logger.error("Error in toString " + getDay() + "/" + getMonth() + "/" + getYear() + ": " + e.getMessage(), e);
    }
    return "Error";
  }

  /**
   * To String method of the form EG: Fri, 8 May 2003 - 11:26am
   * 
   * @return String representation of this date
   */
  @Override
  public String toString() {
    return toString(true);
  }

  /**
   * To String method of the form EG: Fri, 8 May 2003 - 11:26am or Fri, 8 May - 11:26am
   * 
   * @param years do years
   * @return String representation of this date
   */
  public String toString(boolean years) {
    String result = toStringDate(years);

    if (hasTime()) {
      result += " - " + toTime(false);
    }
    return result;
  }

  /**
   * @return returns a fuller date format than the standard toString() EG: Friday 8th May 2003
   */
  public String toStringFullDate() {
    return getDayName() + " " + getDayth() + " " + getMonthName() + " " + getYear();
  }

  /**
   * @param format
   * @param today
   * @return a suitable String representation of this object
   */
  public String toString(String format, boolean today) {
    if (today) {
      // today, tomorrow or yesterday?
      Date now = new Date();

      // When today is set, only today's date includes a time. Tomorrow and yesterday return just
      // the word, and the format is not used.
      if (equals(now)) {
        return i18n("date.to") + " " + toTime(false);
      }

      // now moves forward one day, then back two, so the third check is against yesterday.
      now.rollDays(1);
      if (equals(now)) {
        return i18n("date.tm");
      }

      now.rollDays(-2);
      if (equals(now)) {
        return i18n("date.ye");
      }

    }
    // create a formatting object suitable for this formatting
    SimpleDateFormat f = new SimpleDateFormat(format);

    // do it
    return f.format(toUtilDate());
  }

  /**
   * @return the java.util.Date representation of this date
   */
  public java.util.Date toUtilDate() {
    return new java.util.Date(getTime());
  }

  /**
   * @return the java.util.Calendar representation of this date
   */
  public Calendar toCalendar() {
    return cal;
  }

  /**
   * @return returns the java.util.Calendar for this date
   */
  public Calendar getCal() {
    return cal;
  }

  /**
   * @return suitable representation for saving EG: 2004-07-01 13-29-15
   */
  public String toTimestamp() {
    // The time part uses '-' rather than ':', e.g. "2004-07-01 13-29-15". loadString's '-'
    // fallback reads this back for saveString.
    return (toString(YYYY_MM_DD__HH_MM_SS, false));
  }

  /**
   * @return suitable representation for saving EG: 2004-07-01 13:29:15.000
   */
  public String toTimestampMS() {
    StringBuffer result = new StringBuffer();
    result.append(getYear());
    result.append("-");
    result.append(pad2(getMonth()));
    result.append("-");
    result.append(pad2(getDay()));

    // hasTime ignores milliseconds, so a date at exactly midnight prints only yyyy-MM-dd.
    if (hasTime()) {
      result.append(" ");
      result.append(pad2(cal.get(Calendar.HOUR_OF_DAY)));
      result.append(":");
      result.append(pad2(cal.get(Calendar.MINUTE)));
      result.append(":");
      result.append(pad2(cal.get(Calendar.SECOND)));
      result.append(".");
      result.append(pad3(cal.get(Calendar.MILLISECOND)));
    }

    return (result.toString());
  }

  /**
   * @return a standard date format for most load operations
   */
  public String toTimestampT() {
    return (toString("yyyy-MM-dd'T'HH:mm", false));
  }

  /**
   * @param num number to 0 pad
   * @return the number padded to be 2 digits long
   */
  private String pad2(int num) {
    return pad(num, 2);
  }

  /**
   * @param num number to 0 pad
   * @return the number padded to be 3 digits long
   */
  private String pad3(int num) {
    return pad(num, 3);
  }

  /**
   * @param num number to pad
   * @param pad size of number of digits
   * @return the number as a string, padded out to the given number of digits
   */
  private String pad(int num, int pad) {
    String result = "";

    // Handles widths up to 4 and assumes num is not negative. For example, pad(5, 3) gives "005"
    // and pad(42, 3) gives "042".
    if (pad >= 2 && num < 10) {
      result += "0";
    }

    if (pad >= 3 && num < 100) {
      result += "0";
    }

    if (pad >= 4 && num < 1000) {
      result += "0";
    }

    result += num;
    return result;
  }

  /**
   * format suitable for file names, eg: 2011-01-31_23-59-12.02
   * 
   * @return format suitable for file names, eg: 2011-01-31_23-59-12.02
   */
  public String toFileDateTime() {
    return (toString(YYYY_MM_DD_HH_MM_SS_MS, false));
  }

  /**
   * format suitable for file names, eg: 2011-01-31
   * 
   * @return format suitable for file names, eg: 2011-01-31
   */
  public String toFileDate() {
    return (toString(YYYY_MM_DD, false));
  }

  /**
   * @return true if there is a time associated with this date (ie, the time part isn't 0:00:00)
   */
  public boolean hasTime() {
    // A time of exactly 00:00:00, as after stripTime or the three-number constructor, counts as no
    // time.
    return cal.get(Calendar.HOUR_OF_DAY) != 0 || cal.get(Calendar.MINUTE) != 0 || cal.get(Calendar.SECOND) != 0;
  }

  /**
   * @param showSeconds
   * @return the time part of the date in the format hh:mm:ss (with am/pm ) EG: 23:59:31
   */
  public String toTime(boolean showSeconds) {
    // getLang always returns "en", so this always gives 12-hour time with am/pm.
    return (toTime(showSeconds, !"en".equals(getLang()), ":"));
  }

  /**
   * @param showSeconds
   * @param is24Hour
   * @param separator
   * @return the time part of the date with or without the seconds, 24 or 12 hour format and with the separator passed
   *         EG: 23.59.31
   */
  public String toTime(boolean showSeconds, boolean is24Hour, String separator) {
    return toTime(showSeconds, is24Hour, separator, true);
  }

  /**
   * @param showSeconds
   * @param is24Hour
   * @param separator
   * @param leadingZeros zero-pad the hour in 24 hour format
   * @return the time part of the date with or without the seconds, 24 or 12 hour format and with the separator passed
   *         EG: 23.59.31
   */
  public String toTime(boolean showSeconds, boolean is24Hour, String separator, boolean leadingZeros) {
    StringBuffer result = new StringBuffer();

    int hour = cal.get(Calendar.HOUR_OF_DAY);
    if (is24Hour == false) {
      // Hour 0 shows as 12, and 13 to 23 drop by 12, while 12 stays 12. So 00:05 is "12:05am" and
      // 12:30 is "12:30pm".
      if (hour == 0) {
        hour = 12;
      } else {
        if (hour > 12) {
          hour -= 12;
        }
      }
    } else {
      if (leadingZeros && hour < 10) {
        result.append(0);
      }
    }

    result.append(hour);
    result.append(separator);

    // adjust minutes
    if (cal.get(Calendar.MINUTE) < 10) {
      result.append(0);
    }
    result.append(cal.get(Calendar.MINUTE));

    if (showSeconds) {
      result.append(separator);
      // adjust seconds
      if (cal.get(Calendar.SECOND) < 10) {
        result.append(0);
      }
      result.append(cal.get(Calendar.SECOND));
    }

    // are we a 12-hour?
    if (is24Hour == false) {
      if (cal.get(Calendar.HOUR_OF_DAY) < 12) {
        result.append("am");
      } else {
        result.append("pm");
      }

    }

    return result.toString();
  }

  /**
   * @return how many months ago this date is (relative to now) eg: 12
   */
  public int getMonthsAgo() {
    Date now = new Date();
    long msDiff = now.getTime() - getTime();

    if (logger.isDebug())
      logger.trace("msDiff(" + msDiff + ") MS_IN_MONTH(" + MS_IN_MONTH + ") months(" + (msDiff / MS_IN_MONTH) + ")");
    // A month is a fixed 30 days (2,592,000,000 ms), so both 45 and 59 days ago give 1. Future
    // dates give negative values.
    return (int) (msDiff / MS_IN_MONTH);
  }

  /**
   * @return how many days ago this date is (relative to now) eg: 12
   */
  public int getDaysAgo() {
    // Division truncates toward zero, so 36 hours ago gives 1 and a future date gives zero or a
    // negative number.
    Date now = new Date();
    long msDiff = now.getTime() - getTime();

    // how many days does this take up?
    return (int) (msDiff / MS_IN_DAY);
  }

  /**
   * @return how many Hours ago this date is (relative to now) eg: 12
   */
  public int getHoursAgo() {
    Date now = new Date();
    long msDiff = now.getTime() - getTime();

    // how many hours does this take up?
    return (int) (msDiff / MS_IN_HOUR);
  }

  /**
   * @return how many minutes ago this date is (relative to now) eg: 12
   */
  public int getMinutesAgo() {
    Date now = new Date();
    long msDiff = now.getTime() - getTime();

    // how many minutes does this take up?
    return (int) (msDiff / MS_IN_MINUTE);
  }

  /**
   * @param locale
   * @return getAGo, but with the exact date |
   */
  public String getExactAgo(Locale locale) {
    String main, ago;
    String s;
    // isPast is a strict comparison, so this exact moment and future dates get a plain toString
    // with no "ago" part.
    if (!isPast()) {
      s = toString();
    } else {

      boolean isEnglish = locale.getLanguage().startsWith("en");

      if (logger.isDebug())
        logger.trace("isEnglish(" + isEnglish + ")");
      // English uses 12-hour time with no leading zero, e.g. "9:05am"; other languages use 24-hour
      // time.
      String time = toTime(false, !isEnglish, ":", false);

      if (logger.isDebug())
        logger.trace("getExactAGo for: " + toString());

      int monthsAgo = getMonthsAgo();
      if (isToday()) {
        if (logger.isDebug())
          logger.trace("isToday");
        main = i18n("date.tago", time);
        ago = getHMAgo();
      } else if (isYesterday()) {
        if (logger.isDebug())
          logger.trace("isYesterday");
        main = i18n("date.yago", time);
        ago = getHMAgo();
      } else if (monthsAgo <= 1) {
        if (logger.isDebug())
          logger.trace("is < 1 month ago (" + monthsAgo + ")");
        // date.xago is "{1} at {0}", so the date comes before the time, e.g. "Fri 05 Jul at
        // 9:05am".
        main = i18n("date.xago", time, toString(Date.DAY_DD_MMM, false));
        ago = i18n("date.dago", getDaysAgo() + "");
      } else {
        if (logger.isDebug())
          logger.trace("is anytime");
        main = i18n("date.xago", time, toString(Date.DAY_DD_MMM, false));
        ago = i18n("date.mago", monthsAgo + "");
      }

      if (logger.isDebug())
        logger.trace("returning main(" + main + ") ago(" + ago + ")");
      s = main + " (" + ago + ")";
    }
    return s;
  }

  /**
   * @return a textual representation of this date relative to now
   */
  public String getAgo() {
    return getAgo(true, false);
  }

  /**
   * @param todayAgo
   * @param showYear
   * @return a textual representation of this date relative to now
   */
  public String getAgo(boolean todayAgo, boolean showYear) {
    return getAgo(todayAgo, showYear, false);
  }

  /**
   * @param todayAgo
   * @param showYear
   * @param showSecs
   * @return a textual representation of this date relative to now EG: Yesterday at 11:25am
   */
  public String getAgo(boolean todayAgo, boolean showYear, boolean showSecs) {
    String s;
    Date now = new Date();
    // after compares full instants, so anything later than this moment shows only its time, even
    // on a later day.
    if (after(now)) {
      s = toTime(false);
    } else {
      int d = 0;
      // count the days back until we reach this date
      if (!now.equals(this)) {
        while (now.after(this) && !now.equals(this)) {
          now.rollDays(-1);
          d++;
        }
      }
      // Example: three days ago gives d = 3 and "3 days ago". A week or more falls back to the
      // full toString.
      if (d == 0) {
        if (todayAgo) {
          s = getHMAgo(showSecs);
        } else {
          String arg = toTime(false);
          s = i18n("date.tago", arg);
        }
      } else if (d == 1) {
        String time = toTime(false);
        s = i18n("date.yago", time);
      } else if (d < 7) {
        String arg = d + "";
        s = i18n("date.dago", arg);
      } else {
        s = toString(showYear);
      }
    }
    return s;
  }

  /**
   * @return return the diff in H/M form, eg: 1h 15m ago
   */
  public String getHMAgo() {
    // Seconds are shown only when this date is less than two minutes before now, or is in the
    // future.
    return getHMAgo(getTime() > System.currentTimeMillis() - 2 * 60 * 1000);
  }

  /**
   * @return return the diff in H/M form, eg: 1h 15m ago
   */
  public String getHMAgo(boolean showSecs) {
    String s;
    Date now = new Date();
    // The difference is taken in whole seconds. Example: 4,500 s ago gives 75 minutes, so h = 1
    // and the text is "1h 15m ago".
    int diffSecs = (int) (now.cal.getTime().getTime() / 1000 - cal.getTime().getTime() / 1000);
    int diffMins = diffSecs / 60;

    // With seconds shown, anything under 10 s reads as "Just now"; without seconds, anything under
    // a minute does.
    if (showSecs && diffSecs < 10) {
      s = i18n("date.just");
    } else if (!showSecs && diffMins == 0) {
      s = i18n("date.just");
    } else {
      if (logger.isDebug())
        logger.trace("diffMins(" + diffMins + ") now(" + now + ") this(" + toString(true) + ")");
      int h = diffMins / 60;
      if (h == 0) {
        if (logger.isDebug())
          logger.trace("diffSecs: " + diffSecs);
        if (showSecs && diffSecs < 60) {
          s = i18n("date.hagos", "" + diffSecs);
        } else {
          String min = diffMins + "";
          s = i18n("date.hagom", min);
        }
      } else {
        String[] args = {h + "", (diffMins - (h * 60)) + ""};
        s = i18n("date.hago", args);
      }
    }
    return s;
  }

  /**
   * @return true if we're further away than 1 day from now
   */
  public boolean isBeyondAgo() {
    // Whole days truncate, so this is true only from 48 hours back; 47 hours gives 1 and false.
    return getDaysAgo() > 1;
  }

  /**
   * @return the time a tad more accuratly than an int :-)
   */
  public long getTime() {
    return cal.getTime().getTime();
  }

  /**
   * @param l set the time of this cal
   */
  public void setTime(long l) {
    cal.setTime(new java.util.Date(l));
  }

  /**
   * @param colonDelimited
   * @return set the time part of this Date EG: 23:59:59 to 11:25:00
   */
  public Date setTime(String colonDelimited) {
    Time time = new Time(colonDelimited);
    setTime(time.getHours(), time.getMinutes(), time.getSeconds());

    return this;
  }

  /**
   * @param h
   * @param m
   * @return set the time part of this Date EG: 23:59:59 to 11:25:00 defaults seconds to 0
   */
  public Date setTime(int h, int m) {
    return setTime(h, m, 0);
  }

  /**
   * @param h
   * @param m
   * @param s
   * @return set the time part of this Date EG: 23:59:59 to 11:25:00
   */
  public Date setTime(int h, int m, int s) {
    // The lenient Calendar rolls out-of-range values over, e.g. h = 25 moves to 01:00 the next
    // day. Milliseconds and valid are left as they were.
    cal.set(Calendar.HOUR_OF_DAY, h);
    cal.set(Calendar.MINUTE, m);
    cal.set(Calendar.SECOND, s);

    return this;
  }

  /**
   * @param key
   * @return i18nne
   */
  protected String i18n(String key) {
    // Looks the key up in the built-in English table; a missing key gives null from Hashtable.get.
    return getEnglish().get(key);
  }

  /**
   * @param key
   * @param arg
   * @return i18nne
   */
  private String i18n(String key, String arg) {
    return TextUtils.replace(i18n(key), "{0}", arg);
  }

  /**
   * @param key
   * @param arg
   * @param arg2
   * @return i18n
   */
  private String i18n(String key, String arg, String arg2) {
    return i18n(key, new String[] {arg, arg2});
  }

  /**
   * @param key
   * @param args
   * @return i18n
   */
  private String i18n(String key, String[] args) {
    String result = i18n(key);
    for (int i = 0; i < args.length; i++) {
      String arg = args[i];
      // Placeholders are numbered by position in args: {0} is args[0] and {1} is args[1].
      result = TextUtils.replace(result, "{" + i + "}", arg);
    }
    return result;
  }

  /**
   * @return lang
   */
  private static String getLang() {
    return "en";
  }

  /**
   * @param key
   * @return the english equivalent of key
   */
  public static String getDateString(String key) {
    return getEnglish().get(key);
  }

  /**
   * @return english properties
   */
  private static Hashtable<String, String> getEnglish() {
    // The table is built on first use and then shared by all instances.
    if (props == null) {
      props = new Hashtable<String, String>();

      props.put("date.just", "Just now");
      props.put("date.tm", "Tomorrow");
      props.put("date.to", "Today");
      props.put("date.ye", "Yesterday");
      props.put("date.tago", "Today at {0}");
      props.put("date.yago", "Yesterday at {0}");
      props.put("date.xago", "{1} at {0}");
      props.put("date.dago", "{0} days ago");
      props.put("date.mago", "{0} months ago");
      props.put("date.hago", "{0}h {1}m ago");
      props.put("date.hagom", "{0}m ago");
      props.put("date.hagos", "{0}s ago");

      props.put("date.sun", "Sunday");
      props.put("date.mon", "Monday");
      props.put("date.tue", "Tuesday");
      props.put("date.wed", "Wednesday");
      props.put("date.thu", "Thursday");
      props.put("date.fri", "Friday");
      props.put("date.sat", "Saturday");

      props.put("date.su", "Sun");
      props.put("date.mo", "Mon");
      props.put("date.tu", "Tue");
      props.put("date.we", "Wed");
      props.put("date.th", "Thu");
      props.put("date.fr", "Fri");
      props.put("date.sa", "Sat");

      props.put("date.jan", "Jan");
      props.put("date.feb", "Feb");
      props.put("date.mar", "Mar");
      props.put("date.apr", "Apr");
      props.put("date.may", "May");
      props.put("date.jun", "Jun");
      props.put("date.jul", "Jul");
      props.put("date.aug", "Aug");
      props.put("date.sep", "Sep");
      props.put("date.oct", "Oct");
      props.put("date.nov", "Nov");
      props.put("date.dec", "Dec");
    }
    return props;
  }

  /**
   * @param that
   * @return returns number of seconds difference
   */
  public int secsDiff(Date that) {
    long msDiff = Math.abs(this.getTime() - that.getTime());
    // Rounds to the nearest second: 1,499 ms gives 1 and 1,500 ms gives 2.
    return Math.round(msDiff / 1000.0f);
  }

  /**
   * @param that
   * @return returns number of minutes difference
   */
  public int minsDiff(Date that) {
    long msDiff = Math.abs(this.getTime() - that.getTime());
    return Math.round(msDiff / (1000.0f * 60));
  }

  /**
   * @param that
   * @return returns signed number of minutes difference
   */
  public int minsDiffSigned(Date that) {
    // Positive when that is later than this. 90,000 ms is 1.5 minutes and rounds to 2, while
    // -90,000 ms rounds to -1.
    long msDiff = that.getTime() - this.getTime();
    return Math.round(msDiff / (1000.0f * 60));
  }

  /**
   * @param that
   * @return returns number of hours difference
   */
  public int hoursDiff(Date that) {
    long msDiff = Math.abs(this.getTime() - that.getTime());
    return Math.round(msDiff / (1000.0f * 60 * 60));
  }

  // //// TEST METHODS

  public static void main(String[] args) {
    runTests();
  }

  /**
   * For init and the dash, dotted and textual string forms, checks that real dates are valid and
   * impossible ones come out invalid. Returns false at the first failure.
   */
  public static boolean runTests() {
    boolean passed = true;
    try {
      Date d = new Date(2003, 1, 31);
      if (!d.isValid()) {
        throw new Exception("Problem parsing date 1: " + d);
      }
      d = new Date(1920, 12, 31);
      if (!d.isValid()) {
        throw new Exception("Problem parsing date 2: " + d);
      }
      d = new Date(2003, 1, 31, 11, 59);
      if (!d.isValid()) {
        throw new Exception("Problem parsing date 3: " + d);
      }
      // February 2003 has 28 days, so 31 Feb rolls into March and must come out invalid.
      d = new Date(2003, 2, 31);
      if (d.isValid()) {
        throw new Exception("Problem parsing date 4: " + d);
      }

      d = new Date("2011-12-31T21:35:21+00:00");
      if (!d.isValid()) {
        throw new Exception("Problem parsing date 5: " + d);
      }
      d = new Date("2011-02-31T21:35:21+00:00");
      if (d.isValid()) {
        throw new Exception("Problem parsing date 6: " + d);
      }

      d = new Date("2009.12.31.23.59.59");
      if (!d.isValid()) {
        throw new Exception("Problem parsing date 7: " + d);
      }
      d = new Date("2009.02.31.23.59.59");
      if (d.isValid()) {
        throw new Exception("Problem parsing date 8: " + d);
      }

      d = new Date("Thu, 16 Feb 2012 09:56:05 +0000");
      if (!d.isValid()) {
        throw new Exception("Problem parsing date 9: " + d);
      }
      d = new Date("Thu, 30 Feb 2012 09:56:05 +0000");
      if (d.isValid()) {
        throw new Exception("Problem parsing date 10: " + d);
      }

    } catch (Exception e) {
      logger.error(e.getMessage(), e);
      e.printStackTrace();
      passed = false;
    }

    return passed;
  }
}
