/*
 * Declares one player kind, STREAM, as its only constant.
 */
package com.ixdevo.kwessi;

enum PlayerType {
    STREAM
}
