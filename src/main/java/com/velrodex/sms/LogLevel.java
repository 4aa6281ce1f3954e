package com.velrodex.sms;

/**
 * Levels of AppLogger, lowest first. A logger at a level passes entries of that level and above;
 * OFF passes none.
 */
public enum LogLevel {
    DEBUG, INFO, FATAL, OFF
}
