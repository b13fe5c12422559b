/*
 * Shared building blocks for the journal screens: a tappable guide card shown before any data
 * exists, a styled single-line text field, and a modifier that swallows taps. The guide card wraps
 * JournalCard and hands it onClick, so the whole card is the tap target. The input is a
 * BasicTextField whose decoration box draws the placeholder beneath the inner field only while the
 * value is empty. consumeClicks pairs with a full-screen tap-to-dismiss layer: a panel that
 * applies it keeps taps inside itself from reaching that layer.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 城市稳定 id（「省/城」）。 */
typealias CityId = String

/** 心愿单城市的描边 / 文字色。 */
val WishStroke = Color(0xFFE8A33D)

/** 还没有数据时的引导卡：左侧印章字，右侧标题与说明，整卡可点。 */
@Composable
fun JournalEmptyCard(
    stamp: String,
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val c = LocalAppColors.current
    JournalCard(modifier = modifier, onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A 44 dp circle with a translucent accent fill holds the stamp text, centred.
            Box(
                Modifier.size(44.dp).clip(CircleShape).background(c.accent.copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center,
            ) {
                Text(stamp, color = c.accent, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the title column all the width left between the stamp and the
            // chevron, which keeps the chevron at the right edge.
            Column(Modifier.weight(1f)) {
                Text(title, color = c.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(3.dp))
                Text(subtitle, color = c.textSecondary, fontSize = 11.sp)
            }
            Text("›", color = c.textSecondary, fontSize = 16.sp)
        }
    }
}

/** 记账页统一输入框：面板底 + 细描边，空时显示 [placeholder]。 */
@Composable
fun JournalInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Next,
    onDone: () -> Unit = {},
) {
    val c = LocalAppColors.current
    val shape = RoundedCornerShape(12.dp)
    // The caller owns the state. The field shows value and reports edits through onValueChange, so
    // typing changes nothing unless the caller writes the new text back.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.clip(shape).background(c.chipBg).border(1.dp, c.border, shape),
        singleLine = true,
        textStyle = TextStyle(color = c.textPrimary, fontSize = 14.sp),
        cursorBrush = SolidColor(c.accent),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        decorationBox = { inner ->
            Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 11.dp)) {
                // The placeholder is drawn before inner(), so the cursor sits on top of it. The
                // placeholder vanishes as soon as the value has one character.
                if (value.isEmpty()) Text(placeholder, color = c.textSecondary, fontSize = 14.sp, maxLines = 1)
                inner()
            }
        },
    )
}

/** 面板吃掉自己区域内的点按，不让它落到背后整屏的「点空白关闭」上。 */
fun Modifier.consumeClicks(): Modifier = pointerInput(Unit) { detectTapGestures { } }
