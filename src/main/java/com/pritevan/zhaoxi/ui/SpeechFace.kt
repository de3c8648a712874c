/*
 * Immutable pairing of a cancel flag with text, compared by value.
 */
package com.pritevan.zhaoxi.ui

internal data class SpeechFace(val cancel: Boolean, val text: String)
