/*
 * Three layouts that detectScreenMode picks from window width and height.
 */
package com.garterex.app.ocr

enum class ScreenMode {
    PORTRAIT,
    LANDSCAPE,
    SPLIT_SCREEN,
}
