package com.ralreza.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

import com.ralreza.app.ui.navigation.NavBarController

/** Reveal the floating nav-bar once this composable enters composition. */
@Composable
internal fun ShowNavBarOnEnter(
    navController: NavBarController,
) {
    // Keyed on the controller, so show() runs once on entry, not on every recomposition.
    LaunchedEffect(navController) {
        navController.show()
    }
}
