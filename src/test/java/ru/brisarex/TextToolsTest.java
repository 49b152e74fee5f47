/*
 * Unit tests for StringContainer's searching and editing, RegexpTools.process running over a
 * container, StreamTools copying, reading and writing, and URLUTF8Encoder. Each test builds its
 * input through sc and checks exact indexes, strings and byte contents.
 */
package ru.brisarex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import ru.brisarex.string.StringContainer;

/** StringContainer search and edits, RegexpTools over it, StreamTools and URLUTF8Encoder. */
public class TextToolsTest {

	private static StringContainer sc(String s) {
		StringContainer c = new StringContainer(1);
		c.append(s);
		return c;
	}

	@Test
	public void indexOfTreatsNegativeStartAsZeroAndFindsMatchesAtBothEnds() {
		StringContainer c = sc("$STYLE$ body $STYLE$");
		// A start of -1 behaves as 0. From 1 the next match is at 13, because "$STYLE$ body " is 7
		// plus 6 characters. From 14 there is none. A start past the end, or a needle longer than
		// the text, also gives -1.
		assertEquals(0, c.indexOf("$STYLE$".toCharArray(), -1));
		assertEquals(13, c.indexOf("$STYLE$".toCharArray(), 1));
		assertEquals(-1, c.indexOf("$STYLE$".toCharArray(), 14));
		assertEquals(-1, c.indexOf("x".toCharArray(), 100));
		assertEquals(-1, sc("ab").indexOf("abc".toCharArray(), 0));
	}

	@Test
	public void lastIndexOfClampsStartToLastPossibleMatch() {
		StringContainer c = sc("<footer>a<footer>");
		// The text is 17 characters and the needle 8, so a start of MAX_VALUE is clamped to 9,
		// where the second tag begins. From 8, the only match at or before it is at 0.
		assertEquals(9, c.lastIndexOf("<footer>".toCharArray(), Integer.MAX_VALUE));
		assertEquals(0, c.lastIndexOf("<footer>".toCharArray(), 8));
		assertEquals(-1, c.lastIndexOf("<nav>".toCharArray(), Integer.MAX_VALUE));
	}

	@Test
	public void editsKeepTheRestOfTheTextAcrossGrowth() {
		StringContainer c = sc("0123456789");
		// Replaces "23" with 26 letters. The next replace removes them again, and the inserts
		// rebuild "0123456789END" before the first two characters are deleted.
		c.replace(2, 4, "abcdefghijklmnopqrstuvwxyz");
		assertEquals("01abcdefghijklmnopqrstuvwxyz456789", c.toString());
		c.replace(2, 28, "");
		c.insert(2, "23");
		c.insert(10, "END");
		c.delete(0, 2);
		assertEquals("23456789END", c.toString());
		c.delete(8, c.length());
		assertEquals("23456789", c.toString());
		assertEquals("5678", c.substring(3, 7));
		assertEquals("789", c.substring(5));
		c.append(sc("+more"));
		assertEquals("23456789+more", c.toString());
		assertEquals(13, c.length());
	}

	@Test
	public void regexpProcessReplacesPairsWithoutRescanningReplacements() {
		StringContainer c = sc("x<a href=1>y<a href=2>z<a never closed");
		final List<String> seen = new ArrayList<String>();
		RegexpTools.process(c, "<a", ">", new RegexpTools.SpecialProcessor() {
			@Override
			public String process(StringContainer b, int from, int to) {
				String tag = b.substring(from, to);
				seen.add(tag);
				// The replacement holds another pair; it must not be processed again.
				return "<a>" + tag.length() + "<a>";
			}
		});
		assertEquals("[<a href=1>, <a href=2>]", seen.toString());
		assertEquals("x<a>10<a>y<a>10<a>z<a never closed", c.toString());

		StringContainer d = sc("k<i>e<b>e<p>");
		// deleteProcessor removes each pair together with its delimiters.
		RegexpTools.process(d, "<", ">", RegexpTools.deleteProcessor);
		assertEquals("kee", d.toString());
	}

	@Test
	public void copyReportsRunningTotalAndStopsWhenPublisherCancels() throws Exception {
		byte[] data = new byte[20000];
		for (int i = 0; i < data.length; i++) data[i] = (byte) i;
		final List<Integer> written = new ArrayList<Integer>();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamTools.copy(new ByteArrayInputStream(data), out, new StreamTools.ProgressPublisher() {
			@Override
			public boolean publish(int w) {
				written.add(w);
				return true;
			}
		});
		assertArrayEquals(data, out.toByteArray());
		// The last total equals the full 20000 bytes and totals strictly rise, so publish receives
		// running totals rather than chunk sizes.
		assertEquals(20000, (int) written.get(written.size() - 1));
		for (int i = 1; i < written.size(); i++) assertEquals(true, written.get(i) > written.get(i - 1));

		ByteArrayOutputStream partial = new ByteArrayOutputStream();
		try {
			// A publisher that returns false cancels the copy: it throws InterruptedIOException
			// and leaves the output short.
			StreamTools.copy(new ByteArrayInputStream(data), partial, new StreamTools.ProgressPublisher() {
				@Override
				public boolean publish(int w) {
					return false;
				}
			});
			fail("a cancelled copy must not look complete");
		} catch (InterruptedIOException expected) {
		}
		assertEquals(true, partial.size() < data.length);
	}

	@Test
	public void readAndWriteUseUtf8UnlessCharsetGiven() throws Exception {
		StringBuilder b = new StringBuilder();
		// 10000 Cyrillic characters, that is 20000 UTF-8 bytes of two-byte sequences, in one long
		// read.
		for (int i = 0; i < 5000; i++) b.append("жё");
		String text = b.toString();
		assertEquals(text, StreamTools.readToString(new ByteArrayInputStream(text.getBytes("UTF-8"))));
		// An explicit charset replaces the UTF-8 default when decoding.
		assertEquals("привет", StreamTools.readToContainer(new ByteArrayInputStream("привет".getBytes("windows-1251")), "windows-1251").toString());
		assertEquals("", StreamTools.readToString(new ByteArrayInputStream(new byte[0])));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamTools.write(sc("ж<p>"), out);
		StreamTools.writeFromString("ё", out);
		assertEquals("ж<p>ё", new String(out.toByteArray(), "UTF-8"));
	}

	@Test
	public void urlEncoderEncodesSlashAndUtf8ButKeepsUnreservedMarks() {
		// Slashes are encoded, and a space becomes %20 rather than '+'.
		assertEquals("user%2F42%2Ftag%2Fglobal.saved", URLUTF8Encoder.encode("user/42/tag/global.saved"));
		assertEquals("a%20b-_.!~*'()", URLUTF8Encoder.encode("a b-_.!~*'()"));
		// Non-ASCII is encoded as UTF-8 bytes, ж as D0 B6. '+', '&', '=', '?' and '%' are all
		// escaped.
		assertEquals("%D0%B6%2B%26%3D%3F%25", URLUTF8Encoder.encode("ж+&=?%"));
	}
}
