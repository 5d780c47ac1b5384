/*
 * One constant, the corner NotifyWindow computes the location for.
 */
package com.telvozo.pos.notify;

/**
 * The corner of the screen where a notification shows.
 */
public enum NPosition {
    BOTTOM_RIGHT
}
