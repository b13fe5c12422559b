// Stand-in for the picture hosts of the preset car models (geely/CarModelStore.models): answers any picture path with a
// PNG drawn from that path — a car-shaped block on a transparent canvas, its colour taken from the path.
package com.garvibex.stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

object CarPictureStub {
    fun start(): String {
        for (prefix in listOf("/imgs/", "/images/")) StubHost.route(prefix) { ex ->
            val path = ex.requestURI.path
            if (!path.endsWith(".png")) return@route StubHost.reply(ex, 404, "")
            val img = BufferedImage(320, 160, BufferedImage.TYPE_INT_ARGB)
            img.createGraphics().apply {
                color = Color(path.hashCode() or 0xFF000000.toInt(), true)
                fillRoundRect(20, 70, 280, 60, 30, 30)
                fillRoundRect(80, 30, 150, 60, 40, 40)
                dispose()
            }
            val out = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }
            StubHost.reply(ex, 200, out.toByteArray(), "image/png")
        }
        return StubHost.use()
    }
}
