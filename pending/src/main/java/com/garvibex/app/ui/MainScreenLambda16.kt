/*
 * Holds twelve captured screen values as one function object over padding, a composer and an int.
 * Each call forwards the twelve values, then its three arguments, unchanged to MainScreenContent.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.kyant.backdrop.backdrops.LayerBackdrop

internal class MainScreenLambda16(
    @JvmField
    val backdrop: LayerBackdrop,
    @JvmField
    val runtime: AppRuntime,
    @JvmField
    val onAction: () -> Unit,
    @JvmField
    val selectedTab: MutableIntState,
    @JvmField
    val onRefresh: () -> Unit,
    @JvmField
    val loggedIn: Boolean,
    @JvmField
    val items: SnapshotStateList<DataItem?>,
    @JvmField
    val showMenu: MutableState<Boolean?>,
    @JvmField
    val scrollState: State<Int?>,
    @JvmField
    val showDialog: MutableState<Boolean?>,
    @JvmField
    val searchQuery: MutableState<String?>,
    @JvmField
    val pendingAction: MutableState<String?>
) : Function3<PaddingValues?, Composer?, Int, Unit> {
  /**
   * Arguments are positional, and some share a type: showMenu and showDialog are both
   * MutableState<Boolean?>, as are searchQuery and pendingAction for String?. A reorder here would
   * still compile yet hand the wrong state to MainScreenContent.
   */
  override operator fun invoke(p1: PaddingValues?, p2: Composer?, p3: Int) = MainScreenContent(
      backdrop, runtime, onAction, selectedTab, onRefresh, loggedIn, items, showMenu, scrollState, showDialog, searchQuery, pendingAction, p1, p2, p3)
}
