package com.garvibex.app

/** 从车况中挑出可用的坐标：先取第一组有效的，否则第一组有值的，否则第一组。 */
object VehicleLocationDomain {
    private fun candidates(values: Map<String, Any?>): List<SelectedCoordinatePair> =
        VehicleLocationSource.entries.map { source ->
            SelectedCoordinatePair(CoordinatePair(values[source.keys.first], values[source.keys.second]), source)
        }

    fun selectUsable(values: Map<String, Any?>): SelectedCoordinatePair {
        val all = candidates(values)
        return all.firstOrNull { isUsable(it.pair) }
            ?: all.firstOrNull { it.pair.hasAnyValue() }
            ?: all.first()
    }

    internal fun isUsable(pair: CoordinatePair): Boolean =
        VehicleLocationRules.isValid(pair.latitude?.toString()?.toDoubleOrNull(), pair.longitude?.toString()?.toDoubleOrNull())
}
