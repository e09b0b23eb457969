// Stand-in for the management server's time-zone path (wifi/dstInfo): the current UTC offset and
// daylight-saving state of the zone named in the request's zone header.
package com.dormerex.stubs.server;

import com.dormerex.stubs.server.StandInServer.Request;

import org.joda.time.DateTimeZone;
import org.json.JSONObject;

import okhttp3.mockwebserver.MockResponse;

public class TimeZoneRoutes implements StandInServer.Routes {
    @Override
    public MockResponse serve(StandInServer s, Request req) throws Exception {
        if (!req.path.equals("/endpoint/services/wifi/dstInfo"))
            return null;
        DateTimeZone zone = DateTimeZone.forID(req.header("zone"));
        long now = System.currentTimeMillis();
        return StandInServer.json(new JSONObject().put("zone", zone.getID()).put("offsetMinutes", zone.getOffset(now) / 60000)
                .put("dst", !zone.isStandardOffset(now)));
    }
}
