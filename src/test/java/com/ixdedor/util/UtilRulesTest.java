/*
 * Checks under Robolectric the helper library's parsing, formatting and storage rules: date and
 * time parsing and carry, text helpers, URL query building, the Data store, label and key-value
 * pairs, and the list helper. Each test builds its own objects; only the Data test shares state,
 * as two Data instances on one application see each other's writes.
 */
package com.ixdedor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixdedor.util.data.Data;
import com.ixdedor.util.data.KeyValue;
import com.ixdedor.util.data.LabelValue;
import com.ixdedor.util.exception.MissingDataException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The helper library's rules that the app's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

	@Test
	public void datesParseTheServersFormsAndFormat() {
		Date d = new Date("2013-10-22T13:45:23+0000");
		assertTrue(d.isValid());
		assertEquals(2013, d.getYear());
		// Months are 1-based: October is 10.
		assertEquals(10, d.getMonth());
		assertEquals(22, d.getDay());
		assertEquals(13, d.getHour24());
		assertEquals(23, d.getSecond());
		assertEquals("22/10/2013", d.toString(Date.DD_S_MMM_S_YYYY, false));

		// The dotted form reads year.month.day.hour.minute.second.
		Date dotted = new Date("2009.12.31.23.59.59");
		assertEquals(59, dotted.getMinute());
		assertEquals(12, dotted.getMonth());

		// With 1-based months this is 30 February, which does not exist.
		assertFalse(new Date(2013, 2, 30, 0, 0).isValid());
	}

	@Test
	public void timesCarryOverflowAndPrint() {
		assertEquals("2:15pm", new Time(14, 15).toString());
		assertEquals("12:05am", new Time(0, 5).toString());
		// 75 s carries to 1 min 15 s, and 59 + 1 min to a second hour: 2:00:15.
		Time t = new Time(1, 59, 75);
		assertEquals(2, t.getHours());
		assertEquals(0, t.getMinutes());
		assertEquals(15, t.getSeconds());
		// 3 725 000 ms is 1 h 2 min 5 s; toString(false) drops the seconds.
		assertEquals("1:02", new Time(3725000L).toString(false));
		try {
			new Time("14");
			fail("one token is not a time");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void textHelpers() {
		assertTrue(GenUtils.isBlank("  "));
		assertTrue(GenUtils.isBlank(null));
		// Adjacent separators give an empty element.
		assertEquals(Arrays.asList("a", "", "b"), GenUtils.split("a||b", "|"));
		// Rounds rather than cuts: 1.49 to one decimal is 1.5.
		assertEquals("1.5", GenUtils.formatFloat(1.49, 1));
		assertEquals("2", GenUtils.formatFloat(1.6, 0));
		assertEquals("a-c", TextUtils.replace("abc", "b", "-"));
		assertEquals("aaXaa", TextUtils.replace("aXa", 'a', "aa"));
		// The limit of 5 includes the three dots, so two letters are kept.
		assertEquals("ab...", TextUtils.truncate("abcdef", 5));
		assertTrue(TextUtils.equals(null, null));
		assertFalse(TextUtils.equals("a", null));
	}

	@Test
	public void urlsBuildTheirQueryString() {
		Url url = new Url("/workouts?q=foo bar");
		url.addArg("page", 2);
		// The space in the query is encoded as '+', and added args follow in order.
		assertEquals("/workouts?q=foo+bar&page=2", url.toString());
		url.setArg("page", "3");
		assertEquals("3", url.getArgValue("page"));
		assertEquals(3, url.getArgValueInt("page"));
		url.addArg("empty", "");
		url.addArg("gone", (CharSequence) null);
		// A null value leaves the arg out; an empty one keeps 'empty='.
		assertEquals("/workouts?q=foo+bar&page=3&empty=", url.toString());
		url.removeArg("q");
		assertFalse(url.hasArg("q"));
		assertEquals("/users", new Url("/users").toString());
	}

	@Test
	public void dataStoresValuesAndMissesAbsentKeys() throws Exception {
		Data data = new Data(RuntimeEnvironment.getApplication());
		assertFalse(data.exists("DATA_API_KEY"));
		try {
			data.getString("DATA_API_KEY");
			fail("an absent key throws");
		} catch (MissingDataException e) {
			assertEquals("DATA_API_KEY is not defined!", e.getMessage());
		}
		data.set("DATA_API_KEY", "k1");
		data.set("DATA_USER_ID", 7);
		data.set("flag", true);
		// A second instance reads the first one's writes, so values outlive the object.
		Data other = new Data(RuntimeEnvironment.getApplication());
		assertEquals("k1", other.getString("DATA_API_KEY"));
		assertEquals(7, other.getInt("DATA_USER_ID", -1));
		assertTrue(other.is("flag", false));
		other.delete("DATA_API_KEY");
		// Deleting through one instance is seen by the other.
		assertFalse(data.exists("DATA_API_KEY"));
		assertEquals("def", data.getString("DATA_API_KEY", "def"));
	}

	@Test
	public void labelValuesCompareByValueAndKeyValuesRoundTrip() {
		// Equality goes by value alone, though the labels differ.
		assertEquals(new LabelValue("creating tag Run", "Run"), new LabelValue("Run"));
		assertNotEquals(new LabelValue("a", "1"), new LabelValue("a", "2"));
		assertEquals("label", new LabelValue("label", "value").toString());

		KeyValue kv = new KeyValue("colour", "12", new String[] { "x", "" });
		KeyValue back = KeyValue.load(kv.saveString());
		assertEquals("colour", back.getLabel());
		assertEquals(12, back.getValueInt());
		assertEquals(Arrays.asList("x", ""), Arrays.asList(back.getExtra()));
		// The text 'null' loads back as a null value.
		assertEquals(null, KeyValue.load("k|null|null").getValue());
	}

	@Test
	public void myListAddsUniqueAndLimits() {
		MyList<String> list = new MyList<String>(new String[] { "a", "b", "c" });
		assertFalse(list.addUnique("b"));
		assertTrue(list.addUnique("d"));
		assertEquals(Arrays.asList("a", "b", "c", "d"), list);
		// An existing item is moved rather than added, and false is returned: a is taken out,
		// leaving b, c, d, then put in at index 2.
		assertFalse(list.addUnique(2, "a"));
		assertEquals(Arrays.asList("b", "c", "a", "d"), list);
		list.limit(2);
		assertEquals(Arrays.asList("b", "c"), list);
		// A limit of 0 leaves the list as it is.
		list.limit(0);
		assertEquals(2, list.size());
	}
}
