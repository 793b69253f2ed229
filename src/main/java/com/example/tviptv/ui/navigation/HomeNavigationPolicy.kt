/*
 * Pure decision functions. The Home screen passes booleans describing the menu and gets back the
 * action to perform, and nothing is stored here.
 */
package com.example.tviptv.ui.navigation

/**
 * What Back and RIGHT do in the Home shell, given the state of the main menu.
 */
object HomeNavigationPolicy {

    enum class BackAction { REVEAL_MENU, RETURN_TO_CONTENT, EXIT_APP }

    /**
     * RIGHT and CONFIRM only lead to different actions when the highlighted row is not the current
     * section.
     */
    enum class MainMenuTrigger { RIGHT, CONFIRM }

    enum class MainMenuAction { ENTER_CURRENT_CONTENT, OPEN_HIGHLIGHTED, KEEP_MENU }

    /**
     * A collapsed menu is revealed first. With the menu open, a section that keeps it visible (Info)
     * has nothing to return to, so Back asks to exit; any other section gets its content back.
     */
    fun backAction(menuCollapsed: Boolean, sectionKeepsMenuVisible: Boolean): BackAction = when {
        // Checked first, so a collapsed menu is revealed even in a section that keeps it visible.
        menuCollapsed -> BackAction.REVEAL_MENU
        sectionKeepsMenuVisible -> BackAction.EXIT_APP
        else -> BackAction.RETURN_TO_CONTENT
    }

    /**
     * RIGHT enters the content only when the highlighted row is the section already shown;
     * confirming another row opens it.
     */
    fun mainMenuAction(trigger: MainMenuTrigger, selectedIsCurrentSection: Boolean): MainMenuAction = when {
        selectedIsCurrentSection -> MainMenuAction.ENTER_CURRENT_CONTENT
        // For example, confirming a different row opens it, while RIGHT on that same row leaves
        // the menu as it is.
        trigger == MainMenuTrigger.CONFIRM -> MainMenuAction.OPEN_HIGHLIGHTED
        else -> MainMenuAction.KEEP_MENU
    }
}
