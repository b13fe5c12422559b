/*
 * Captures thirty-seven main-screen values and exposes them as a two-argument function over a
 * composer and an int. They include colours, a brush, two coroutine scopes, list and menu state,
 * update-dialog state and the resumed and expired flags. Each call hands every captured value,
 * followed by the two arguments, straight to MainScreenBody. The object holds no logic of its own,
 * so any behaviour change belongs in MainScreenBody.
 */
package com.garvibex.app.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState, MutableIntState and SnapshotStateList fields hold references, so writes made
 * through them inside MainScreenBody reach every other holder of the same state. The Boolean,
 * Float, Long and String fields stay fixed for the object's lifetime.
 */
internal class MainScreenLambda42(
    @JvmField
    val colorScheme: ColorScheme?,
    @JvmField
    val brush: Brush,
    @JvmField
    val scope: CoroutineScope,
    @JvmField
    val runtime: AppRuntime,
    @JvmField
    val onLogout: () -> Unit,
    @JvmField
    val uiScope: CoroutineScope,
    @JvmField
    val dialogVisible: MutableState<Boolean?>,
    @JvmField
    val title: String,
    @JvmField
    val enabled: Boolean,
    @JvmField
    val items: SnapshotStateList<DataItem?>,
    @JvmField
    val menuOpen: MutableState<Boolean?>,
    @JvmField
    val searchQuery: MutableState<String?>,
    @JvmField
    val pendingAction: MutableState<String?>,
    @JvmField
    val selectedItem: MutableState<String?>,
    @JvmField
    val scrollState: State<Int?>,
    @JvmField
    val loading: Boolean,
    @JvmField
    val seasonTheme: SeasonTheme,
    @JvmField
    val selectedTab: MutableState<Int?>,
    @JvmField
    val density: Density?,
    @JvmField
    val offset: Float,
    @JvmField
    val bannerOffset: MutableState<IntSize?>,
    @JvmField
    val duration: Long,
    @JvmField
    val entries: List<IndexedValue<String>?>,
    @JvmField
    val selectedIndex: MutableIntState,
    @JvmField
    val visible: MutableState<Boolean?>,
    @JvmField
    val progress: MutableState<Float?>,
    @JvmField
    val onRetry: () -> Unit,
    @JvmField
    val showHint: Boolean,
    @JvmField
    val scrollOffset: State<Int?>,
    @JvmField
    val listOffset: State<IntSize?>,
    @JvmField
    val showUpdateDialog: MutableState<Boolean?>,
    @JvmField
    val updateMinimized: MutableState<Boolean?>,
    @JvmField
    val updateProgress: MutableState<Float?>,
    @JvmField
    val updateDownloading: MutableState<Boolean?>,
    @JvmField
    val updateDownloadError: MutableState<String?>,
    @JvmField
    val resumed: MutableState<Boolean?>,
    @JvmField
    val expired: MutableState<Boolean?>
) : Function2<Composer?, Int, Unit> {
  // Order is positional and must track MainScreenBody's parameters exactly. searchQuery,
  // pendingAction and selectedItem are all MutableState<String?>, and resumed and expired are both
  // MutableState<Boolean?>. Swapping any of these would still compile but wire the wrong state.
  override operator fun invoke(p1: Composer?, p2: Int) = MainScreenBody(
      colorScheme, brush, scope, runtime, onLogout, uiScope, dialogVisible, title, enabled, items, menuOpen, searchQuery, pendingAction, selectedItem, scrollState, loading, seasonTheme, selectedTab, density, offset, bannerOffset, duration, entries,
      selectedIndex, visible, progress, onRetry, showHint, scrollOffset, listOffset, showUpdateDialog, updateMinimized, updateProgress, updateDownloading, updateDownloadError, resumed, expired, p1, p2)
}
