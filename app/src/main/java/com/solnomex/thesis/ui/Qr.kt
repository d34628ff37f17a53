/*
 * Encodes a string as a QR code with ZXing and paints it on a Compose Canvas, drawing one
 * rectangle per set module and leaving the rest transparent. Encoding and the draw lambda are each
 * remembered, so they are rebuilt only when their inputs change.
 */
package com.solnomex.thesis.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/** Render [content] as a QR code in [color] on a transparent background. */
@Composable
fun QrCode(content: String, modifier: Modifier = Modifier, color: Color = Theme.ink) {
    // The matrix is encoded once per distinct content, at error-correction level M with a
    // one-module margin; any encoding exception turns into null rather than failing composition.
    val bits = remember(content) {
        runCatching {
            QRCodeWriter().encode(
                content,
                BarcodeFormat.QR_CODE,
                256,
                256,
                mapOf(
                    EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                    EncodeHintType.MARGIN to 1,
                ),
            )
        }.getOrNull()
    }
    if (bits == null) {
        Box(modifier = modifier)
        return
    }
    val draw: DrawScope.() -> Unit = remember(bits, color) {
        {
            // Cells are sized from the shorter canvas side, so the code stays square: a 200 px
            // canvas over a 256-wide matrix gives about 0.78 px per cell.
            val cell = size.minDimension / bits.width
            for (y in 0 until bits.height) {
                for (x in 0 until bits.width) {
                    if (bits[x, y]) {
                        // The extra half pixel makes neighbouring rectangles overlap, so
                        // fractional cell sizes leave no hairline gaps between them.
                        drawRect(
                            color = color,
                            topLeft = Offset(x * cell, y * cell),
                            size = Size(cell + 0.5f, cell + 0.5f),
                        )
                    }
                }
            }
        }
    }
    Canvas(modifier = modifier, onDraw = draw)
}
