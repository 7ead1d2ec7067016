/*
 * One playable route of a channel, with the headers the player sends and an optional fallback.
 */
package com.talvavel.tv.legacy.data;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LiveStream {
    public String id = "", name = "", url = "", fallbackUrl = "";
    public boolean healthy = true, unsupported;
    public Map<String, String> headers = new LinkedHashMap<>();
    public Map<String, String> fallbackHeaders = new LinkedHashMap<>();
}
