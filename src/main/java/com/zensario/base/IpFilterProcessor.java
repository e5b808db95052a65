package com.zensario.base;

import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Users;
import com.zensario.base.tool.net.IpFilter;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonValue;

import javax.servlet.http.HttpServletRequest;

/**
 * Applies Preference.IP_FILTER_OPTION ({mode: allow|deny, addresses[], trustProxy}) to requests:
 * in allow mode only listed addresses pass, in deny mode listed addresses are refused. The filter
 * is on once at least one address is listed.
 */
public final class IpFilterProcessor {

    private IpFilterProcessor() {
    }

    public static boolean isEnabled() {
        JsonArray addresses = Preference.IP_FILTER_OPTION.getJsonObject().getArray("addresses");
        return addresses != null && !addresses.getItems().isEmpty();
    }

    public static boolean isAllowed(HttpServletRequest request) {
        JsonObject option = Preference.IP_FILTER_OPTION.getJsonObject();
        JsonArray addresses = option.getArray("addresses");
        // With no addresses listed, every request passes, whatever the mode.
        if (addresses == null || addresses.getItems().isEmpty()) {
            return true;
        }
        String ip = Users.resolveClientIp(request, option.isTrue("trustProxy"));
        boolean matched = false;
        // A blank or unresolved client IP matches nothing, so it is refused in allow mode and let
        // through in deny mode.
        if (ip != null && !ip.isBlank()) {
            IpFilter filter = new IpFilter(ip.trim());
            for (JsonValue address : addresses.getItems()) {
                if (filter.matches(address.toString())) {
                    matched = true;
                    break;
                }
            }
        }
        // Any mode other than "deny", a missing mode included, acts as allow.
        return "deny".equals(option.getString("mode")) ? !matched : matched;
    }

}
