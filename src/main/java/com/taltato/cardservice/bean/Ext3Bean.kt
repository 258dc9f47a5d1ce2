package com.taltato.cardservice.bean

/**
 * The card meta info's "ext3" JSON (read with Gson): string-array and string resources of the
 * card's package that describe its previews.
 */
data class Ext3Bean(
    val multiPreviewDesc: Int = 0,
    val previewDesc: Int = 0
)
