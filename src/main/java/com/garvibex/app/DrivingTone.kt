package com.garvibex.app

/** 行驶状态标识的色调。 */
enum class DrivingTone { MOVING, REVERSING, CHARGING, WARNING, PARKED }
