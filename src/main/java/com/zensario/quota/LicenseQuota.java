/*
 * Decides whether a license leaves room for more books. It combines a seat check for the BOOK app
 * type with the license's book limit, compared against a used count fixed at construction.
 * hasCapacity applies the check only for Tomcat deployments.
 */
package com.zensario.quota;

import com.zensario.AppType;
import com.zensario.base.domain.LicenseChecker;
import com.zensario.base.license.License;
import com.zensario.book.identity.BookIdentity;
import com.zensario.util.AppUtils;

public final class LicenseQuota {

	//////////////////////////////////////////////////////////////////////
	// Static Methods
	//////////////////////////////////////////////////////////////////////

	public static LicenseQuota forApp(AppType appType) {
		// Every app type currently uses the default quota
		appType.getId();
		return createDefault();
	}

	private static LicenseQuota createDefault() {
		BookIdentity booksIdentity = new BookIdentity();
		return booksIdentity.createKey();
	}

	//////////////////////////////////////////////////////////////////////
	// Instance Fields
	//////////////////////////////////////////////////////////////////////

	private final int usedCount;
	private final License license;

	public LicenseQuota(License license, int usedCount) {
		this.license = license;
		this.usedCount = usedCount;
	}

	//////////////////////////////////////////////////////////////////////
	// Public Methods
	//////////////////////////////////////////////////////////////////////

	public final boolean hasCapacity() {
		// Outside a Tomcat deployment this always returns true; inside one, it needs room for one
		// more book.
		if (AppUtils.isTomcatDeployment() && !hasCapacityFor(1)) {
			return false;
		}
		return true;
	}

	public final boolean hasCapacityFor(int requiredCapacity) {
		LicenseChecker checker = new LicenseChecker();
		// The seat check runs first, so no seats means false even for an unlimited license.
		if (!checker.hasSeatsAvailableOrEqual(AppType.BOOK)) {
			return false;
		}
		if (license == null) {
			// Without a license, only a request for zero capacity succeeds.
			if (requiredCapacity == 0) {
				return true;
			}
			return false;
		}
		if (license.getLicenseType().isUnlimited()) {
			return true;
		}
		// The limit is inclusive: with a limit of 10 and 9 used, asking for 1 gives 10 >= 10,
		// which is true; with 10 used it is false.
		if (license.getBookLimit() >= usedCount + requiredCapacity) {
			return true;
		}
		return false;
	}

}
