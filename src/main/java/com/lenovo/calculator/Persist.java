/*
 * Writes the History's entries to an app-private file as a count followed by expression and result
 * strings. Construction and reload read them back into a fresh History.
 */
package com.lenovo.calculator;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Keeps the History in a file in app-private storage. */
public class Persist {
	private static final String FILE_NAME = "history";

	private final Context mContext;
	private History mHistory;

	public Persist(Context context) {
		mContext = context;
		// Passing null for both errors leaves every result as read, since no result equals null.
		mHistory = load(null, null);
	}

	public History getHistory() {
		return mHistory;
	}

	/** Reads the saved history again; results equal to oldError become newError. */
	public void reload(String oldError, String newError) {
		mHistory = load(oldError, newError);
	}

	public void save() {
		try (DataOutputStream out = new DataOutputStream(mContext.openFileOutput(FILE_NAME, Context.MODE_PRIVATE))) {
			// The edited last entry is written too, so loading restores it in last place.
			out.writeInt(mHistory.mEntries.size());
			for (String[] entry : mHistory.mEntries) {
				out.writeUTF(entry[0]);
				out.writeUTF(entry[1]);
			}
		} catch (IOException e) {
			// Failures, including strings too long for writeUTF, are only logged.
			Log.d(Calculator.TAG, "Cannot save history: " + e);
		}
	}

	private History load(String oldError, String newError) {
		History history = new History();
		try (DataInputStream in = new DataInputStream(mContext.openFileInput(FILE_NAME))) {
			history.mEntries.clear();
			for (int count = in.readInt(); count > 0; count--) {
				String expression = in.readUTF();
				String result = in.readUTF();
				history.mEntries.add(new String[] {expression, result.equals(oldError) ? newError : result});
			}
		} catch (IOException e) {
			Log.d(Calculator.TAG, "No saved history: " + e);
			// A missing or unreadable file, even after a partial read, yields the single empty
			// edited entry.
			history.clear();
		}
		return history;
	}
}
