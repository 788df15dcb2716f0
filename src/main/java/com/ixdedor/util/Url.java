/*
 * Models a URL as a path plus an ordered list of name/value query parameters and an optional
 * anchor, and renders them back with toString. The constructor and setPath split the text at "?"
 * and "&", and each piece goes through addArg(String), which splits at "=" and "#". Values added
 * with addArg have spaces turned into "+", while setArg stores a replacement value as given. The
 * CharSequence methods delegate to toString. Comparing two Urls sorts their parameter lists by
 * name in place before comparing the rendered strings.
 */
package com.ixdedor.util;

import com.ixdedor.util.data.LabelValue;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;

public class Url implements CharSequence {

    public static final String ISO = "ISO-8859-1";
    /**
     * Charset name passed to URLEncoder by addArgUTF.
     */
    public static final String UTF = "UTF-8";

    private static Logger logger = Logger.getLogger("Url");

    String path;
    /**
     * Keeps insertion order and allows repeated names; addArg appends while setArg collapses
     * duplicates.
     */
    MyList<LabelValue> params;
    /**
     * Filled from a "#" inside a parsed argument value or by setAnchor, and always rendered last.
     */
    protected String anchor;

    /**
     * When non-null, rendered as a final "name=" with no value.
     */
    protected String openEndArg;

    public Url(CharSequence path) {
        // Must exist before initPath, which adds the parsed arguments to it.
        params = new MyList<>();
        initPath(path);
    }

    private void initPath(CharSequence path) {
        // Null or empty input leaves path null and adds no arguments.
        if (path == null || path.equals("")) return;
        try {
            this.path = extractPageName(path);
            String args[] = extractPageArgs(path);
            for (int i = 0; i < args.length; i++) {
                String arg = args[i];
                addArg(arg);
            }
        } catch (Exception e) {
            // Parse failures are printed and swallowed, so the Url may be only partly filled.
            e.printStackTrace();
        }
    }

    /**
     * Replaces the path and adds any params from the given url to the existing ones.
     */
    public Url setPath(CharSequence url) {
        // Arguments are appended to the existing ones, so a name present in both ends up twice.
        initPath(url);
        return this;
    }

    public static String extractPageName(CharSequence pageWithArgs) throws Exception {
        try {
            StringTokenizer tok = new StringTokenizer(pageWithArgs.toString(), "?");
            // "page.jsp?a=1" gives "page.jsp"; an empty string makes nextToken fail and is
            // rethrown with the input.
            return tok.nextToken();
        } catch (Exception e) {
            throw new Exception("Could not extract page name from this string (" + pageWithArgs + "): " + e);
        }
    }

    public static String[] extractPageArgs(CharSequence pageWithArgs) throws Exception {
        try {
            int queryStartIndex = pageWithArgs.toString().indexOf("?");
            // "p?a=1&b=2" gives ["a=1", "b=2"], and no "?" gives an empty array; "p?" gives [""],
            // which addArg then skips as blank.
            return queryStartIndex < 0 ? new String[0] :
                    pageWithArgs.subSequence(queryStartIndex + 1, pageWithArgs.length()).toString().split("&");
        } catch (Exception e) {
            throw new Exception("Could not extract arguments from this string (" + pageWithArgs + "):" + e);
        }
    }

    /**
     * Returns a normalised form of the path, with the default port ":80" removed.
     */
    public String getNormalisedUrl() {
        // Only the path is rewritten; arguments are not included.
        return TextUtils.replace(path, ":80", "");
    }

    public List<LabelValue> getArgList() {
        // Returns the live list, so changes to it alter this Url.
        return params;
    }

    /**
     * @param nameEqualsValue an argument like "name=value", optionally followed by "#anchor"
     */
    public Url addArg(String nameEqualsValue) {
        if (!GenUtils.isBlank(nameEqualsValue)) {
            // "a=b=c" keeps name "a" and value "b" and drops the rest; "name=" gives an empty
            // value; "a=1#top" gives value "1" and anchor "top".
            StringTokenizer tok = new StringTokenizer(nameEqualsValue, "=");
            // Reached when the text consists only of "=" characters.
            if (!tok.hasMoreTokens()) {
                logger.warn("Can't split this arg: " + nameEqualsValue);
            } else {
                String name = tok.nextToken();
                String val = "";
                if (tok.hasMoreTokens()) {
                    val = tok.nextToken();
                    if (val.contains("#")) {
                        // extract anchor
                        StringTokenizer tok2 = new StringTokenizer(val, "#");
                        val = tok2.nextToken();
                        anchor = tok2.nextToken();
                    }
                }
                // Goes through encode, so spaces in the value become "+".
                return addArg(name, val);
            }
        }
        return this;
    }

    public Url addArg(String name, int value) {
        return addArg(name, "" + value);
    }

    public Url addArg(String name, float value) {
        return addArg(name, "" + value);
    }

    public Url addArg(String name, CharSequence value) {
        // A null value adds nothing; a repeated name is appended rather than replaced.
        if (value != null) {
            if (params == null) {
                params = new MyList<LabelValue>();
            }
            params.add(new LabelValue(name, encode(value)));
        }
        return this;
    }

    public Url addArgUTF(String name, CharSequence value) {
        try {
            if (!GenUtils.isBlank(value)) {
                // URLEncoder already turns spaces into "+", so the later encode step finds none;
                // values that GenUtils.isBlank reports as blank are skipped.
                return addArg(name, URLEncoder.encode(value.toString(), UTF));
            }
        } catch (UnsupportedEncodingException e) {
            logger.error(e.getMessage(), e);
        }
        return this;
    }

    /**
     * Replaces spaces with "+".
     */
    public static String encode(CharSequence str) {
        if (str == null) {
            return null;
        } else {
            // Only spaces change: "a b" becomes "a+b".
            return TextUtils.replace(str.toString(), " ", "+");
        }
    }

    public Url setArg(String name, int value) {
        return setArg(name, "" + value);
    }

    public Url setArg(String name, float value) {
        return setArg(name, "" + value);
    }

    public Url setArg(String name, String value) {
        // The first matching entry is replaced in place with the value unencoded, and later
        // matches are removed; when none match, the value is appended through addArg and encoded.
        boolean placed = false;
        if (params != null) {
            for (int i = 0; i < params.size(); i++) {
                LabelValue pair = params.get(i);
                if (pair.getLabel().equals(name)) {
                    if (placed == true) {
                        params.remove(i);
                        // Steps back so the element shifted into slot i is checked next.
                        i--;
                    } else {
                        params.set(i, new LabelValue(name, value));
                        placed = true;
                    }
                }
            }
        }
        if (placed == false) {
            // not found, so add a new one...
            addArg(name, value);
        }
        return this;
    }

    public boolean hasArg(String name) {
        if (params != null) {
            for (int i = 0; i < params.size(); i++) {
                LabelValue pair = params.get(i);
                if (pair.getLabel().equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getArgValue(String name) {
        LabelValue arg = getArg(name);
        // Returns the first entry with this name, or null when there is none.
        return (arg == null ? null : arg.getValue());
    }

    public int getArgValueInt(String name) {
        // Stays -1 when the argument is absent or not an integer, the same result as a stored
        // "-1".
        int i = -1;
        LabelValue arg = getArg(name);
        if (arg != null) {
            try {
                i = Integer.parseInt(arg.getValue());
            } catch (NumberFormatException e) {
                logger.error(e.getMessage(), e);
            }
        }
        return i;
    }

    private LabelValue getArg(String name) {
        if (params != null) {
            for (int i = 0; i < params.size(); i++) {
                LabelValue value = params.get(i);
                if (value.getLabel().equals(name)) {
                    return value;
                }
            }
        }
        return null;
    }

    public Url removeArg(String name) {
        if (params != null) {
            for (int i = 0; i < params.size(); i++) {
                LabelValue pair = params.get(i);
                if (pair.getLabel().equals(name)) {
                    params.remove(i);
                    // Steps back so the element that shifted down is not skipped.
                    i--;
                }
            }
        }
        return this;
    }

    public void setAnchor(String anchor) {
        this.anchor = anchor;
    }

    public String getArgs() {
        StringBuilder result = new StringBuilder();
        if (params != null || openEndArg != null) {
            int size = 0;
            if (params != null) {
                size = params.size();
                for (int i = 0; i < size; i++) {
                    // Example: a=1, b=2, openEndArg "q" and anchor "top" render as
                    // "a=1&b=2&q=#top".
                    if (i != 0) {
                        result.append(getAmp());
                    }
                    LabelValue nv = params.get(i);
                    result.append(nv.getLabel());
                    result.append("=");
                    result.append(nv.getValue());
                }
            }
            if (openEndArg != null) {
                // size is 0 when there are no params, which avoids a leading separator.
                if (size != 0) {
                    result.append(getAmp());
                }
                result.append(openEndArg);
                result.append("=");
            }
        }
        if (anchor != null) {
            result.append("#");
            result.append(anchor);
        }
        return result.toString();
    }

    public String getPath() {
        return this.path;
    }

    public String getPage() {
        // "/app/page.jsp" gives "page.jsp"; with no slash, lastIndexOf returns -1 and the whole
        // path is returned.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append(this.path);
        String args = getArgs();
        // An anchor alone still adds "?", giving "path?#top"; a null path renders as "null".
        if (!GenUtils.isBlank(args)) {
            result.append("?");
            result.append(args);
        }
        try {
            return result.toString();
        } catch (Exception e) {
            logger.error("Exception (" + result.toString() + ")", e);
        }
        return result.toString();
    }

    public String getAmp() {
        // Separator placed between arguments by getArgs.
        return "&";
    }

    @Override
    public char charAt(int i) {
        // Each call rebuilds the whole string, so looping over charAt repeats that work for every
        // character.
        return toString().charAt(i);
    }

    @Override
    public int length() {
        return toString().length();
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return this.toString().subSequence(start, end);
    }

    /**
     * This overload does not override Object.equals, so hash-based collections do not use it. It
     * reorders the parameters of both Urls.
     */
    public boolean equals(Url that) {
        return this.alphaString().equals(that.alphaString());
    }

    /**
     * @param u1 is the first url
     * @param u2 is the 2nd
     * @return true if the two are equal
     */
    public static boolean equals(CharSequence u1, CharSequence u2) {
        // Both strings are parsed into fresh Urls, so neither caller object is reordered.
        return new Url(u1).equals(new Url(u2));
    }

    /**
     * @return a representation of this url which is always the same when the URL
     * represents the same url.
     */
    private String alphaString() {
        // Sorts this Url's own list, so later toString calls show the sorted order. Only names are
        // compared, so the relative order of values under a repeated name still affects the
        // result.
        this.params.sort(new Comparator<LabelValue>() {
            @Override
            public int compare(LabelValue a1, LabelValue a2) {
                return a1.getLabel().compareTo(a2.getLabel());
            }
        });
        if (logger.isDebug()) {
            logger.debug("sorted params: " + params);
        }

        return toString();
    }

}
