/*
 * One live channel as read from the live catalog: its routes (streams), an optional embedded EPG
 * and the telemetry object that watch reporting targets.
 */
package com.talvavel.tv.legacy.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class Channel {
    public String id = "", name = "", logo = "", epgId = "", epgUrl = "";
    public String groupId = "", group = "";
    public int number;
    public JSONObject telemetry;
    public final List<LiveStream> streams = new ArrayList<>();
    public List<EpgProgram> epg = new ArrayList<>();
}
