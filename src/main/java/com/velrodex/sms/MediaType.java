package com.velrodex.sms;

/**
 * The kind of a slide's media item.
 */
public enum MediaType {
    TEXT, IMAGE, VIDEO, AUDIO, VCARD
}
