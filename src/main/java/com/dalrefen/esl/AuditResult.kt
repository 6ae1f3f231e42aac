/*
 * Pairs a tag code with a nullable string-keyed item map, compared by value as a data class.
 */
package com.dalrefen.esl

data class AuditResult(
    val tag_code: String,
    val item: Map<String, Any>?
)
