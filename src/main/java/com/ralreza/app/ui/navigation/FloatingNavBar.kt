/*
 * Builds the app's floating navigation chrome: a glass capsule with one item per Destination, plus
 * a back pill for detail screens. FloatingNavBar draws each item with NavItem, which animates its
 * pill width and reveals the label only for the selected destination. Scrolling screens call
 * TrackNavBarScroll, which reads the controller from LocalNavBarController and passes each scroll
 * offset to its onScroll. Colors come from LocalPalette throughout.
 */
package com.ralreza.app.ui.navigation

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralreza.app.ui.components.GlassPanel
import com.ralreza.app.ui.components.clickableNoRipple
import com.ralreza.app.ui.theme.LocalPalette

/** Gives screens access to the nav bar controller; null when none is provided. */
val LocalNavBarController = compositionLocalOf<NavBarController?> { null }

/**
 * Forwards the [scroll] position to the nav bar controller, and re-shows the bar
 * when the screen leaves composition.
 */
@Composable
fun TrackNavBarScroll(scroll: ScrollState) {
    // With no controller provided, this returns before any effect is registered, so calling it
    // outside a nav host does nothing.
    val nav = LocalNavBarController.current ?: return
    // Keyed on both scroll and nav, so a new ScrollState or controller cancels the old collector
    // and starts a fresh one. snapshotFlow emits the current value first, so onScroll receives the
    // starting offset (for example 0) right away, then each distinct change.
    LaunchedEffect(scroll, nav) {
        snapshotFlow { scroll.value }.collect { value ->
            nav.onScroll(value)
        }
    }
    // onDispose also runs when scroll or nav change, not only when the screen leaves composition.
    // In those cases the bar is re-shown too.
    DisposableEffect(scroll, nav) { onDispose { nav.show() } }
}

/** Floating glass capsule with icon + label items and a width-animated selected indicator. */
@Composable
fun FloatingNavBar(
    selected: Destination,
    onSelect: (Destination) -> Unit,
    modifier: Modifier = Modifier,
) {
    GlassPanel(
        modifier = modifier,
        shape = RoundedCornerShape(28.dp),
        contentPadding = PaddingValues(5.dp),
        raised = true,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Items appear in the enum's declaration order. Highlighting uses equality, so only
            // the item equal to selected is marked.
            Destination.entries.forEach { dest ->
                NavItem(
                    destination = dest,
                    selected = dest == selected,
                    onClick = { onSelect(dest) },
                )
            }
        }
    }
}

@Composable
private fun NavItem(destination: Destination, selected: Boolean, onClick: () -> Unit) {
    val palette = LocalPalette.current
    // The pill grows to fit the label of the selected item.
    val pillWidth by animateDpAsState(
        targetValue = if (selected) 76.dp else 46.dp,
        animationSpec = tween(220),
        label = "navWidth",
    )
    // Unselected, the item is 46dp by 46dp, so CircleShape makes it a circle; selected, it becomes
    // a 76dp stadium. clip comes before background so the fill is rounded, and clickable comes
    // before padding so the padded area is tappable as well.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
        modifier = Modifier
            .width(pillWidth)
            .height(46.dp)
            .clip(CircleShape)
            .background(if (selected) palette.navIndicator else Color.Transparent)
            .clickableNoRipple(onClick = onClick)
            .padding(horizontal = 4.dp),
    ) {
        // The label doubles as the accessibility description because its text is hidden on
        // unselected items.
        Icon(
            imageVector = destination.icon,
            contentDescription = destination.label,
            modifier = Modifier.size(19.dp),
            tint = if (selected) palette.primary else palette.textTertiary,
        )
        // Both transitions anchor at Start, so the label grows and shrinks from the icon's side.
        // The exit (150ms shrink) finishes before the 220ms width animation, so the outgoing label
        // is gone before the pill narrows fully.
        AnimatedVisibility(
            visible = selected,
            enter = fadeIn(tween(190)) +
                expandHorizontally(tween(220), Alignment.Start),
            exit = fadeOut(tween(110)) +
                shrinkHorizontally(tween(150), Alignment.Start),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Spacer(Modifier.width(5.dp))
                // Inside the selected pill, 76 − 8 padding − 19 icon − 5 spacer = 44dp remains for
                // the label. Longer labels are cut off because wrapping is off and overflow is
                // Clip.
                Text(
                    text = destination.label,
                    softWrap = false,
                    maxLines = 1,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Clip,
                    color = palette.primary,
                )
            }
        }
    }
}

/** Back button used on pushed detail screens. */
@Composable
fun BackPill(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val palette = LocalPalette.current
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .clip(CircleShape)
            .background(palette.fieldFill)
            .clickableNoRipple(onClick = onClick)
            .padding(start = 8.dp, end = 14.dp, top = 7.dp, bottom = 7.dp),
    ) {
        // No description is given because the adjacent text already labels the button.
        Icon(
            Icons.Filled.ArrowBack,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = palette.textSecondary,
        )
        Spacer(Modifier.width(2.dp))
        Text(
            text,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            color = palette.textSecondary,
        )
    }
}
