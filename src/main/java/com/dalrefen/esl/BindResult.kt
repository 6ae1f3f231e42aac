/*
 * Immutable value record of a tag code and item barcode, with a nullable code and synced price.
 */
package com.dalrefen.esl

data class BindResult(
    val code: Int?,
    val tag_code: String,
    val item_barcode: String,
    val synced_price: Double?
)
