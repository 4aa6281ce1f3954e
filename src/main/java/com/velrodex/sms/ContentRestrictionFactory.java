package com.velrodex.sms;

/**
 * The factory class of ContentRestriction
 */
public class ContentRestrictionFactory {
    private static ContentRestriction instance;

    private ContentRestrictionFactory() {
        // To prevent external instantiation of this class.
    }

    /**
     * Created on first call; every later call returns the same DefaultContentRestriction.
     */
    public static ContentRestriction getInstance() {
        if (instance == null) {
            instance = new DefaultContentRestriction();
        }

        return instance;
    }
}
