/*
 * Renders EditListingScreen from a local state and checks that title, tags, class, save and cancel
 * reach their callbacks in order. The title and tags callbacks copy the new text back into the
 * state, so the fields recompose showing it. The callbacks that are not checked do nothing.
 */
package com.sysano.loader.ui.screens

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.sysano.loader.R
import com.sysano.loader.ui.ListingEditUiState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EditListingScreenTest {
    @get:Rule val rule = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test fun fieldsAndSaveReachTheirCallbacks() {
        val calls = mutableListOf<String>()
        // Holds the edits as the view model does, so each field shows what was typed.
        val state = mutableStateOf(ListingEditUiState(listing = listing(), title = "Neon", description = "Bright set", tags = "#neon"))
        rule.setContent {
            EditListingScreen(
                state.value,
                onTitleChange = { calls += "title:$it"; state.value = state.value.copy(title = it) },
                onDescriptionChange = {},
                onTagsChange = { calls += "tags:$it"; state.value = state.value.copy(tags = it) },
                onSave = { calls += "save" }, onClassChange = { calls += "class:$it" },
                onCancelMediaImport = {}, onImportCover = {}, onImportGallery = {}, onClearCover = {}, onClearGallery = {},
                onMoveGalleryToCover = {}, onRemoveGallerySlot = {}, onBack = { calls += "back" }, onCancelEdit = { calls += "cancel" },
            )
        }
        // Fields are found by their current text. Replacement delivers the whole new value in one
        // callback.
        rule.onNodeWithText("Neon").performTextReplacement("Neon 2")
        rule.onNodeWithText("#neon").performScrollTo().performTextReplacement("#neon #blue")
        // Choosing the budget class reports class:budget.
        rule.onNodeWithText(context.getString(R.string.publish_class_budget)).performScrollTo().performClick()
        // This node is only scrolled to, not clicked, so the media-kept notice must exist but
        // records no call.
        rule.onNodeWithText(context.getString(R.string.listing_edit_media_kept_title)).performScrollTo()
        rule.onNodeWithText(context.getString(R.string.listing_edit_save)).performScrollTo().performClick()
        rule.onNodeWithText(context.getString(R.string.action_cancel)).performScrollTo().performClick()
        // No back call is expected, because the cancel button goes to onCancelEdit.
        assertEquals(listOf("title:Neon 2", "tags:#neon #blue", "class:budget", "save", "cancel"), calls)
    }
}
