/*
 * Orders passports with a non-empty token sign first and, inside each group, the newest sign time
 * first. For example, a signed entry at 100 comes before an unsigned one at 300.
 */
package passport.session;

import java.util.Comparator;

public final class PassportValidityComparator implements Comparator {
	public PassportValidityComparator() {
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		Passport left = (Passport) lhs;
		Passport right = (Passport) rhs;

		if (left.hasValidToken() && !right.hasValidToken()) {
			return -1;
		} else if (!left.hasValidToken() && right.hasValidToken()) {
			return 1;
		} else if (left.signMillis > right.signMillis) {
			return -1;
		} else if (left.signMillis < right.signMillis) {
			return 1;
		} else {
			return 0;
		}
	}
}
