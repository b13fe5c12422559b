/*
 * Packs the home screen's shared card state into one callable object, so that the per-card content
 * can be handed around as a plain three-argument function. The constructor fixes every value and
 * state holder once. Each call then passes those same references to homeScreenCard, followed by
 * the card id, the composer and the int. The MutableState and State fields and the Ref.LongRef are
 * held by reference, so writes made through them inside homeScreenCard are seen by the caller and
 * by every later call. The plain Boolean, Int, String and other fields stay as they were when the
 * object was built.
 */
package com.garvibex.app.ui

import android.graphics.Bitmap
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garvibex.app.HomeCardId
import com.garvibex.app.QuickSwitchPrefs
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

/**
 * Stores its arguments without reading or changing any of them. invoke passes them by position, so
 * their order here must match homeScreenCard's parameter order. Many neighbours share a type, such
 * as the MutableState<Boolean> and State<ControlFeedback.Flash?> runs, so swapping two of them
 * would still compile but bind the wrong state.
 */
private class HomeCardContentLambda(
    private val `$status`: CarStatus,
    private val `$key`: Int,
    private val `$isEdit`: MutableState<Boolean>,
    private val `$busy`: Boolean,
    private val `$runtime`: AppRuntime,
    private val `$message`: String,
    private val `$prefs`: QuickSwitchPrefs,
    private val `$customBackdrop`: AppRuntime.CustomBackdropState,
    private val `$onEdit`: () -> Unit,
    private val `$decimals`: MutableState<Int>,
    private val `$leaveOffDraft`: MutableState<Map<String, CurrentSensorType>>,
    private val `$scope`: CoroutineScope,
    private val `$idle`: Boolean,
    private val `$compact`: MutableState<Boolean>,
    private val `$flashState`: State<ControlFeedback.Flash?>,
    private val `$timerState`: State<ControlFeedback.Flash?>,
    private val `$lastSeen`: MutableState<Long>,
    private val `$lastMove`: State<ControlFeedback.Flash?>,
    private val `$hoverId`: State<HomeCardId?>,
    private val `$dragOffset`: State<Float>,
    private val `$dragAlpha`: State<Float>,
    private val `$dragScale`: MutableState<Float>,
    private val `$onMove`: MutableState<Boolean>,
    private val `$moveIndex`: MutableState<Int?>,
    private val `$moveCompact`: Ref.LongRef,
    private val `$footerHidden`: MutableState<Boolean>,
    private val `$settingsOpen`: MutableState<Boolean>,
    private val `$dirtyNight`: State<Boolean>,
    private val `$armed`: MutableState<Boolean>,
    private val `$targetStatus`: MutableState<CarStatus?>,
    private val `$countdown`: MutableState<Int?>,
    private val `$onOpen`: MutableState<Boolean>,
    private val `$error`: MutableState<Int>,
    private val `$note`: MutableState<Boolean>,
    private val `$errorText`: MutableState<String?>,
    private val `$previewHydrating`: MutableState<Boolean>,
    private val `$expandedCard`: MutableState<String?>,
    private val `$libraryDim`: MutableState<CarShadePackLibrary.TargetDim?>,
    private val `$mapped`: MutableState<CarShadePackLibrary.PackWms?>,
    private val `$ready`: MutableState<Boolean>,
    private val `$equivalent`: MutableState<Bitmap?>,
    private val `$scaleX`: MutableState<Float>,
    private val `$showOverlap`: Boolean,
    private val `$offsetX`: State<Float>,
    private val `$overlapDiff`: MutableState<Float>,
) : Function3<HomeCardId, Composer?, Int, Unit> {
    // The three call arguments go after all the stored values, in the order received. index is
    // forwarded untouched, and body may be null because the Function3 type declares Composer?.
    override fun invoke(
        cards: HomeCardId,
        body: Composer?,
        index: Int,
    ) {
        // Each call reuses the same stored references, so repeated calls for different cards share
        // one set of edit, drag, move, countdown and preview state.
        homeScreenCard(
            `$status`,
            `$key`,
            `$isEdit`,
            `$busy`,
            `$runtime`,
            `$message`,
            `$prefs`,
            `$customBackdrop`,
            `$onEdit`,
            `$decimals`,
            `$leaveOffDraft`,
            `$scope`,
            `$idle`,
            `$compact`,
            `$flashState`,
            `$timerState`,
            `$lastSeen`,
            `$lastMove`,
            `$hoverId`,
            `$dragOffset`,
            `$dragAlpha`,
            `$dragScale`,
            `$onMove`,
            `$moveIndex`,
            `$moveCompact`,
            `$footerHidden`,
            `$settingsOpen`,
            `$dirtyNight`,
            `$armed`,
            `$targetStatus`,
            `$countdown`,
            `$onOpen`,
            `$error`,
            `$note`,
            `$errorText`,
            `$previewHydrating`,
            `$expandedCard`,
            `$libraryDim`,
            `$mapped`,
            `$ready`,
            `$equivalent`,
            `$scaleX`,
            `$showOverlap`,
            `$offsetX`,
            `$overlapDiff`,
            cards,
            body,
            index,
        )
    }
}
