package com.eldanor.activitytimeline.server.servlet;

import org.apache.http.message.BasicHeader;
import org.apache.http.message.HeaderGroup;

/**
 * What a proxy must not pass on: the hop-by-hop headers of RFC 2616, section 13.5.1.
 */
public class HttpClientBasedProxyServlet {

    public static final HeaderGroup HOP_BY_HOP_HEADERS = new HeaderGroup();

    static {
        for (String header : new String[]{"Connection", "Keep-Alive", "Proxy-Authenticate", "Proxy-Authorization",
                "TE", "Trailers", "Transfer-Encoding", "Upgrade"}) {
            // The value is null because only the names matter here; HeaderGroup compares header
            // names without regard to case.
            HOP_BY_HOP_HEADERS.addHeader(new BasicHeader(header, null));
        }
    }
}
