/*
 * Shared Compose building blocks in the glass style: a panel container, spacing and divider
 * helpers, section and screen headers, badges, an inline notice and a status pill with a refresh
 * action. Each takes its colours from LocalPalette and builds translucency from vertical
 * gradients, fills tinted with alpha and 1dp borders. ScreenHeader draws its badge with
 * GlassBadge; the other pieces don't depend on each other.
 */
package com.ralreza.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralreza.app.ui.theme.LocalPalette

/** 玻璃面板：半透明渐变 + 细边框；raised 时更实并带阴影；给了 onClick 则整块可点。 */
@Composable
fun GlassPanel(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(22.dp),
    contentPadding: PaddingValues = PaddingValues(16.dp),
    raised: Boolean = false,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val p = LocalPalette.current
    // shadow is applied before clip so it isn't cut off; clickable follows the background and
    // border but precedes padding, so the whole panel, padding included, responds to a tap.
    Column(
        modifier = modifier
            // Flat panels span the column (list cards pass no modifier); the raised capsule is the
            // floating nav bar, which must hug its items to stay centred.
            .then(if (raised) Modifier.shadow(16.dp, shape, ambientColor = p.shadow, spotColor = p.shadow) else Modifier.fillMaxWidth())
            .clip(shape)
            .background(
                Brush.verticalGradient(
                    if (raised) listOf(p.glassStrongTop, p.glassStrongBottom)
                    else listOf(p.glassTop, p.glassBottom)
                )
            )
            .border(1.dp, p.glassBorder, shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(contentPadding),
        content = content,
    )
}

/** 竖向间距。 */
@Composable
fun VerticalGap(height: Dp) = Spacer(Modifier.height(height))

/** 通栏 1dp 分隔线。 */
@Composable
fun HairLine() = Spacer(Modifier.fillMaxWidth().height(1.dp).background(LocalPalette.current.divider))

/** 无水波纹的点击。 */
fun Modifier.clickableNoRipple(onClick: () -> Unit): Modifier =
    clickable(interactionSource = null, indication = null, onClick = onClick)

/** 面板小节标题：可选图标 + 标题 + 说明。 */
@Composable
fun SectionRow(title: String, subtitle: String, icon: ImageVector? = null) {
    val p = LocalPalette.current
    // The icon tile is optional; without it the text column starts at the left edge.
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (icon != null) {
            // A 34dp tile with 11dp corners frames an 18dp icon.
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .size(34.dp)
                    .clip(RoundedCornerShape(11.dp))
                    .background(p.navIndicator),
            ) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = p.primary)
            }
            Spacer(Modifier.width(12.dp))
        }
        Column {
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = p.textPrimary)
            Spacer(Modifier.height(2.dp))
            // The subtitle uses the theme's bodySmall style but the palette's tertiary colour.
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = p.textTertiary)
        }
    }
}

/** 页面大标题：标题（可带徽标）+ 副标题，右侧可放操作。 */
@Composable
fun ScreenHeader(
    title: String,
    subtitle: String,
    badge: String? = null,
    right: (@Composable () -> Unit)? = null,
) {
    val p = LocalPalette.current
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the title column the remaining width, so the right-hand content stays
        // at the end.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, style = MaterialTheme.typography.displaySmall, color = p.textPrimary)
                if (badge != null) {
                    Spacer(Modifier.width(10.dp))
                    // The badge uses the brand colour in place of GlassBadge's default.
                    GlassBadge(text = badge, color = p.primary)
                }
            }
            Spacer(Modifier.height(6.dp))
            Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = p.textSecondary)
        }
        // With no right-hand content neither the spacer nor the slot is drawn.
        if (right != null) {
            Spacer(Modifier.width(12.dp))
            right()
        }
    }
}

/** 小徽标：着色胶囊，可带图标。 */
@Composable
fun GlassBadge(text: String, color: Color = LocalPalette.current.textSecondary, icon: ImageVector? = null) {
    // The default colour is read from LocalPalette in the parameter default, which works because
    // the function is composable.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .clip(CircleShape)
            .background(color.copy(alpha = 0.14f))
            .padding(horizontal = 8.dp, vertical = 3.dp),
    ) {
        if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(12.dp), tint = color)
            Spacer(Modifier.width(3.dp))
        }
        // One line only, so a long badge text is cut instead of wrapping.
        Text(text, fontSize = 11.sp, fontWeight = FontWeight.Medium, color = color, maxLines = 1)
    }
}

/** 内联提示：着色圆角框里的一段文字；默认为错误色。 */
@Composable
fun InlineNotice(text: String, tint: Color = LocalPalette.current.danger) {
    val shape = RoundedCornerShape(14.dp)
    // One tint drives the text, a 12% fill and a 28% border, so a custom tint restyles the whole
    // notice.
    Text(
        text,
        fontSize = 13.sp,
        lineHeight = 18.sp,
        color = tint,
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(tint.copy(alpha = 0.12f))
            .border(1.dp, tint.copy(alpha = 0.28f), shape)
            .padding(horizontal = 14.dp, vertical = 10.dp),
    )
}

/** 状态胶囊：当前服务器、数据时间与刷新按钮（刷新中显示转圈）。 */
@Composable
fun StatusPill(title: String?, timeText: String, refreshing: Boolean, onRefresh: () -> Unit) {
    val p = LocalPalette.current
    // The end padding is only 4dp because the 40dp trailing box adds its own space around the
    // button.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clip(CircleShape)
            .background(Brush.verticalGradient(listOf(p.glassTop, p.glassBottom)))
            .border(1.dp, p.glassBorder, CircleShape)
            .padding(start = 14.dp, end = 4.dp),
    ) {
        // A null title shows "未连接"; weight(1f) with an ellipsis makes a long title shrink before
        // the time text does.
        Text(
            title ?: "未连接",
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Medium,
            color = p.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        Spacer(Modifier.width(8.dp))
        // The time text has no weight, so it keeps its full width.
        Text(timeText, fontSize = 11.5.sp, color = p.textTertiary, maxLines = 1)
        // Same box either way, so the pill keeps its height when the spinner replaces the button.
        Box(Modifier.size(40.dp), contentAlignment = Alignment.Center) {
            // While refreshing, the button isn't composed at all, so onRefresh can't be tapped
            // again until the refresh ends.
            if (refreshing) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), color = p.primary, strokeWidth = 2.dp)
            } else {
                IconButton(onClick = onRefresh) {
                    Icon(Icons.Filled.Refresh, contentDescription = "刷新", modifier = Modifier.size(18.dp), tint = p.primary)
                }
            }
        }
    }
}
