/*
 * Turns arbitrary objects into readable, multi-line debug strings, and logs call stacks and
 * UI-thread checks. The print(Object) entry point picks an overload by runtime type, and the
 * container overloads call back into it for each element, so nested lists, maps, arrays, JSON
 * values, directories and view trees render recursively. Maps, arrays, files and view groups pass
 * an indent level down through pad so nested entries sit further right. All methods are static,
 * and the only shared state is the logger, which receives warnings for unreadable elements and the
 * stack and thread reports.
 */
package com.ixdedor.util;

import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.telephony.SmsMessage;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.ixdedor.util.data.LabelValue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Printer {
    /**
     * Shared by every method for warnings, traces and stack output.
     */
    private static Logger logger = Logger.getLogger("Printer");

    /**
     * Dispatches on runtime type in the order listed, so the first matching branch wins:
     * LayoutParams is checked before View, and ViewGroup instances reach their own overload
     * through print(View). Types with no branch here, such as Bundle, Throwable or Location, fall
     * through to toString followed by the class, e.g. an Integer 7 gives "7 (class
     * java.lang.Integer)". A null input returns null rather than a string.
     */
    public static String print(Object o) {
        return o == null ? null :
                o instanceof List ?           print((List) o) :
                o instanceof Enumeration ?    print((Enumeration)o) :
                o instanceof Map ?            print((Map) o, "\n") :
                o instanceof Object[] ?       print((Object[]) o) :
                o instanceof int[] ?          print((int[]) o) :
                o instanceof char[] ?         print((char[]) o) :
                o instanceof byte[] ?         print((byte[]) o) :
                o instanceof float[] ?        print((float[]) o) :
                o instanceof File ?           print((File) o) :
                o instanceof Header ?         print((Header) o) :
                o instanceof android.util.Pair ? print((android.util.Pair) o) :
                o instanceof LabelValue ?     print((LabelValue) o) :
                o instanceof HttpResponse ?   print((HttpResponse) o) :
                o instanceof JSONArray ?      print((JSONArray) o) :
                o instanceof JSONObject ?     print((JSONObject) o) :
                o instanceof ViewGroup.LayoutParams ? print((ViewGroup.LayoutParams) o) :
                o instanceof View ?           print((View) o) :
                o instanceof LruCache ?       print((LruCache) o) :
                o instanceof Intent ?         print((Intent) o) :
                o instanceof Camera.Size ?    print((Camera.Size) o) :
                                              o.toString() + " (" + o.getClass() + ")";
    }

    /**
     * Reports whether the value is one of the container kinds that have a multi-element layout. It
     * picks inline formatting in printInline(Object[]) and flags containers that lose their
     * indentation in print(Object, int).
     */
    private static boolean isCollection(Object o) {
        boolean r = false;
        if (o != null) {
            if (o instanceof Map)
                r = true;
            else if (o instanceof Object[])
                r = true;
            else if (o instanceof List)
                r = true;
            else if (o instanceof Enumeration)
                r = true;
            else if (o instanceof JSONArray)
                r = true;
        }
        return r;
    }

    /**
     * Indent-aware variant used by the map and array printers for their values. Only maps and
     * object arrays carry the indent further; every other value goes through print(Object) at
     * column zero.
     */
    private static String print(Object o, int indent) {
        String r;
        if (o == null)
            r = null;
        else if (o instanceof Map)
            r = print((Map) o, "\n", indent);
        else if (o instanceof Object[])
            r = print((Object[]) o, indent);
        else {
            // The isDebug test comes first, so the && short-circuits and isCollection only runs
            // when debugging is on.
            if (logger.isDebug() && isCollection(o))
                logger.trace("no indentable method made yet for " + o.getClass());
            r = print(o);
        }
        return r;
    }

    /**
     * Single-line counterpart to print(Object). Lists and object arrays join their elements with
     * commas, a Hashtable uses ", " as its entry divider, and int arrays reuse print(int[]), which
     * already lists values on one line. Any other Map, such as a HashMap, takes the toString
     * branch.
     */
    public static String printInline(Object o) {
        return o == null ? null :
                o instanceof List ?           printInline((List) o) :
                o instanceof Hashtable ?      print((Hashtable) o, ", ") :
                o instanceof Object[] ?       printInline((Object[]) o) :
                o instanceof int[] ?          print((int[]) o) :
                                              o.toString() + " (" + o.getClass() + ")";
    }

    /**
     * Each element is fetched with getJSONObject, so only object elements render. For any other
     * element the JSONException is logged and its text is written in place of the value, which
     * keeps the index sequence complete. The leading newline puts the header on its own line when
     * this output is embedded in another printout.
     */
    private static String print(JSONArray l) {
        String r = "\nJSONArray(";
        if (l == null)
            r += "null)";
        else {
            r += l.length() + "):";
            for (int k=0; k < l.length(); ++k) {
                try {
                    JSONObject el = l.getJSONObject(k);
                    r += "\n[" + k + "]=" + print(el);
                } catch (JSONException e) {
                    logger.warn(e.getMessage());
                    r += "\n[" + k + "]= [" + e + "]";
                }
            }
        }
        return r;
    }

    /**
     * Values go back through print(Object), so nested JSONObject and JSONArray values expand
     * recursively, while strings and numbers use the toString fallback with their class. A failure
     * reading one key is logged and recorded inline, and the loop continues with the next key.
     */
    public static String print(JSONObject hash) {
        String r = "\nJSONObject(";
        String div = "\n";
        if (hash == null)
            r += "null)";
        else {
            r += hash.length() + "):";
            for (Iterator<String> keys = hash.keys(); keys.hasNext();) {
                String key = keys.next();
                try {
                    r += div + "[" + key + "]=" + print(hash.get(key));
                } catch (Exception e) {
                    logger.warn(e.getMessage(), e);
                    r += div + "[" + key + "]= [" + e + "]";
                }
            }
        }
        return r;
    }

    /**
     * Produces "List(n):" followed by one "[k]=value" line per element, each value formatted by
     * print(Object). An empty list gives just "List(0):".
     */
    private static String print(List l) {
        String r = "List(";
        if (l == null)
            r += "null)";
        else {
            r += l.size() + "):";
            for (int k=0; k < l.size(); ++k) {
                Object el = l.get(k);
                r += "\n[" + k + "]=" + print(el);
            }
        }
        return r;
    }

    /**
     * Returns null for a null enumeration rather than a marker string. The enumeration is
     * consumed, so it has no elements left after this call.
     */
    private static String print(Enumeration en) {
        String r = null;
        if (en != null) {
            r = "Enumeration: ";
            while (en.hasMoreElements()) {
                Object o = en.nextElement();
                r += "\n" + print(o);
            }
        }
        return r;
    }

    /**
     * Elements are read from the snapshot rather than through cache.get, so printing does not
     * count as hits or misses and leaves the header statistics as they were. Contents are numbered
     * from zero in snapshot iteration order, and the counters are read after the loop.
     */
    private static String print(LruCache cache) {
        String r = "";
        StringBuilder contents = new StringBuilder();
        Map snapshot = cache.snapshot();
        int i=0;
        for (Object key : snapshot.keySet()) {
            contents.append("\n[").append(i++).append("]: (");
            contents.append(key).append("): ");
            contents.append(print(snapshot.get(key)));
        }
        r = "\ncache(" + cache.size() + "): created(" + cache.createCount() + ") evicted(" + cache.evictionCount() + ") hit(" + cache.hitCount() + ") miss(" + cache.missCount() + ")";
        r += " contents: " + contents.toString();
        return r;
    }

    /**
     * Uses the same header as print(List), but puts the elements on one line separated by commas.
     * For example, a list of "a" and "b" gives "List(2):a (class java.lang.String),b (class
     * java.lang.String)".
     */
    private static String printInline(List l) {
        String r = "List(";
        if (l == null)
            r += "null)";
        else {
            r += l.size() + "):";
            for (int k=0; k < l.size(); ++k) {
                Object el = l.get(k);
                if (k != 0)
                    r += ",";
                r += print(el);
            }
        }
        return r;
    }

    /**
     * Starts at indent 0. The divider goes before every entry, so "\n" gives one entry per line
     * and ", " keeps all entries on one line.
     */
    public static String print(Map h, String div) {
        return print(h, div, 0);
    }

    /**
     * Each entry is written as divider, padding, "[key]=" and then the value printed one level
     * deeper, so a nested map or array shows its own entries further indented. Entries appear in
     * the map's own iteration order.
     */
    public  static String print(Map h, String div, int indent) {
        String r = null;
        if (h == null)
            r = "Map: null";
        else {
            r = "Map[" + h.getClass() + "](" + h.size() + "):";
            for (Iterator k=h.keySet().iterator(); k.hasNext(); ) {
                Object key = k.next();
                Object val = h.get(key);
                r += div + pad(indent) + "[" + key + "]=";
                r += print(val, indent+1);
            }
        }
        return r;
    }

    public static String print(Object[] l) {
        return print(l, 0);
    }

    /**
     * Null elements are skipped entirely, so the printed indices can have gaps while the header
     * still reports the full length.
     */
    public static String print(Object[] l, int indent) {
        String r = "\nArray(";
        if (l == null)
            r += "null)";
        else {
            r += l.length + "):";
            for (int k=0; k < l.length; ++k) {
                    Object el = l[k];
                if (el != null) {
                    r += "\n" + pad(indent) + "[" + k + "]=";
                    r += print(el, indent+1);
                }
            }
        }
        return r;
    }

    /**
     * Container elements go through printInline and all other elements through print(Object). A
     * comma goes before each non-null element after index 0.
     */
    public static String printInline(Object[] l) {
        String r = "\nObject[](";
        if (l == null)
            r += "null)";
        else {
            r += l.length + "):";
            for (int k=0; k < l.length; ++k) {
                    Object el = l[k];
                if (el != null) {
                    if (k != 0)
                        r += ",";
                    if (isCollection(el))
                        r += printInline(el);
                    else
                        r += print(el);
                }
            }
        }
        return r;
    }

    /**
     * Joins the values with commas and no spaces, e.g. {1,2,3} gives "\nint[](3):1,2,3".
     */
    public static String printInline(int[] l) {
        String r = "\nint[](";
        if (l == null)
            r += "null)";
        else {
            r += l.length + "):";
            for (int k=0; k < l.length; ++k) {
                int el = l[k];
                if (k != 0)
                    r += ",";
                r += el;
            }
        }
        return r;
    }

    public static String print(int[] l) {
        return print(l, 0, l.length);
    }

    /**
     * When the window would run past the end, off is moved back so the window ends at the array's
     * end. Worked example: with length 5, off 3 and len 4, off becomes 1 and lim 5, the header
     * reads "int[5] (1-5): ", and elements 1 through 4 are printed. The range note appears only
     * when the window is not the whole array.
     */
    public static String print(int[] l, int off, int len) {
        String r = "int[";
        if (l == null)
            r += "null]";
        else {
            r += l.length + "]";
            if (off + len > l.length)
                off = l.length - len;
            int lim = Math.min(off+len, l.length);
            if (off != 0 || len != l.length)
                r += " (" + off + "-" + (off+len) + ")";
            r += ": ";
            for (int k=off; k < lim; ++k) {
                int el = l[k];
                if (k != off)
                    r += ", ";
                r += el;
            }
        }
        return r;
    }

    public static String print(float[] l) {
        return print(l, 0, l.length);
    }

    /**
     * Uses the same window rule as print(int[], int, int), with the values joined by ", ".
     */
    public static String print(float[] l, int off, int len) {
        String r = "float[";
        if (l == null)
            r += "null]";
        else {
            r += l.length + "]";
            if (off + len > l.length)
                off = l.length - len;
            int lim = Math.min(off+len, l.length);
            if (off != 0 || len != l.length)
                r += " (" + off + "-" + (off+len) + ")";
            r += ": ";
            for (int k=off; k < lim; ++k) {
                float el = l[k];
                if (k != off)
                    r += ", ";
                r += el;
            }
        }
        return r;
    }

    public static String print(char[] l) {
        return print(l, 0, l.length);
    }

    /**
     * Uses the same window rule as print(int[], int, int); each char is appended as a character,
     * not as its code.
     */
    public static String print(char[] l, int off, int len) {
        String r = "char[";
        if (l == null)
            r += "null]";
        else {
            r += l.length + "]";
            if (off + len > l.length)
                off = l.length - len;
            int lim = Math.min(off+len, l.length);
            if (off != 0 || len != l.length)
                r += " (" + off + "-" + (off+len) + ")";
            r += ": ";
            for (int k=off; k < lim; ++k) {
                char el = l[k];
                if (k != off)
                    r += ", ";
                r += el;
            }
        }
        return r;
    }

    public static String print(byte[] l) {
        return print(l, 0, l.length);
    }

    /**
     * Uses the same window rule as print(int[], int, int); bytes print as signed decimals, so 0xFF
     * shows as -1.
     */
    public static String print(byte[] l, int off, int len) {
        String r = "byte[";
        if (l == null)
            r += "null]";
        else {
            r += l.length + "]";
            if (off + len > l.length)
                off = l.length - len;
            int lim = Math.min(off+len, l.length);
            if (off != 0 || len != l.length)
                r += " (" + off + "-" + (off+len) + ")";
            r += ": ";
            for (int k=off; k < lim; ++k) {
                byte el = l[k];
                if (k != off)
                    r += ", ";
                r += el;
            }
        }
        return r;
    }

    /**
     * Returns "" for indent 0 or less. Otherwise it returns a dot followed by four spaces per
     * level, e.g. indent 2 gives "." and eight spaces.
     */
    private static String pad(int indent) {
        StringBuilder b = new StringBuilder();
        if (indent > 0)
            b.append(".");
	    for (int k=0; k<indent; ++k)
		    b.append("    ");
        return b.toString();
    }

    /**
     * Stack frames are rendered through print(Object[]), which gives "\nArray(n):" followed by one
     * "[k]=" line per frame. A null throwable returns only "Throwable: null".
     */
    public static String print(Throwable t) {
        String r = "Throwable: " + t;
        if (t != null) {
            if (t.getMessage() != null)
                r += " msg: " + t.getMessage();
            r += "Stack: \n";
            r += print(t.getStackTrace());
        }
        return r;
    }

    /**
     * Throwing and catching a new exception captures the current call stack without a real error.
     * The first logged frame is printStack itself, followed by its callers.
     */
    public static void printStack(String m) {
        try {
            throw new Exception("Stack trace: " + m + " (" + Thread.currentThread() + ")");
        } catch (Exception e) {
            logger.info(m);
            StackTraceElement[] s = e.getStackTrace();
            for (int k=0; k<s.length; ++k) {
                StackTraceElement l = s[k];
                logger.info("\tat " + l);
            }
        }
    }

    /**
     * Offset 2 skips printMethod and this method, so the result is the frame of whoever called
     * printThisMethod.
     */
    public static String printThisMethod() {
        return printMethod(2,0);
    }

    /**
     * Offset 3 skips one more frame, so the result names the caller of the method that invoked
     * printCallingMethod.
     */
    public static String printCallingMethod() {
        return printMethod(3,0);
    }

    /**
     * Lists up to depth frames, starting from the caller of printMethodStack. A depth of 0 behaves
     * like printThisMethod.
     */
    public static String printMethodStack(int depth) {
        return printMethod(2, depth);
    }

    /**
     * Frame 0 of the captured stack is this method, so offset counts the frames to skip from here.
     * With depth 0 only s[offset] is returned; otherwise frames offset through offset+depth-1 are
     * listed, stopping early at the end of the stack. The bracketed numbers are absolute stack
     * positions, so the list starts at [offset] rather than [0].
     */
    private static String printMethod(int offset, int depth) {
        try {
            throw new Exception("Stack trace: (" + Thread.currentThread() + ")");
        } catch (Exception e) {
            String r;
            StackTraceElement[] s = e.getStackTrace();
            if (depth == 0)
                r = s[offset].toString();
            else {
                StringBuilder builder = new StringBuilder();
                builder.append("Methods:");
                for (int k=offset; k<s.length && k < (offset+depth); ++k) {
                    StackTraceElement l = s[k];
                    builder.append("\n[").append(k).append("]: ").append(l);
                }
                r = builder.toString();
            }
            return r;
        }
    }

    /**
     * Walks upward through getParent, nesting each ancestor's class name inside "parent(...)", so
     * the innermost text is the root. A null view gives "None".
     */
    public static String printParent(View v) {
        String r = "None";
        if (v != null) {
            StringBuilder builder = new StringBuilder();
            builder.append(v.getClass().getName());
            ViewParent vp = v.getParent();
            if (vp != null)
                builder.append("\nparent(").append(printParent(vp)).append(")");
            r = builder.toString();
        }
        return r;
    }

    /**
     * Performs the same walk for a ViewParent, which the chain becomes once it leaves the View,
     * and stops when getParent returns null.
     */
    public static String printParent(ViewParent v) {
        String r = "None";
        if (v != null) {
            StringBuilder builder = new StringBuilder();
            builder.append(v.getClass().getName());
            ViewParent vp = v.getParent();
            if (vp != null)
                builder.append("\nparent(").append(printParent(vp)).append(")");
            r = builder.toString();
        }
        return r;
    }

    /**
     * Logs the message, then returns it with the current thread and every frame of the captured
     * stack, numbered from 0, where frame 0 is getStack itself.
     */
    public static String getStack(String m) {
        logger.info(m);
        try {
            throw new Exception("");
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append(m).append(" (").append(Thread.currentThread()).append(")");
            StackTraceElement[] s = e.getStackTrace();
            for (int k=0; k<s.length; ++k) {
                StackTraceElement l = s[k];
                builder.append("\n[").append(k).append("]: ").append(l.toString());
            }
            return builder.toString();
        }
    }

    public static String print(File f) {
        return print(f, 0);
    }

    /**
     * Directories recurse through their entries, raising the indent by one level at each depth, so
     * a tree prints as nested "[k]=" lines. listFiles can return null, for example on an I/O
     * error, and that case is treated as an empty directory.
     */
    public static String print(File f, int indent) {
        String r = "";
        if (f == null)
            r += "File: null";
        else if (!f.exists())
            r = "File: " + f.getPath() + " does not exist";
        else if (f.isDirectory()) {
            r += "Directory: " + f.getName();
            int il = indent+1;
            File[] l = f.listFiles();
            if (l == null)
                l = new File[0];
            r += " (" + l.length + " files): ";
            for (int k=0; k < l.length; ++k) {
                File el = l[k];
                r += "\n" + pad(il) + "[" + k + "]=";
                r += print(el, il);
            }
        } else {  r += "File: " + f.getName(); }
        return r;
    }

    public static String print(android.util.Pair p) {
        return p == null ? "Pair: null" : "Pair: first(" + p.first + ") second(" + p.second + ")";
    }

    /**
     * Each extra value goes through print(Object), so list and array extras expand in full,
     * whereas printCompact reduces them to a size. Any exception raised while reading extras or
     * flags is logged and appended as an "Error:" line after the text already built.
     */
    public static String print(Intent i) {
        String r = null;
        if (i == null)
            r = "Intent: null";
        else {
            r = "Intent: " + i.toString();
            try {

                Bundle b = i.getExtras();
                if (b!= null && !b.isEmpty()) {
                    r += "\nExtras: ";
                    Set<String> keys = b.keySet();
                    for (Iterator<String> k = keys.iterator(); k.hasNext(); ) {
                        String key = k.next();
                        Object val = b.get(key);
                        String ostring = print(val);
                        r += "\nkey(" + key + ") val(" + ostring + ")";
                    }
                }
                r += "\nflags: " + i.getFlags();
            } catch (Exception e) {
                r += "\nError: " + e.getMessage();
                logger.warn(e);
            }
        }
        return r;
    }

    /**
     * Works like print(Intent), except that values go through printCompact and the flags line is
     * omitted.
     */
    public static String printCompact(Intent i) {
        String r = null;
        if (i == null)
            r = "Intent: null";
        else {
            r = "Intent: " + i.toString();
            try {
                Bundle b = i.getExtras();
                if (b!= null && !b.isEmpty()) {
                    r += "\nExtras: ";
                    Set<String> keys = b.keySet();
                    for (Iterator<String> k = keys.iterator(); k.hasNext(); ) {
                        String key = k.next();
                        Object val = b.get(key);
                        String ostring = printCompact(val);
                        r += "\nkey(" + key + ") val(" + ostring + ")";
                    }
                }
            } catch (Exception e) {
                r += "\nError: " + e.getMessage();
                logger.warn(e);
            }
        }
        return r;
    }

    /**
     * Lists and object arrays are reduced to their class name and size, e.g. an ArrayList of three
     * items gives "java.util.ArrayList[3]". Everything else is formatted in full by print(Object).
     */
    public static String printCompact(Object o) {
        String r;
        if (o == null)
            r = null;
        else if (o instanceof List)
            r = o.getClass().getName() + "[" + ((List) o).size() + "]";
        else if (o instanceof Object[])
            r = o.getClass().getName() + "[" + ((Object[]) o).length + "]";
        else
            r = print(o);
        return r;
    }

    /**
     * A null bundle and an empty one both give "Bundle: (Empty)". Values are printed compactly, so
     * collections show only their size.
     */
    public static String print(Bundle b) {
        String r = "Bundle: ";
        if (b == null || b.isEmpty())
            r += "(Empty)";
        else {
            Set<String> keys = b.keySet();
            for (Iterator<String> k = keys.iterator(); k.hasNext(); ) {
                String key = k.next();
                r += "\nkey(" + key + ") val(" + printCompact(b.get(key)) + ")";
            }
        }
        return r;
    }

    public static String print(Header h) {
        return "Header " + h.getName() + ": " + h.getValue();
    }

    /**
     * A value that cannot be read is logged and shown as "Unknown", so the remaining attributes
     * still print.
     */
    public static String print(AttributeSet att) {
        String r = null;
        if (att == null)
            r = "AttributeSet: null";
        else {
            r = "AttributeSet: " + att.getAttributeCount();
            for (int k=0; k<att.getAttributeCount(); ++k) {
                String name = att.getAttributeName(k);
                String value = "Unknown";
                try {
                    value = att.getAttributeValue(k);
                }
                catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
                r += "\nname(" + name + ") value(" + value + ")";
            }
        }
        return r;
    }

    /**
     * getIndexCount counts only the attributes that have values, and getIndex maps each position k
     * to its attribute index, which is the number each line shows.
     */
    public static String print(TypedArray att) {
        String r = "TypedArray: " + att.getIndexCount();
        for (int k=0; k<att.getIndexCount(); ++k) {
            int index = att.getIndex(k);
            String value = "Unknown";
            try {
                value = att.getString(index);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
            r += "\nindex(" + index + ") value(" + value + ")";
        }
        return r;
    }

    public static String print(Bitmap bmp) {
        String r = "Bitmap: ";
        if (bmp == null)
            r += "null";
        else {
            r += "size: " + bmp.getWidth() + "x" + bmp.getHeight();
        }
        return r;
    }

    /**
     * ViewGroup is tested before TextView and the general case because every ViewGroup is also a
     * View. A null view yields null.
     */
    public static String print(View v) {
        return v == null ? null :
               v instanceof ViewGroup ? print((ViewGroup) v) :
               v instanceof TextView ? "TextView: " + ((TextView) v).getText() + " (visibility: " + v.getVisibility() + ") dims: (" + v.getWidth() + "x" + v.getHeight() + ")" :
                        v.toString() + "[id: " + v.getId() + "]" + " (visibility: " + v.getVisibility() + ")";
    }

    public static String print(ViewGroup parent) {
        return print(parent, 0);
    }

    /**
     * Null children are skipped. Nested groups recurse with indent+1, while leaf views are printed
     * by print(View) with no padding of their own.
     */
    public static String print(ViewGroup parent, int indent) {
        String r = null;
        if (parent == null)
            r = "null";
        else {
            r = "\n" + parent.getClass() + " (";
            r += parent.getChildCount();
            r += " - visibility: " + parent.getVisibility();
            r += " [ " + parent.toString() + "] ";
            r += "):";
            for (int k = 0; k < parent.getChildCount(); ++k) {
                View el = parent.getChildAt(k);
                if (el != null) {
                    r += "\n" + pad(indent) + "[" + k + "]=";
                    if (el instanceof ViewGroup)
                        r += print((ViewGroup) el, indent+1);
                    else
                        r += print(el);
                }
            }
        }
        return r;
    }

    /**
     * Width and height are the raw layout values, so MATCH_PARENT and WRAP_CONTENT appear as -1
     * and -2.
     */
    public static String print(ViewGroup.LayoutParams p) {
        String r = "LayoutParams: ";
        if (p == null)
            r += "null";
        else {
            r += " (" + p.getClass() + ") ";
            r += "w(" + p.width + ") h(" + p.height + ")";
        }
        return r;
    }

    /**
     * The switch uses the unmasked action, so pointer actions and any other unlisted action fall
     * to the default branch, which shows both the raw and masked codes. Each pointer is listed as
     * "#k(pid id)=x/raw(...),y/raw(...)", with entries separated by ";". Any exception is logged
     * and its message becomes the return value.
     */
    public static String print(MotionEvent event) {
        try {
            String r = "MotionEvent: " + event.getX() + "x" + event.getY();
            r += " (" + event.getAction() + "/" + event.getActionMasked() + ")";
            r += " Motion: ";
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: r += "Down   "; break;
                case MotionEvent.ACTION_MOVE: r += "Move   "; break;
                case MotionEvent.ACTION_UP:   r += "Up     "; break;
                case MotionEvent.ACTION_CANCEL: r += "Cancel "; break;
                default: r += "Unknown(" + event.getAction() + "/" + event.getActionMasked() + ")"; break;
            }

            StringBuffer sb = new StringBuffer();
            sb.append(r);
            sb.append("  orig press: ").append(new Date(event.getDownTime()).toTime(true));
            for (int k=0; k < event.getPointerCount(); ++k) {
                sb.append("#").append(k);
                sb.append("(pid ").append(event.getPointerId(k));
                // getRawX and getRawY take no pointer index here, so the raw part is the same for
                // every pointer.
                sb.append(")=").append((int) event.getX(k) + "/raw(" + event.getRawX() + ")");
                sb.append(",").append((int) event.getY(k) + "/raw(" + event.getRawY() + ")");
                if (k+1 < event.getPointerCount())
                    sb.append(";");
            }
            return sb.toString();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return e.getMessage();
        }
    }

    public static String print(LabelValue value) {
        StringBuilder sb = new StringBuilder();
        sb.append("LabelValue(").append(value.getLabel()).append(": ").append(value.getValue()).append(")");
        return sb.toString();
    }

    /**
     * Opens "HttpResponse(" without closing it; printFully appends the body and the closing
     * parenthesis.
     */
    public static String print(HttpResponse response) {
        StringBuilder sb = new StringBuilder();
        sb.append("HttpResponse(");
        sb.append("ResponseCode: ").append(response.getStatusLine().getStatusCode());
        sb.append("\nReason: ").append(response.getStatusLine().getReasonPhrase());
        return sb.toString();
    }

    /**
     * A failure while reading the entity, including a response with no entity, puts the exception
     * text where the body would be.
     */
    public static String printFully(HttpResponse response) {
        StringBuilder sb = new StringBuilder();
        sb.append(Printer.print(response));
        try {
            sb.append("\nBody: ").append(makeString(response.getEntity().getContent()));
        } catch (Exception e) {
            sb.append("\nBody: ").append(e.toString());
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Reads 4096 chars at a time until read returns -1, decoding with the platform default
     * charset. The loop condition sees the -1 only after that read, and the n > 0 check keeps the
     * final result out of the text.
     */
    private static String makeString(InputStream is) throws IOException {
        InputStreamReader in = new InputStreamReader(is);
        StringBuilder sb = new StringBuilder();
        int n = 0;

        char[] buffer = new char[4096];

        while (n >= 0) {
            n = in.read(buffer, 0, buffer.length);
            if (n > 0) {
                sb.append(buffer, 0, n);
            }
        }
        return sb.toString();

    }

    public static void printMainThread(String pos) {
        printMainThread(pos, true);
    }

    /**
     * On the UI thread, or when printStack is false, a single info line is logged. Off the UI
     * thread with printStack set, the full stack is logged through printStack to show where the
     * call came from.
     */
    public static void printMainThread(String pos, boolean printStack) {
        boolean istrue = GenUtils.isUIThread();
        String r = "position(" + pos + ") is on UIThread: " + istrue;
        if (istrue)
            logger.info(r);
        else if (printStack)
            printStack(r);
        else
            logger.info(r);
    }

    public static String print(Location loc) {
        return loc == null ? "Location: null" : loc.toString();
    }

    /**
     * Counts every reported satellite and those used in the fix, written as "used/total", e.g. 4
     * of 9 gives "GpsStatus - satellites used: 4/9".
     */
    public static String print(GpsStatus gs) {
        String r = null;
        if (gs == null)
            r = "GpsStatus: null";
        else {
            StringBuilder sb = new StringBuilder("GpsStatus - satellites used: ");
            int sats = 0;
            int used = 0;
            for (Iterator<GpsSatellite> i = gs.getSatellites().iterator(); i.hasNext();) {
                GpsSatellite sat = i.next();
                ++sats;
                if (sat.usedInFix()) {
                    ++used;
                }
            }
            sb.append(used).append("/").append(sats);
            r = sb.toString();
        }
        return r;
    }

    public static String print(Camera.CameraInfo ci) {
        String r = null;
        if (ci == null)
            r = "CameraInfo: null";
        else {
            StringBuilder result = new StringBuilder("CameraInfo");
            boolean front = ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            result.append(", Front facing: ").append(front);
            result.append(", Display Angle: ").append(ci.orientation);
            // canDisableShutterSound exists only from API 17 (JELLY_BEAN_MR1) onward, so output on
            // older devices omits it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                result.append(", canDisableShutterSound: ").append(ci.canDisableShutterSound);
            r = result.toString();
        }
        return r;
    }

    public static String print(SmsMessage sms) {
        StringBuilder result = new StringBuilder("SmsMessage");
        result.append(" Status").append(": ").append(sms.getStatus());
        result.append(", DisplayMessageBody").append(": ").append(sms.getDisplayMessageBody());
        result.append(", MessageBody").append(": ").append(sms.getMessageBody());
        result.append(", EmailBody").append(": ").append(sms.getEmailBody());
        result.append(", EmailFrom").append(": ").append(sms.getEmailFrom());
        result.append(", DisplayOriginatingAddress").append(": ").append(sms.getDisplayOriginatingAddress());
        result.append(", TimestampMillis").append(": ").append(sms.getTimestampMillis());
        // The user-data bytes are decoded with the platform default charset.
        result.append(", UserData").append(": ").append( new String(sms.getUserData()) );
        result.append(", StatusOnIcc").append(": ").append(sms.getStatusOnIcc());

        return result.toString();
    }

    public static String print(Camera.Size size) {
        return "Camera.Size width(" + size.width + ") height(" + size.height + ")";
    }

    /**
     * Abstract formatter for a single item type; each subclass supplies the text for one item.
     */
    public static abstract class PrintPolicy<E> {
        public abstract String print(E item);
    }

    /**
     * Formats the cursor's current row, so the cursor must already be positioned on a row. Blob
     * columns are shown as "[Blob]" rather than read as text, columns whose value is null are left
     * out, and a column that throws is logged and skipped.
     */
    public static String print(Cursor c) {
        int lim = c.getColumnCount();
        StringBuilder result = new StringBuilder("CursorRow");
        for (int k=0; k<lim; ++k) {
            try {
                // The separator is added before the null check, so a null column still leaves an
                // empty line.
                if (k>0)
                    result.append("\n");
                String text;
                if (c.getType(k) == Cursor.FIELD_TYPE_BLOB)
                    text = "[Blob]";
                else
                    text = c.getString(k);

                if (text != null)
                    result.append("item(").append(k).append("): ").append(text).append(" (").append(c.getColumnName(k)).append(")");
            } catch (Exception e) {
                logger.warn("Error accessing index " + k + ": " + e.getMessage(), e);
            }
        }

        return result.toString();
    }

    /**
     * Recurses through parents while they are Views, adding one "Parent:" line each, and each line
     * starts with that view's x and y position. The first parent that is not a View is appended
     * once and ends the walk.
     */
    public static String printPosHeirarchy(View v) {
        StringBuilder result = new StringBuilder();
        result.append(v.getX()).append("x").append(v.getY()).append(": ").append(v.toString());
        if (v.getParent() != null) {
            if (!(v.getParent() instanceof View))
                result.append("Parent not a view: " + v.getParent());
            else {
                View p = (View) v.getParent();
                result.append("\nParent: " + printPosHeirarchy(p));
            }
        }


        return result.toString();
    }
}
