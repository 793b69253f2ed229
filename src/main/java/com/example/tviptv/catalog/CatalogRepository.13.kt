package com.example.tviptv.catalog

import com.example.tviptv.db.CatalogMetaDao
import com.example.tviptv.db.CatalogMetaEntity
import com.example.tviptv.db.CloudCatalogTitleDao
import com.example.tviptv.db.DiscoveryRailDao
import com.example.tviptv.db.DiscoveryRailEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CatalogRepository(
    private val meta: CatalogMetaDao,
    private val discoveryRails: DiscoveryRailDao,
    private val cloudTitles: CloudCatalogTitleDao
) {
    /**
     * Cria trilhos de descoberta usando o catálogo da nuvem, casado com os títulos locais.
     * Filmes e séries: lê até 200 títulos da nuvem por trilho.
     * Retorna o total de entradas gravadas.
     */
    suspend fun rebuildMatchedDiscoveryRailsFromCloudCatalog(): Int = withContext(Dispatchers.IO) {
        var inserted = 0
        // A single timestamp is shared by every entry, every metadata update and the final marker
        // of this rebuild.
        val now = System.currentTimeMillis()

        // Filmes
        val movieIndex = buildMovieDiscoveryIndex()
        for (rail in allowedCloudMovieRailKeys()) {
            // 120.coerceAtLeast(200) always evaluates to 200, so each rail reads at most 200 cloud
            // rows.
            val cloudRows = cloudTitles.listRail("movie", rail, 120.coerceAtLeast(200))
            val entities = mutableListOf<DiscoveryRailEntity>()
            var pos = 0
            for (cloud in cloudRows) {
                // Cloud rows without a local match are dropped, and a null or non-positive TMDB id
                // is stored as null.
                val movie = matchMovieCloudTitle(cloud, movieIndex) ?: continue
                // Only matched titles are counted, so positions run 1..n without gaps even when
                // cloud rows are skipped.
                pos++
                entities.add(
                    DiscoveryRailEntity(
                        "movie",
                        rail,
                        movie.streamId,
                        pos,
                        cloud.tmdbId?.takeIf { it > 0L },
                        now
                    )
                )
                // Aplica os metadados do título da nuvem ao filme local.
                applyMovieCloudTitleMetadata(movie, cloud, now)
            }
            // The rail is cleared even when nothing matched, so a rail with no local matches ends
            // up empty instead of keeping older entries.
            discoveryRails.clearRail("movie", rail)
            if (entities.isNotEmpty()) discoveryRails.upsertAll(entities)
            inserted += entities.size
        }

        // Séries
        val seriesIndex = buildSeriesDiscoveryIndex()
        for (rail in allowedCloudSeriesRailKeys()) {
            val cloudRows = cloudTitles.listRail("series", rail, 120.coerceAtLeast(200))
            val entities = mutableListOf<DiscoveryRailEntity>()
            var pos = 0
            for (cloud in cloudRows) {
                val series = matchSeriesCloudTitle(cloud, seriesIndex) ?: continue
                pos++
                entities.add(
                    DiscoveryRailEntity(
                        "series",
                        rail,
                        series.seriesId,
                        pos,
                        cloud.tmdbId?.takeIf { it > 0L },
                        now
                    )
                )
                applySeriesCloudTitleMetadata(series, cloud, now)
            }
            discoveryRails.clearRail("series", rail)
            if (entities.isNotEmpty()) discoveryRails.upsertAll(entities)
            inserted += entities.size
        }

        // This is written only after both loops finish, with the time stored as a decimal string
        // of epoch milliseconds.
        meta.put(CatalogMetaEntity("provider_cloud_filter:last", now.toString()))
        inserted
    }

}
