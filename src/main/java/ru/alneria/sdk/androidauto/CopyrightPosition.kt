package ru.alneria.sdk.androidauto

/** The copyright logo's margins from the screen's edges, in pixels. */
data class CopyrightMargins(
    val left: Int = 0,
    val top: Int = 0,
    val right: Int = 0,
    val bottom: Int = 0,
)

/** Where the copyright logo is drawn: its alignment ([android.view.Gravity] flags) and margins. */
data class CopyrightPosition(
    val gravity: Int,
    val margins: CopyrightMargins,
)
