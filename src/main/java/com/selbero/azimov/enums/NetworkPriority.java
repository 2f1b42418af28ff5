package com.selbero.azimov.enums;

/**
 * The order in which queued network tasks run: higher first.
 */
public enum NetworkPriority {
    LOW, NORMAL, HIGH
}
