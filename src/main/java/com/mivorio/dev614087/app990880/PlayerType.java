/*
 * Single-value enum of player kinds, stored by name in preferences.
 */
package com.mivorio.dev614087.app990880;

public enum PlayerType {
    STREAM
}
