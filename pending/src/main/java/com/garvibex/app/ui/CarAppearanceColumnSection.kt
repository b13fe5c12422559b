/*
 * Draws the car-color section: a heading, a note, a scrolling row of preset buttons loaded from a
 * string-array resource, and the base-color fine-tune control below. Picking a preset goes one of
 * two ways. If the car model is ready, the pick can store a ColorPatch in local state, which opens
 * the alignment dialog and a preview image. Otherwise the color is set directly. The patch state
 * is shared by the dialog, the buttons and the preview, and it is cleared when the dialog is
 * confirmed or cancelled.
 */
package com.garvibex.app.ui

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvibex.app.R
import com.garvibex.app.geely.CarModelStore

/** 一段标题 + 说明 + 若干行选项，统一排版。 */
@Composable
private fun ColumnScope.colors(
    colors: AppColors,
    rt: AppRuntime,
    context: Context,
    color: State<String>,
    baseColor: MutableState<String>,
) {
    // Each preset's button index matches its position in this resource array, and that index is
    // passed on to colorPickPreset.
    val presets = context.resources.getStringArray(R.array.car_colors)
    Text("车模颜色", color = colors.ink, fontSize = 13.sp)
    Spacer(Modifier.height(4.dp))
    Text("选车模后跟着换色；「车模原装」是不染色的本色。", color = colors.sub, fontSize = 10.sp, lineHeight = 13.sp)
    Spacer(Modifier.height(6.dp))

    // Null means no patch is being aligned; while it is non-null, both the dialog and the preview
    // below are shown.
    var patch by remember { mutableStateOf<ColorPatch?>(null) }
    // Confirming or cancelling frees the patch's dc before clearing the state; confirming then
    // applies the preset using the chosen corners.
    patch?.let { p ->
        PatchAlign(
            dc = p.dc,
            onCancel = {
                p.dc.free()
                patch = null
            },
            onOk = { corners ->
                p.dc.free()
                patch = null
                colorApplyPresetPatch(rt, color, baseColor, p.preset, corners, context)
            },
        )
    }

    Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(6.dp)) {
        presets.forEachIndexed { i, name ->
            val on = color.value == name
            Button(
                onClick = {
                    if (rt.carModelState.value is CarModelStore.State.Ready) colorPickPreset(i, name, rt, baseColor, { patch = it }, context)
                    else setCarColor(rt, name, baseColor)
                },
                colors = ButtonDefaults.buttonColors(if (on) colors.green else colors.bg3, if (on) colors.bg0 else colors.ink),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                modifier = Modifier.heightIn(max = 28.dp),
            ) { Text(name, fontSize = 11.sp) }
        }
    }

    // The preview scales to fit within 160 dp of height, so a tall patch shrinks rather than
    // pushing the rest of the column down.
    patch?.let { p ->
        Spacer(Modifier.height(6.dp))
        Image(
            p.preview.asImageBitmap(),
            "补丁预览",
            Modifier.fillMaxWidth().heightIn(max = 160.dp).background(colors.bg2)
                .border(0.5.dp, colors.line).padding(4.dp),
            contentScale = ContentScale.Fit,
        )
    }

    // Fine-tuning and resetting both write baseColor and also receive the current color.
    FineTune(
        base = baseColor.value,
        onChange = { setBaseColor(baseColor, it, color) },
        onDefault = { setDefaultBase(baseColor, color) },
    )
}
