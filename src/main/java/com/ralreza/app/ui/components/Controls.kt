/*
 * Reusable Compose input and button controls that take every colour from LocalPalette: a labelled
 * text field built on BasicTextField, three button styles and a selectable chip. The buttons fade
 * to DISABLED_ALPHA and pass enabled to clickable, so a disabled button both looks and acts inert.
 * None of them holds state; the caller owns the field's value and the chip's selection and gets
 * changes only through the callbacks.
 */
package com.ralreza.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralreza.app.ui.theme.LocalPalette

// Disabled controls stay readable but look inert.
/** 禁用控件的透明度。 */
private const val DISABLED_ALPHA = 0.45f

/** 玻璃输入框：上方标签、框内占位、下方错误（红）或帮助（灰）行；密码默认隐藏。 */
@Composable
fun GlassTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String = "",
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Done,
    enabled: Boolean = true,
    leadingIcon: ImageVector? = null,
    isPassword: Boolean = false,
    forceReveal: Boolean = false,
    singleLine: Boolean = true,
    errorMsg: String? = null,
    hint: String? = null,
) {
    val p = LocalPalette.current
    val shape = RoundedCornerShape(14.dp)
    // fillMaxWidth is added after the caller's modifier, so the field spans the available width
    // even when no width is given.
    Column(modifier = modifier.fillMaxWidth()) {
        // With a blank label neither the label nor its spacer is drawn, so the box starts at the
        // top.
        if (label.isNotBlank()) {
            Text(label, fontSize = 12.sp, fontWeight = FontWeight.Medium, color = p.textSecondary)
            Spacer(Modifier.height(6.dp))
        }
        // BasicTextField has no built-in styling, so the fill, border, padding and placeholder all
        // come from the modifier and decorationBox given here.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            enabled = enabled,
            singleLine = singleLine,
            textStyle = TextStyle(color = if (enabled) p.textPrimary else p.textTertiary, fontSize = 15.sp),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
            // forceReveal shows the text of a password-style field, so a pasted token can be
            // checked by eye.
            visualTransformation = if (isPassword && !forceReveal) PasswordVisualTransformation() else VisualTransformation.None,
            cursorBrush = SolidColor(p.primary),
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(p.fieldFill)
                .border(1.dp, if (errorMsg != null) p.danger else p.fieldBorder, shape),
            decorationBox = { inner ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 13.dp),
                ) {
                    // The icon is decorative, with no content description, and sits before the
                    // text with a 10dp gap.
                    if (leadingIcon != null) {
                        Icon(leadingIcon, contentDescription = null, modifier = Modifier.size(18.dp), tint = p.textTertiary)
                        Spacer(Modifier.width(10.dp))
                    }
                    // weight(1f) gives the text box all the width left after the icon.
                    Box(modifier = Modifier.weight(1f)) {
                        // The placeholder shows only while the value is empty and is drawn first
                        // in the same Box, so the cursor from inner() sits on top of it.
                        if (value.isEmpty() && placeholder.isNotEmpty()) {
                            Text(placeholder, fontSize = 15.sp, color = p.textTertiary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        inner()
                    }
                }
            },
        )
        // An error replaces the helper line, so the field never grows two lines under it.
        val under = errorMsg ?: hint
        // When both are null nothing is drawn under the box, not even the spacer.
        if (under != null) {
            Spacer(Modifier.height(5.dp))
            // The line is red only for an error; a hint uses the tertiary colour.
            Text(under, fontSize = 12.sp, lineHeight = 16.sp, color = if (errorMsg != null) p.danger else p.textTertiary)
        }
    }
}

/** 主按钮：品牌色渐变；danger 时为危险色；禁用时变淡且不响应点击。 */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    danger: Boolean = false,
) {
    val p = LocalPalette.current
    val shape = RoundedCornerShape(16.dp)
    // danger repeats one colour, so the vertical gradient renders as a flat fill.
    val fill = if (danger) listOf(p.danger, p.danger) else listOf(p.primary, p.primaryDeep)
    // alpha comes first so the fade covers everything; clip precedes background and clickable so
    // both the fill and the ripple follow the rounded shape; padding comes last so it lies inside
    // the tappable area.
    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier
            .alpha(if (enabled) 1f else DISABLED_ALPHA)
            .height(48.dp)
            .clip(shape)
            .background(Brush.verticalGradient(fill))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 20.dp),
    ) {
        // The height is fixed at 48dp, so long text is cut to one line rather than growing the
        // button.
        Text(text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = p.onPrimary, maxLines = 1)
    }
}

/** 次按钮：浅底描边，品牌色文字，可带前置图标。 */
@Composable
fun GhostButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    leadingIcon: ImageVector? = null,
    enabled: Boolean = true,
) {
    val p = LocalPalette.current
    val shape = RoundedCornerShape(16.dp)
    // Same modifier order as PrimaryButton, with a 1dp border and a 44dp height.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
        modifier = modifier
            .alpha(if (enabled) 1f else DISABLED_ALPHA)
            .height(44.dp)
            .clip(shape)
            .background(p.fieldFill)
            .border(1.dp, p.fieldBorder, shape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp),
    ) {
        // The icon uses the brand colour, like the text.
        if (leadingIcon != null) {
            Icon(leadingIcon, contentDescription = null, modifier = Modifier.size(17.dp), tint = p.primary)
            Spacer(Modifier.width(6.dp))
        }
        Text(text, fontSize = 14.sp, fontWeight = FontWeight.Medium, color = p.primary, maxLines = 1)
    }
}

/** 小胶囊按钮：面板内与弹窗里的轻量操作；tint 缺省为品牌色。 */
@Composable
fun MiniButton(
    label: String,
    onClick: () -> Unit,
    icon: ImageVector? = null,
    tint: Color? = null,
    enabled: Boolean = true,
) {
    // One colour drives the fill at 12% alpha, the icon and the text, so a custom tint recolours
    // the whole button.
    val color = tint ?: LocalPalette.current.primary
    // There is no modifier parameter; the size comes only from the content and padding.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .alpha(if (enabled) 1f else DISABLED_ALPHA)
            .clip(CircleShape)
            .background(color.copy(alpha = 0.12f))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
    ) {
        if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(15.dp), tint = color)
            Spacer(Modifier.width(5.dp))
        }
        Text(label, fontSize = 13.sp, fontWeight = FontWeight.Medium, color = color, maxLines = 1)
    }
}

/** 单选胶囊：选中时品牌色描边与文字。 */
@Composable
fun ChoiceChip(text: String, selected: Boolean, onClick: () -> Unit, icon: ImageVector? = null) {
    val p = LocalPalette.current
    // The icon and text share this colour, so both switch together when the selection changes.
    val color = if (selected) p.primary else p.textSecondary
    // selectable with Role.RadioButton exposes the selected state to accessibility services;
    // tapping an already selected chip still calls onClick, and the caller decides what that does.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .clip(CircleShape)
            .background(if (selected) p.navIndicator else p.fieldFill)
            .border(1.dp, if (selected) p.primary else p.fieldBorder, CircleShape)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(15.dp), tint = color)
            Spacer(Modifier.width(5.dp))
        }
        Text(
            text,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            color = color,
            maxLines = 1,
        )
    }
}
