package com.velrodex.sms;

/**
 * One cell of a smiley page: the key (a drawable id or the smiley text) and its value (the
 * description, name + "&&&&" + text, or the key again).
 */
public class SmileyItem {
    private String key;
    private String value;

    public SmileyItem(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
