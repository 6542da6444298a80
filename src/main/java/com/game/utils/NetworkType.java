/*
 * Kinds of connection NetworkUtil reports for the active network.
 */
package com.game.utils;

public enum NetworkType {
    NETWORK_NO,
    NETWORK_WIFI,
    NETWORK_MOBILE,
    NETWORK_UNKNOWN
}
