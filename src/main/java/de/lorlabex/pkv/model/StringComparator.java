package de.lorlabex.pkv.model;

import java.util.Comparator;

/**
 * Sorts texts regardless of case. Null, for example a transfer without a tag, comes first.
 */
public class StringComparator implements Comparator<String> {

	@Override
	public int compare(String s1, String s2) {
		if (s1 == null || s2 == null) {
			return s1 == null ? (s2 == null ? 0 : -1) : 1;
		}
		return s1.compareToIgnoreCase(s2);
	}
}
