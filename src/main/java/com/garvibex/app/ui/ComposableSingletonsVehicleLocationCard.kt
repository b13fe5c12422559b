/*
 * Provides two icon lambdas for the vehicle location card that take the tint as a parameter. This
 * lets one stored object serve whatever color the caller passes at composition time.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.garvibex.app.R

// Icons tinted by the caller-supplied color
internal object ComposableSingletonsVehicleLocationCard {
    /**
     * Uses a built-in Material vector at 13 dp. The null content description marks it as
     * decorative for accessibility.
     */
    val navigationIcon: @Composable (Color) -> Unit = { tint ->
        Icon(Icons.Filled.Navigation, contentDescription = null, modifier = Modifier.size(13.dp), tint = tint)
    }

    /**
     * Loads a drawable resource through painterResource at 14 dp, one step larger than the
     * navigation icon.
     */
    val sendToCarIcon: @Composable (Color) -> Unit = { tint ->
        Icon(painter = painterResource(R.drawable.ic_send_to_car), contentDescription = null, modifier = Modifier.size(14.dp), tint = tint)
    }
}
