/*
 * Holds no state; its only constructor does nothing observable.
 */
package app.diagnostics;

import com.android.internal.util.Predicate;

public class MonitorStub {

	public MonitorStub() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}
}
