package com.garvibex.app.geely

/**
 * Un repostaje anotado en el libro de repostajes.
 */
data class RefuelRecord(
    val id: Long,
    var time: Long,
    var liters: Double,        // litros repostados
    var percentFrom: Double,
    var percentTo: Double,
    var odometer: Double,
    var amount: Double,        // importe pagado
    var amountOrig: Double = 0.0, // importe sin descuento (0 = no registrado)
    var discount: Double = 0.0,   // descuento aplicado
    var note: String = "",
) {
    /** Precio/litro pagado. null si no hay importe o litros. */
    val price: Double?
        get() = if (amount > 0.0 && liters > 0.01) amount / liters else null

    /** Precio/litro sin descuento. null si no hay importe o litros. */
    val priceOrig: Double?
        get() = if (amountOrig > 0.0 && liters > 0.01) amountOrig / liters else null

    /**
     * Discounts of 0.001 or less count as none, so near-zero stored values do not flag a discount.
     * Unlike price, this ignores amount and liters.
     */
    val hasDiscount: Boolean get() = discount > 0.001
}
