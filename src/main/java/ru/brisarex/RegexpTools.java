/*
 * Rewrites text by replacing matched spans, either regex matches in a String or delimited ranges
 * in a StringContainer, with caller-supplied callbacks producing each replacement.
 */
package ru.brisarex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.brisarex.string.StringContainer;

public final class RegexpTools {

	public static Pattern srcPattern = Pattern.compile("src=\"([^\"]*)\"");
	public static Pattern srcPattern2 = Pattern.compile("src='([^']*)'");

	public static StringBuilder process(String s,Pattern p, StringProcessor processor) {
		return process(s, p, processor, 0);
	}
	/**
	 * Copies the text between matches and puts the callback result in place of only the chosen
	 * group's span; e.g. with srcPattern and group 1, src="a" becomes src="<result>" and keeps its
	 * quotes.
	 */
	public static StringBuilder process(String s,Pattern p, StringProcessor processor , int group) {
		StringBuilder b = new StringBuilder();
		final Matcher m = p.matcher(s);
		int last = 0;
		while(m.find()) {
			final CharSequence replacement = processor.process(m);
			b.append(s.substring(last, m.start(group))).append(replacement);
			last = m.end(group);
		}
		b.append(s.substring(last));
		return b;
	}

	public interface StringProcessor {
		/**
		 * @return the new piece
		 */
		String process(Matcher m);
	}

	public interface SpecialProcessor {
		/**
		 * @return content, null if don't need to replace
		 */
		String process(StringContainer b,int from, int to);
	}

	public static final SpecialProcessor deleteProcessor = new SpecialProcessor() {
		@Override
		public String process(StringContainer b, int from, int to) {
			return "";
		}
	};

	public static void process(StringContainer b, String from, String to, SpecialProcessor processor) {
		int pos =0;
		final char[] fromArray = from.toCharArray();
		final int fromLength = from.length();
		final char[] toArray = to.toCharArray();
		final int toLength = to.length();
		while(true) {
			int p0 = b.indexOf(fromArray,pos);
			if (p0 == -1) break;
			final int p1 = b.indexOf(toArray,p0+fromLength);
			if (p1 == -1) break;
			// The range passed to the processor covers both delimiters, from p0 to just past the
			// closing marker.
			final String replacement = processor.process(b,p0,p1+toLength);

			int l = p1+toLength-p0;
			if (replacement != null) {
				b.replace(p0,p1+toLength,replacement);
				l = replacement.length();
			}
			// Scanning resumes after the replaced or kept range, so inserted text is never
			// rescanned; e.g. deleting <b> in a<b>c leaves ac and resumes at index 1.
			pos = p0 + l;
		}
	}
}
