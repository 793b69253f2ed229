package com.example.tviptv.catalog

import com.example.tviptv.cloud.CloudRailItem
import com.example.tviptv.db.MovieDao
import com.example.tviptv.db.MovieEntity
import com.example.tviptv.db.SeriesDao
import com.example.tviptv.db.SeriesEntity
import com.example.tviptv.util.MediaCatalogFilter
import com.example.tviptv.util.MediaTitleNormalizer
import java.text.Normalizer

class CatalogRepository(internal val movies: MovieDao, internal val series: SeriesDao) {

    // Tries the TMDB id first, then title+year and title keys from the index,
    // and finally a full-text lookup for each discovery title.
    private suspend fun matchSeriesDiscoveryItem(
        item: CloudRailItem,
        index: SeriesDiscoveryIndex,
    ): SeriesEntity? {
        // A zero or negative TMDB id is treated as absent.
        item.tmdbId?.takeIf { it > 0 }?.let { tmdbId ->
            index.byTmdb[tmdbId]?.let { return it }
        }
        for (title in discoveryTitles(item)) {
            val key = matchTitleKey(title)
            if (key.isBlank()) continue
            // The title+year key is tried before the bare title key so that same-named series are
            // told apart by year. Years outside 1900..2100 are ignored.
            item.year?.takeIf { it in 1900..2100 }?.let { year ->
                index.byTitleYear["$key#$year"]?.let { return it }
            }
            index.byTitle[key]?.let { return it }
        }
        // The full-text pass runs only after the index lookups fail for every title, so an exact
        // key on a later title wins over a fuzzy hit on the first.
        for (title in discoveryTitles(item)) {
            val fts = ftsQuery(title)
            if (fts.isBlank()) continue
            series.findFirstByFts(fts)?.let { return it }
        }
        return null
    }

    private fun matchTitleKey(raw: String): String {
        val parsed = MediaTitleNormalizer.parse(raw)
        val cleaned = parsed.cleanTitle.ifBlank { raw }
        // An empty string means no usable key, and the caller skips it.
        if (MediaTitleNormalizer.isBadDisplayTitle(cleaned)) return ""
        if (MediaCatalogFilter.shouldSkipTitle(cleaned)) return ""
        // Folds accents, "&", articles and "part"/"pt", then drops every non-alphanumeric
        // character. For example, "The Café & Bar: Part 2" becomes "cafeandbar2". Titles made only
        // of characters that don't reduce to a-z or 0-9 give an empty key.
        val ascii = Normalizer.normalize(cleaned, Normalizer.Form.NFD)
            .replace("\\p{Mn}+".toRegex(), "")
            .lowercase()
            .replace("&", " and ")
            .replace("\\b(the|a|an)\\b".toRegex(), " ")
            .replace("\\b(part|pt)\\b".toRegex(), " ")
            .replace("[^a-z0-9]+".toRegex(), "")
        return ascii.trim()
    }

    private fun discoveryTitle(item: CloudRailItem): String? =
        discoveryTitles(item).firstOrNull()

    private fun discoveryTitles(item: CloudRailItem): List<String> {
        // Keeps the first-seen order (title, original, provider, catalog) and drops titles that
        // are the same after cleaning.
        val out = LinkedHashSet<String>()
        listOf(item.title, item.originalTitle, item.providerTitle, item.catalogTitle)
            .forEach { raw ->
                val value = raw?.trim().orEmpty()
                if (value.isBlank()) return@forEach
                val cleaned = MediaTitleNormalizer.parse(value).cleanTitle.ifBlank { value }
                if (cleaned.isNotBlank() &&
                    !MediaTitleNormalizer.isBadDisplayTitle(cleaned) &&
                    !MediaCatalogFilter.shouldSkipTitle(cleaned)
                ) {
                    out += cleaned
                }
            }
        return out.toList()
    }

    private suspend fun applyMovieDiscoveryMetadata(
        match: MovieEntity,
        item: CloudRailItem,
        now: Long,
    ) {
        val display = discoveryTitle(item)
            ?.takeIf { it.isNotBlank() && !MediaTitleNormalizer.isBadDisplayTitle(it) }
        movies.updateMetadata(
            streamId = match.streamId,
            name = display,
            cover = item.poster?.trim()?.takeIf { it.isNotBlank() },
            year = item.year?.takeIf { it in 1900..2100 } ?: match.year,
            tmdbId = item.tmdbId?.takeIf { it > 0 },
            plot = item.overview?.trim()?.takeIf { it.isNotBlank() },
            rating = item.rating?.takeIf { it > 0.0 },
            backdrop = item.backdrop?.trim()?.takeIf { it.isNotBlank() },
            updatedAt = now,
            cachedAt = now,
        )
    }

    private suspend fun applySeriesDiscoveryMetadata(
        match: SeriesEntity,
        item: CloudRailItem,
        now: Long,
    ) {
        val display = discoveryTitle(item)
            ?.takeIf { it.isNotBlank() && !MediaTitleNormalizer.isBadDisplayTitle(it) }
        series.updateMetadata(
            seriesId = match.seriesId,
            name = display,
            cover = item.poster?.trim()?.takeIf { it.isNotBlank() },
            year = item.year?.takeIf { it in 1900..2100 } ?: match.year,
            tmdbId = item.tmdbId?.takeIf { it > 0 },
            plot = item.overview?.trim()?.takeIf { it.isNotBlank() },
            rating = item.rating?.takeIf { it > 0.0 },
            backdrop = item.backdrop?.trim()?.takeIf { it.isNotBlank() },
            updatedAt = now,
            cachedAt = now,
        )
    }

}
