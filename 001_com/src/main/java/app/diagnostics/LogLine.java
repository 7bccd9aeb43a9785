/*
 * One report line with a numeric level; toString returns only the text, so printing the line drops
 * the level.
 */
package app.diagnostics;

import com.android.internal.util.Predicate;

public class LogLine {

	public int level;
	public String text;

	public LogLine(int level, String text) {
		this.level = level;
		this.text = text;
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	@Override
	public String toString() {
		return text;
	}
}
