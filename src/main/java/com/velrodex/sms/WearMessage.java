package com.velrodex.sms;

/**
 * A one-off message for the watch, carried as Gson JSON by WearDataUtils: the node and path it is
 * sent to, the time of sending, and its payload, a JSON object as text.
 */
public class WearMessage {
    private String nodeId;
    private String path;
    private long time;
    private String jsonString;

    public String getNodeId() {
        return nodeId;
    }

    public String getPath() {
        return path;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getJsonString() {
        return jsonString;
    }
}
