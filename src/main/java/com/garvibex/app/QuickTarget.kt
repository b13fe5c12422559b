package com.garvibex.app

/** 一张图归谁换：没有、交给自己的小白点、还是交给点击本体。 */
enum class QuickTarget { NONE, DOT, TAP }
