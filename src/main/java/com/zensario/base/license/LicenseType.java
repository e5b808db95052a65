/*
 * License tiers with display labels, commercial and banner rules, fixed prices, a detail text and
 * a JSON form of id and label. UNLIMTED and UNLIMITED are treated alike in isUnlimited, and so in
 * isCommercial, as well as in getPrice and getDetail.
 */
package com.zensario.base.license;

import com.zensario.json.JsonObject;

import org.apache.commons.lang3.StringUtils;

public enum LicenseType {

    TRIAL,
    PERSONAL,
    STANDARD,
    PREMIUM,
    ENTERPRISE,
    UNLIMTED,
    UNLIMITED,
    OPENSOURCE,
    NONPROFITS,
    DEVELOP,
    STARTUP;

    public final String getLabel() {
        if (this == TRIAL) {
            return "Time Limit";
        } else {
            // Example: PREMIUM becomes "Premium"; only TRIAL gets a label other than its own name.
            return StringUtils.capitalize(this.toString().toLowerCase());
        }
    }

    public final boolean isCommercial() {
        return this == STANDARD || this == PREMIUM || this == ENTERPRISE
                || this.isUnlimited();
    }

    public final boolean isUnlimited() {
        return this == UNLIMTED || this == UNLIMITED;
    }

    public final boolean defaultBannerRequired() {
        // A banner is required for PERSONAL, OPENSOURCE, NONPROFITS, DEVELOP and STARTUP. TRIAL
        // and the commercial tiers are exempt.
        return !this.isCommercial() && this != TRIAL;
    }

    public final long getPrice() {
        switch (this) {
            case STANDARD:
                return 5000000;
            case PREMIUM:
                return 12000000;
            case UNLIMTED:
            case UNLIMITED:
                return 30000000;
            // Every tier not listed above, ENTERPRISE and TRIAL included, is priced at 0.
            default:
                return 0;
        }
    }

    public final JsonObject toJson() {
        final JsonObject json = new JsonObject();
        json.putString("id", this.name());
        json.putString("name", this.getLabel());
        return json;
    }

    public final String getDetail() {
        // Tiers not matched below keep this default, and the user count in the returned text is
        // the same for every tier.
        String servers = "10권";
        switch (this) {
            case STANDARD:
                servers = "20권";
                break;
            case PREMIUM:
                servers = "100권";
                break;
            case UNLIMTED:
            case UNLIMITED:
                servers = "무제한";
                break;
            default:
                break;
        }
        return String.format("문서 %s, 사용자 10명", servers);
    }
}
