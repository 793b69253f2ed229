/*
 * Runs a backup round trip through BackupRestore. Names, lists and usage are set, exported to a
 * content URI backed by a byte buffer, then changed, and imported back from the same bytes.
 */
package com.example.tviptv.faza3

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class BackupRestoreTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Test fun exportThenImportBringsBackNamesListsAndUsage() {
        // The name is given with spaces, and it is read back trimmed.
        NameStore.setName(ctx, ItemKind.TV, 101, " News HD ")
        UserLists.setFavorite(ctx, ItemKind.MOVIE, 7, true)
        UsageStats.recordOpen(ctx, ItemKind.TV, 101)
        val uri = Uri.parse("content://backup/faza3.json")
        val saved = ByteArrayOutputStream()
        // Everything written to this URI lands in the byte buffer.
        shadowOf(ctx.contentResolver).registerOutputStream(uri, saved)
        BackupRestore.exportToUri(ctx, uri)
        // Feeds the exported bytes back as the URI's input stream.
        shadowOf(ctx.contentResolver).registerInputStream(uri, saved.toByteArray().inputStream())

        NameStore.setName(ctx, ItemKind.TV, 101, "")
        UserLists.setFavorite(ctx, ItemKind.MOVIE, 7, false)
        // Set after the export, so it is absent from the backup.
        UserLists.setHidden(ctx, ItemKind.TV, 5, true)
        BackupRestore.importFromUri(ctx, uri)

        assertEquals("News HD", NameStore.displayTitle(ctx, ItemKind.TV, 101, "x"))
        assertTrue(UserLists.isFavorite(ctx, ItemKind.MOVIE, 7))
        // The hide set after the export is undone, so import replaces the stored lists instead of
        // merging into them.
        assertFalse(UserLists.isHidden(ctx, ItemKind.TV, 5))
        // The single recorded open comes back as a score of 1.
        assertEquals(1, UsageStats.score(ctx, ItemKind.TV, 101))
    }
}
