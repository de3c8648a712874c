/*
 * Holds a single mutable busy flag, false until set from outside.
 */
package com.pritevan.zhaoxi.ui

internal class SpeechGate {
    var busy = false
}
