package com.eldanor.activitytimeline.server.utils;

import com.ixtalin.utils.JsonUtils;

/**
 * The service's JSON helper (com.ixtalin.utils.JsonUtils) under the name the plugin uses.
 */
public class ATJsonUtils extends JsonUtils {
}
