/*
 * Orders passports with the newest sign time first, for example 300, 200, 100; equal times compare
 * as 0.
 */
package passport.session;

import java.util.Comparator;

public final class PassportSignTimeComparator implements Comparator {
	public PassportSignTimeComparator() {
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		Passport left = (Passport) lhs;
		Passport right = (Passport) rhs;

		if (left.signMillis > right.signMillis) {
			return -1;
		} else if (left.signMillis < right.signMillis) {
			return 1;
		} else {
			return 0;
		}
	}
}
