package com.example.tviptv.catalog

import android.content.Context
import android.util.Log
import com.example.tviptv.R
import com.example.tviptv.db.CatalogMetaDao
import com.example.tviptv.db.CatalogMetaEntity
import com.example.tviptv.db.CatalogType
import com.example.tviptv.db.CategoryDao
import com.example.tviptv.db.CategoryEntity
import com.example.tviptv.db.MovieDao
import com.example.tviptv.db.MovieEntity
import com.example.tviptv.localization.uiText
import com.example.tviptv.provider.ContentProviderRepository
import com.example.tviptv.util.MediaCatalogFilter

class CatalogRepository(
    private val context: Context,
    private val provider: ContentProviderRepository,
    private val cats: CategoryDao,
    private val movies: MovieDao,
    private val meta: CatalogMetaDao
) {

    /**
     * Full JSON import: one VOD all-streams request, then categories and movies are stored in bulk.
     * Returns null when the response yields no usable movies.
     */
    private suspend fun importAllMoviesFromProviderJson(
        vodCategories: List<CategoryEntity>,
        selectedVodCategoryIds: Set<Long>,
        vodCategoryNameHints: Map<Long, String>,
        changed: Boolean,
        now: Long,
        onProgress: ((Int, Int, Int) -> Unit)?
    ): LocalCatalogBuildResult? {
        val rawItems = provider.vodStreamsAll()
        if (rawItems.isEmpty()) return null
        // Every item without a numeric category id is skipped below, so the import gives up early
        // when none has one.
        if (rawItems.all { it.categoryId?.trim()?.toLongOrNull() == null }) return null

        // The category selection is not applied; every provider category is imported.
        val useFilter = false

        // Existing rows are read so that their metadata survives the import.
        val oldMovieMetaMap: Map<Long, MovieEntity> =
            if (changed && movies.countAll() <= 0) {
                // With a changed catalog and an empty table there is nothing to preserve, so the
                // full read is skipped.
                emptyMap()
            } else {
                movies.listAllForSync().associateBy { it.streamId }
            }

        // Insertion order follows vodCategories; items only add categories still missing, so
        // provider rows keep their names.
        val categoryRows = LinkedHashMap<Long, CategoryEntity>()
        vodCategories.forEach { categoryRows[it.categoryId] = it }

        // The initial capacity is capped at 20000; larger responses still fit because the list
        // grows.
        val entities = ArrayList<MovieEntity>(rawItems.size.coerceAtMost(20000))
        for (item in rawItems) {
            val catId = item.categoryId?.trim()?.toLongOrNull() ?: continue
            if (catId <= 0L) continue
            if (useFilter && !selectedVodCategoryIds.contains(catId)) continue

            // Name precedence: hint, then the known category row, then a localized label built
            // from the id.
            val displayName =
                vodCategoryNameHints[catId]
                    ?: categoryRows[catId]?.name
                    ?: uiText(context, R.string.runtime_movies_value, catId)

            categoryRows.putIfAbsent(catId, CategoryEntity(CatalogType.MOVIE, catId, displayName, now))

            val baseEntity = item.toMovieEntity(catId, now, displayName) ?: continue
            entities += baseEntity.withPreservedMetadata(oldMovieMetaMap[baseEntity.streamId])
        }

        if (entities.isEmpty()) return null

        val catRows =
            categoryRows.values.filter {
                // Filtered categories are not stored, but their movies still are.
                !MediaCatalogFilter.shouldSkipCategory(it.name)
            }
        if (catRows.isNotEmpty()) cats.upsertAll(catRows)

        if (changed) movies.clearAll()

        // Rows are written in batches of 1200, so 5000 movies take five calls.
        entities.chunked(1200).forEach { movies.upsertAll(it) }

        val catIds = entities.map { it.categoryId }.distinct()
        if (changed && catIds.isNotEmpty()) {
            movies.clearExceptCategories(catIds)
        }
        catIds.forEach { meta.put(CatalogMetaEntity(catKey(CatalogType.MOVIE, it), now.toString())) }

        // Reported once, as finished, with done equal to total.
        onProgress?.invoke(catIds.size, catIds.size, entities.size)

        Log.i(
            "CatalogRepository",
            "Imported full provider VOD JSON categories=${catIds.size} items=${entities.size}"
        )
        return LocalCatalogBuildResult(
            type = CatalogType.MOVIE,
            categoryCount = catIds.size,
            itemCount = entities.size,
            pageFallbackCategoryCount = 0
        )
    }

}
