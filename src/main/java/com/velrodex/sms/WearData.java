package com.velrodex.sms;

/**
 * A data item for the watch, carried as Gson JSON by WearDataUtils: the data-layer path it is put
 * at, the time of the put, and its payload, a JSON object as text.
 */
public class WearData {
    private String path;
    private long time;
    private String jsonString;

    public void setPath(String path) {
        this.path = path;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getJsonString() {
        return jsonString;
    }
}
