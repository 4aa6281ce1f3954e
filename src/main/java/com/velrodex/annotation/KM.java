package com.velrodex.annotation;

/**
 * Marks a class whose members keep their names, because they are read by name (Gson fills
 * Message2 and SmsConfig from JSON field names).
 */
public @interface KM {
}
