/*
 * Supplies the drama list from HuntContent, using a single placeholder entry while that list is
 * empty, and filters it with a case-insensitive substring search.
 */
package com.valnelia.app

import android.content.Context

class Catalog(context: Context) {
    val dramas: List<Drama>
        get() = HuntContent.dramas.ifEmpty {
            List(1) {
                Drama(
                    "connecting",
                    AppLanguage.t("Connecting…"),
                    emptyList(),
                    "brand/cinematic-background.webp",
                    "",
                    1,
                )
            }
        }

    /**
     * Each drama is matched on its title followed by its comma-joined tags, so a blank query
     * matches every drama.
     */
    fun search(query: String): List<Drama> = dramas.filter {
        "${it.title} ${it.tags.joinToString()}"
            .lowercase()
            .contains(query.trim().lowercase())
    }
}
