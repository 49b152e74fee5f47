/*
 * Keeps text in a char array of which only the first count chars are live; every edit goes through
 * ensureCapacity, and replace is the single primitive behind delete and insert.
 */
package ru.brisarex.string;

import java.util.Arrays;

/**
 * A growable char buffer, like StringBuilder, that searches for char[] patterns in place, so
 * whole pages can be edited without copying them to Strings.
 */
public final class StringContainer implements CharSequence {
	private char[] value;
	private int count;

	public StringContainer() {
		this(16);
	}

	public StringContainer(int capacity) {
		value = new char[Math.max(capacity, 1)];
	}

	private void ensureCapacity(int min) {
		if (min > value.length) {
			// Growth is at least double, so repeated appends copy the array only rarely: 16 chars
			// needing room for 17 grow to 32.
			value = Arrays.copyOf(value, Math.max(min, value.length * 2));
		}
	}

	public StringContainer append(CharSequence s) {
		// Another container is copied straight from its array, up to its count, without building a
		// String.
		if (s instanceof StringContainer) {
			final StringContainer c = (StringContainer) s;
			return append(c.value, c.count);
		}
		// String.valueOf turns a null sequence into the text "null", as StringBuilder does.
		final String str = String.valueOf(s);
		ensureCapacity(count + str.length());
		str.getChars(0, str.length(), value, count);
		count += str.length();
		return this;
	}

	/**
	 * Appends the first len chars of s.
	 */
	public StringContainer append(char[] s, int len) {
		ensureCapacity(count + len);
		System.arraycopy(s, 0, value, count, len);
		count += len;
		return this;
	}

	/**
	 * @return the first start at or after from of pat, or -1. A negative from means 0.
	 */
	public int indexOf(char[] pat, int from) {
		// last is the final start at which pat still fits; a pattern longer than the content makes
		// it negative, so nothing is searched.
		final int last = count - pat.length;
		for (int i = Math.max(from, 0); i <= last; i++) {
			if (matches(pat, i)) return i;
		}
		return -1;
	}

	/**
	 * @return the last start at or before from of pat, or -1. from may exceed the length.
	 */
	public int lastIndexOf(char[] pat, int from) {
		// Starting no later than count - pat.length keeps every comparison inside the content:
		// count 10, pattern length 3 and from 20 start at 7.
		for (int i = Math.min(from, count - pat.length); i >= 0; i--) {
			if (matches(pat, i)) return i;
		}
		return -1;
	}

	private boolean matches(char[] pat, int at) {
		for (int j = 0; j < pat.length; j++) {
			if (value[at + j] != pat[j]) return false;
		}
		return true;
	}

	public String substring(int start) {
		return substring(start, count);
	}

	public String substring(int start, int end) {
		check(start, end);
		return new String(value, start, end - start);
	}

	/**
	 * Like StringBuilder.replace, an end past the length means the length.
	 */
	public StringContainer replace(int start, int end, String s) {
		// end is clamped before the check, so replace(2, 99, s) on 5 chars replaces chars 2 to 4.
		check(start, end = Math.min(end, count));
		final int newCount = count - (end - start) + s.length();
		ensureCapacity(newCount);
		// The tail moves before s is written so it is not overwritten: "abcdef" with replace(1, 3,
		// "XYZW") shifts "def" from 3 to 5, writes XYZW at 1 and gives "aXYZWdef".
		System.arraycopy(value, end, value, start + s.length(), count - end);
		s.getChars(0, s.length(), value, start);
		count = newCount;
		return this;
	}

	public StringContainer delete(int start, int end) {
		return replace(start, end, "");
	}

	public StringContainer insert(int offset, String s) {
		return replace(offset, offset, s);
	}

	private void check(int start, int end) {
		if (start < 0 || start > end || end > count) {
			throw new StringIndexOutOfBoundsException("start " + start + ", end " + end + ", length " + count);
		}
	}

	@Override
	public int length() {
		return count;
	}

	@Override
	public char charAt(int index) {
		if (index < 0 || index >= count) throw new StringIndexOutOfBoundsException(index);
		return value[index];
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		return substring(start, end);
	}

	@Override
	public String toString() {
		return new String(value, 0, count);
	}
}
