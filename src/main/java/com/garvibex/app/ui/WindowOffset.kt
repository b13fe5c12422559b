/*
 * Holds a single mutable float offset value that starts at zero.
 */
package com.garvibex.app.ui

internal class WindowOffset {
  var value = 0f
}
