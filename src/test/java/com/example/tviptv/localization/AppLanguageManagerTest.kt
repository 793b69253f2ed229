/*
 * Checks AppLanguageManager on a real AppCompatActivity under Robolectric. Applying a tag moves
 * selectedIndex to the option carrying that tag and changes currentLanguageName, and applying an
 * empty tag returns the selection to index 0. Index 0 is also what selectedIndex reports before
 * any language has been applied.
 */
package com.example.tviptv.localization

import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLanguageManagerTest {
    @Test
    fun chosenLanguageIsTheSelectedOptionAndBlankFollowsTheSystem() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val options = AppLanguageManager.options(activity)
        assertEquals(0, AppLanguageManager.selectedIndex())

        AppLanguageManager.applyLanguage(activity, "hr")
        assertEquals("hr", options[AppLanguageManager.selectedIndex()].languageTag)
        assertEquals("Hrvatski", AppLanguageManager.currentLanguageName(activity))

        AppLanguageManager.applyLanguage(activity, "")
        assertEquals(0, AppLanguageManager.selectedIndex())
    }
}
