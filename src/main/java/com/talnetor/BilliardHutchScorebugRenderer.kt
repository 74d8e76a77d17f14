/*
 * Draws a fixed 880×220 scorebug bitmap from a state: a rounded translucent dark panel, a gold
 * header line, then two player rows. render creates the bitmap and canvas, paints the panel and
 * header, and calls drawRow for player one at top 64 and player two at top 140. Each row always
 * draws the name and adds a felt score box only when that player's score is non-null. All visible
 * text is formatted by BilliardHutchScorebugContract.
 */
package com.talnetor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface

object BilliardHutchScorebugRenderer {
    const val WIDTH_PX = 880
    const val HEIGHT_PX = 220

    private val FELT = Color.rgb(12, 58, 40)
    private val PANEL = Color.argb(225, 10, 14, 12)
    private val GOLD = Color.rgb(243, 200, 93)
    private val CREAM = Color.rgb(246, 238, 220)

    fun render(state: BilliardHutchScorebugState): Bitmap {
        val bitmap = Bitmap.createBitmap(WIDTH_PX, HEIGHT_PX, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val bounds = RectF(0f, 0f, WIDTH_PX.toFloat(), HEIGHT_PX.toFloat())
        val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = PANEL }
        canvas.drawRoundRect(bounds, 26f, 26f, backgroundPaint)

        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = GOLD
            textSize = 30f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        // A blank header from the contract is replaced by a fixed label, so the title line is
        // never empty.
        canvas.drawText(
            BilliardHutchScorebugContract.headerText(state).ifBlank { "BILLIARDHUTCH LIVE" },
            28f,
            46f,
            titlePaint
        )

        drawRow(
            canvas = canvas,
            name = state.playerOne,
            score = state.playerOneScore,
            top = 64f
        )
        // Rows sit 76px apart, so the 68px-tall score boxes do not overlap and stay inside the
        // bitmap: the first spans 68–136, the second 144–212 of the 220px height.
        drawRow(
            canvas = canvas,
            name = state.playerTwo,
            score = state.playerTwoScore,
            top = 140f
        )
        return bitmap
    }

    private fun drawRow(canvas: Canvas, name: String, score: Int?, top: Float) {
        val namePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = CREAM
            textSize = 52f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        // The name baseline is 56px below the row top, e.g. 120 for the first row.
        canvas.drawText(BilliardHutchScorebugContract.displayName(name), 28f, top + 56f, namePaint)

        // A null score skips both the box and the number, leaving only the name in that row.
        if (score == null) return
        val scoreBox = RectF(730f, top + 4f, 856f, top + 72f)
        val boxPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = FELT }
        canvas.drawRoundRect(scoreBox, 14f, 14f, boxPaint)
        val scorePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = GOLD
            textSize = 56f
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        // The score is centred horizontally at x 793 and sits 14px above the box bottom.
        canvas.drawText(BilliardHutchScorebugContract.scoreText(score), scoreBox.centerX(), scoreBox.bottom - 14f, scorePaint)
    }
}
