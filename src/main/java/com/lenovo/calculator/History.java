/*
 * Keeps calculations as {expression, result} pairs, always ending with the entry being edited;
 * clear restores that entry as an empty pair. Persist reads and writes mEntries directly.
 */
package com.lenovo.calculator;

import java.util.ArrayList;
import java.util.List;

/** Entries of {expression, result}; the last entry is the one being edited. */
public class History {
	final List<String[]> mEntries = new ArrayList<String[]>();

	History() {
		clear();
	}

	public void clear() {
		mEntries.clear();
		mEntries.add(new String[] {"", ""});
	}

	/**
	 * Counts the edited entry too, so 1 means no finished calculations.
	 */
	public int getEntrysize() {
		return mEntries.size();
	}

	/** Sets the expression of the entry being edited. */
	void update(String expression) {
		mEntries.get(mEntries.size() - 1)[0] = expression;
	}

	/** Finishes the entry being edited with this calculation and starts a new one. */
	void enter(String expression, String result) {
		// Inserting before the last index keeps the edited entry last: [["",""]] becomes
		// [["7÷2","3.5"],["",""]].
		mEntries.add(mEntries.size() - 1, new String[] {expression, result});
	}

	/** The finished entries, oldest first: each an expression line, then a result line that starts with "=". */
	public String getFormattedHistory() {
		StringBuilder text = new StringBuilder();
		for (String[] entry : mEntries.subList(0, mEntries.size() - 1)) {
			// That history formats as "7÷2\n= 3.5". An empty text means nothing was finished.
			text.append(text.length() > 0 ? "\n" : "").append(entry[0]).append("\n= ").append(entry[1]);
		}
		return text.toString();
	}
}
