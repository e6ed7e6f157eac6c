/*
 * Splits pipe-delimited cookie values and writes a cookie with fixed cross-site attributes as the
 * Set-Cookie header; the static methods share no state.
 */
package com.ixtalin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class CookieUtils {
    public static List<String> splitCookieValueToList(String cookieValue){
        if (cookieValue != null && !cookieValue.isEmpty()) {
            String sep = "|";
            int i = 0;
            int j = cookieValue.indexOf(sep);

            if (j < 0){
                return Collections.singletonList(cookieValue);
            }

            List<String> values = new ArrayList<>();
            while(j>= 0) {
                values.add(cookieValue.substring(i, j));
                // Empty parts are kept: "a||b" gives [a, , b], and a trailing pipe adds a final
                // empty string.
                i = j + sep.length();
                j = cookieValue.indexOf(sep, i);
            }
            values.add(cookieValue.substring(i));

            return values;
        } else {
            return Collections.emptyList();
        }
    }

    public static void addSecureWithSameSiteNoneToCookie(HttpServletResponse response, String cookie){
        if (StringUtils.isNotEmpty(cookie)) {
            // setHeader replaces any Set-Cookie header already on the response, so an earlier
            // cookie is dropped.
            response.setHeader("Set-Cookie", cookie + ";Secure;SameSite=None;Partitioned;");
        }
    }
}
