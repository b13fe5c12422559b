/*
 * Named icons for the air-conditioning controls, kept as plain enum constants.
 */
package com.garvibex.app.ui

enum class AcGlyph {
    Snowflake,
    Sun,
    Airflow,
    Defrost,
    Circulation,
    Fresh,
    Timer,
    SeatHeat,
    SeatVent,
    Steering,
    Mirror,
    Power,
    Wind,
    ChevronLeft,
    ChevronRight,
}
