package com.garvibex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** 方向盘加热图标：取空调页的方向盘线稿。 */
@Composable
internal fun SteeringWheelIcon(tint: Color, modifier: Modifier) = AcIcon(AcGlyph.Steering, tint, modifier)

/** 前挡除霜图标：取空调页的除霜线稿。 */
@Composable
internal fun WindshieldDefrostIcon(tint: Color, modifier: Modifier) = AcIcon(AcGlyph.Defrost, tint, modifier)
