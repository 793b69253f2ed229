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
class Faza3BackupRestoreTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Test fun exportThenImportBringsBackNamesListsAndUsage() {
        Faza3NameStore.setName(ctx, Faza3Kind.TV, 101, " News HD ")
        Faza3UserLists.setFavorite(ctx, Faza3Kind.MOVIE, 7, true)
        Faza3UsageStats.recordOpen(ctx, Faza3Kind.TV, 101)
        val uri = Uri.parse("content://backup/faza3.json")
        val saved = ByteArrayOutputStream()
        shadowOf(ctx.contentResolver).registerOutputStream(uri, saved)
        Faza3BackupRestore.exportToUri(ctx, uri)
        shadowOf(ctx.contentResolver).registerInputStream(uri, saved.toByteArray().inputStream())

        Faza3NameStore.setName(ctx, Faza3Kind.TV, 101, "")
        Faza3UserLists.setFavorite(ctx, Faza3Kind.MOVIE, 7, false)
        Faza3UserLists.setHidden(ctx, Faza3Kind.TV, 5, true)
        Faza3BackupRestore.importFromUri(ctx, uri)

        assertEquals("News HD", Faza3NameStore.displayTitle(ctx, Faza3Kind.TV, 101, "x"))
        assertTrue(Faza3UserLists.isFavorite(ctx, Faza3Kind.MOVIE, 7))
        assertFalse(Faza3UserLists.isHidden(ctx, Faza3Kind.TV, 5))
        assertEquals(1, Faza3UsageStats.score(ctx, Faza3Kind.TV, 101))
    }
}
