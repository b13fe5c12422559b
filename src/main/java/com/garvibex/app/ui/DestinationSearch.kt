/*
 * Shows a keyword destination search as a panel. Without a map key it shows only a hint. Otherwise
 * a text field and a button start a search through runtime.searchDestination, and the results fill
 * a height-capped lazy list whose rows are built by DestinationSearchItemContent with onDismiss
 * and onMessage. All search state lives in remembered states, and each new search cancels the job
 * of the one before.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvibex.app.AmapPoi
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** 发送目的地：按关键词搜高德地点，结果行可直接导航或发到车机。 */
@Composable
fun DestinationSearch(runtime: AppRuntime, onDismiss: () -> Unit, onMessage: (String) -> Unit) {
    val c = LocalAppColors.current
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    val hasKey = runtime.hasAmapKey()
    val query = remember { mutableStateOf("") }
    val searching = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val searchJob = remember { mutableStateOf<Job?>(null) }
    val results = remember { mutableStateOf<List<AmapPoi>>(emptyList()) }
    // 新的搜索取消上一次未完成的
    val search = {
        focusManager.clearFocus()
        val keyword = query.value
        searchJob.value?.cancel()
        searching.value = true
        message.value = null
        searchJob.value = scope.launch {
            // The keyword is taken before launch, so edits to the field during the request change
            // neither what is searched nor the not-found text.
            val found = runtime.searchDestination(keyword)
            results.value = found
            message.value = if (found.isEmpty()) "没有找到「$keyword」" else null
            searching.value = false
        }
    }

    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp)) {
        Text("发送目的地", color = c.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        if (!hasKey) {
            Text("配好高德 Key 后才能搜索目的地", color = c.textSecondary, fontSize = 12.sp)
            // Returning from the Column lambda skips the field and the list entirely while no key
            // is set up.
            return@Column
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                modifier = Modifier.weight(1f),
                singleLine = true,
                placeholder = { Text("搜地点、小区、商场") },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { search() }),
            )
            // The button is disabled for a blank query or while a search runs. The keyboard search
            // action calls search() without that check, so it can start over a running search,
            // which is cancelled first.
            TextButton(onClick = { search() }, enabled = query.value.isNotBlank() && !searching.value) {
                Text(if (searching.value) "搜索中" else "搜索", color = c.accent)
            }
        }
        message.value?.let { Text(it, color = c.textSecondary, fontSize = 12.sp) }
        val list = results.value
        // The height is capped at 420 dp, so a long result list scrolls inside the panel.
        LazyColumn(Modifier.heightIn(max = 420.dp)) {
            // The key lambda reads each result's id; the row content gets the whole list plus the
            // index.
            items(
                list.size,
                key = DestinationSearchItemKey({ it.id }, list),
                contentType = DestinationSearchItemContentType(DestinationSearchNoKey, list),
            ) { index -> DestinationSearchItemContent(list, context, onDismiss, onMessage)(this, index) }
        }
    }
}
