/*
 * Hosts a plate-number InputView inside Compose and attaches a popup keyboard that needs the
 * enclosing Activity. The factory seeds the view with the normalized number, and the keyboard
 * listener reports edits through onNumberChange, while update pushes later outside values into the
 * view. A one-slot array lets the dispose effect reach the keyboard built in the factory.
 */
package com.garvibex.app.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.parkingwang.keyboard.OnInputChangedListener
import com.parkingwang.keyboard.PopupKeyboard
import com.parkingwang.keyboard.view.InputView

/**
 * Unwraps ContextWrapper layers until an Activity appears; returns null once a context that is
 * neither is reached.
 */
private fun findActivity(context: Context): Activity? {
  var c: Context? = context
  while (c != null) {
    when (c) {
      is Activity -> return c
      is ContextWrapper -> c = c.baseContext
      else -> return null
    }
  }
  return null
}

/**
 * Strips dot, bullet and space separators, so "A·12 345" becomes "A12345".
 */
private fun normalizePlateForKeyboard(s: String): String {
  return s
    .replace("·", "")
    .replace("•", "")
    .replace(".", "")
    .replace(" ", "")
    .trim()
}

/**
 * Embeds [com.parkingwang.keyboard.view.InputView] with [PopupKeyboard].
 */
@Composable
fun PlateKeyboardInput(
  modifier: Modifier = Modifier,
  number: String,
  onNumberChange: (String) -> Unit,
) {
  val context = LocalContext.current
  // Remembered so the slot survives recomposition and stays shared between factory and onDispose.
  val keyboardRef = remember { arrayOfNulls<PopupKeyboard>(1) }

  DisposableEffect(Unit) {
    onDispose {
      val activity = findActivity(context)
      keyboardRef[0]?.let { kb ->
        if (activity != null && kb.isShown) {
          kb.dismiss(activity)
        }
      }
      keyboardRef[0] = null
    }
  }

  AndroidView(
    modifier = modifier,
    factory = { ctx ->
      val inputView = InputView(ctx, null).apply {
        updateNumber(normalizePlateForKeyboard(number))
      }
      val keyboard = findActivity(ctx)?.let { activity ->
        PopupKeyboard(ctx).apply {
          attach(inputView, activity)
          controller
            .setDebugEnabled(false)
            .setSwitchVerify(false)
            .addOnInputChangedListener(object : OnInputChangedListener {
              override fun onChanged(number: String, isCompleted: Boolean) {
                onNumberChange(number)
              }

              // Reports the final number, then closes the keyboard if it is still shown.
              override fun onCompleted(number: String, isAutoCompleted: Boolean) {
                onNumberChange(number)
                if (isShown) {
                  dismiss(activity)
                }
              }
            })
        }
      }
      keyboard?.let { keyboardRef[0] = it }
      inputView
    },
    update = { view ->
      val n = normalizePlateForKeyboard(number)
      if (n.isNotEmpty() && view.number != n) {
        // Skips empty values and equal numbers, so unchanged recompositions do not rewrite the
        // view.
        view.updateNumber(n)
      }
    },
  )
}
