/*
 * Decides whether users may use the book application and whether an application's license has free
 * seats. Seat checks fetch the license from AppRegistry by the type's id and compare it with
 * countActiveUsers, which walks the cached user list, reloading it first when the application is
 * installed and the cache is not loaded.
 */
package com.zensario.base.domain;

import com.zensario.AppType;
import com.zensario.base.license.License;
import com.zensario.util.AppUtils;

import java.util.Iterator;

public final class LicenseChecker {
    public final boolean hasValidBookLicense(User user) {
        if (user == null) {
            return false;
        }

        if (user.isBookUser()) {
            AppType bookApp = AppType.BOOK;
            User bookUser = Users.findUser(user.getUserid());

            // A book user who already has the BOOK role never needs a free seat; otherwise the
            // check falls back to seat availability.
            if (bookUser == null || !bookApp.isRole(bookUser)) {
                return hasSeatsAvailable(AppType.BOOK);
            }
        }

        return true;
    }

    public final boolean hasSeatsAvailable(AppType type) {
        License license;

        if ((license = AppRegistry.getAppLicense(type.getId())) == null) {
            return false;
        }

        // Strictly below the limit: with a limit of 10, 9 active users returns true and 10 returns
        // false.
        return countActiveUsers(type) < license.getUserLimit();
    }

    public final boolean hasSeatsAvailableOrEqual(AppType type) {
        License license;

        if ((license = AppRegistry.getAppLicense(type.getId())) == null) {
            return false;
        }

        // Accepts being exactly at the limit: with a limit of 10, 10 active users returns true and
        // 11 returns false.
        return countActiveUsers(type) <= license.getUserLimit();
    }

    public static int countActiveUsers(AppType type) {
        if (AppUtils.isInstalled() && !Users.isCacheLoaded()) {
            Users.refreshCache();
        }

        int count = 0;
        Iterator i = Users.iterateUsers();
        User user;

        while (i.hasNext()) {
            user = ((User) i.next());

            // Only users for which incrementVersion() returns false and which hold the role for
            // this type are counted.
            if (!user.incrementVersion()) {
                if (type.isRole(user)) {
                    count++;
                }
            }
        }

        return count;
    }
}
