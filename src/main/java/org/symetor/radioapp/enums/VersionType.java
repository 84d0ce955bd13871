package org.symetor.radioapp.enums;

/**
 * Rows of the versions table, keyed by ordinal: append new types at the end.
 */
public enum VersionType {
    Favorites,
    ChannelsLastUpdate,
    Branding,
    NotReceivedNotificationCalls
}
