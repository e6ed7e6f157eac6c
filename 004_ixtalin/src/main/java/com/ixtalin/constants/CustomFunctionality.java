package com.ixtalin.constants;

import com.ixtalin.PropService;

/**
 * Functions a tenant has switched on beyond the standard ones.
 */
public class CustomFunctionality {

    public static boolean isEnabled(String functionality, PropService.TenantProps props) {
        // Exact, case-sensitive match; the set must not be null.
        return props.customFunctionalities.contains(functionality);
    }
}
