/*
 * Holds one drama's listing data; collections defaults to views, and lockedFrom defaults to
 * Int.MAX_VALUE.
 */
package com.valnelia.app

data class Drama(
    val id: String,
    val title: String,
    val tags: List<String>,
    val cover: String,
    val description: String,
    val episodes: Int = 0,
    val views: String = "",
    val collections: String = views,
    val likes: String = "",
    val lockedFrom: Int = Int.MAX_VALUE
)
