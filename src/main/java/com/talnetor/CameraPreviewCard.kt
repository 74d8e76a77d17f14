/*
 * Shows the back camera's live picture inside a 16:9 black box, or a permission notice in its
 * place. When permission is granted, AndroidView creates one SurfaceView and registers
 * BackCameraPreview on its holder. The camera's lifetime then follows the surface: it is opened
 * when the surface appears and released when the surface goes.
 */
package com.talnetor

import android.hardware.Camera
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * The live back-camera view in landscape (16:9), as the Smart Table camera guide expects. The card
 * sets its own height from its width, so overlays drawn with fillMaxSize match the preview.
 */
@Composable
fun CameraPreviewCard(
    cameraPermissionGranted: Boolean,
    modifier: Modifier = Modifier
) {
    // aspectRatio takes the height from the given width, so a card 320 dp wide is 180 dp tall.
    Box(
        modifier = modifier
            .aspectRatio(16f / 9f)
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        if (cameraPermissionGranted) {
            AndroidView(
                factory = { context -> SurfaceView(context).apply { holder.addCallback(BackCameraPreview()) } },
                modifier = Modifier.fillMaxSize()
            )
        } else {
            Text("CAMERA PERMISSION REQUIRED", color = Color(0xFFFFC857), fontSize = 15.sp, fontWeight = FontWeight.Black)
        }
    }
}

/**
 * Opens the first back camera while the surface exists and releases it when the surface goes. A
 * camera that cannot be opened (in use, or none) leaves the card black.
 */
@Suppress("DEPRECATION")
private class BackCameraPreview : SurfaceHolder.Callback {
    private var camera: Camera? = null

    override fun surfaceCreated(holder: SurfaceHolder) {
        // If Camera.open throws, or returns null because there is no back camera, the method ends
        // here holding no camera.
        val opened = runCatching { Camera.open() }.getOrNull() ?: return
        camera = opened
        // A failure to attach or start the preview is swallowed, but the opened camera stays in
        // the field, so surfaceDestroyed still releases it.
        runCatching {
            opened.setPreviewDisplay(holder)
            opened.startPreview()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        camera?.release()
        camera = null
    }
}
