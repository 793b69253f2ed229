/*
 * Runs the shared category manager fixed to live categories, whatever extras the intent carries.
 */
package com.example.tviptv.ui.tv

import com.example.tviptv.db.CatalogType

/**
 * Settings' TV category manager: the live categories in [ManageMediaCategoriesActivity], saved as the
 * TV whitelist the TV section lists.
 */
class TvManageCategoriesActivity : ManageMediaCategoriesActivity() {
    override val type: CatalogType
        get() = CatalogType.LIVE
}
