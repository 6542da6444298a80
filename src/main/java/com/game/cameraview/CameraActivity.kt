/*
 * Shows a live camera preview with the caller's title and description, takes one picture and hands
 * it straight to PicturePreviewActivity. The picture goes through a static field rather than the
 * intent, and the caller's maxBytes limit is passed along in the intent. Because the preview is
 * started with the forward-result flag and this screen then finishes, the preview's answer returns
 * to whoever started the camera for a result.
 */
package com.game.cameraview

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.controls.Facing

/**
 * Takes the ID-card picture: the title and desc extras stand over the preview, "type" 0 is the back
 * camera and any other the front one. The picture goes to PicturePreviewActivity, whose result is
 * forwarded to the activity that started this one.
 */
class CameraActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)

        findViewById<TextView>(R.id.title).text = intent.getStringExtra("title")
        findViewById<TextView>(R.id.desc).text = intent.getStringExtra("desc")

        val camera = findViewById<CameraView>(R.id.camera)
        // The view opens and closes the camera with this activity's lifecycle, so no explicit
        // release is needed on pause or destroy.
        camera.setLifecycleOwner(this)
        // A missing "type" reads as 0, so it means the back camera; 1 or any other value means the
        // front one.
        camera.facing = if (intent.getIntExtra("type", 0) == 0) Facing.BACK else Facing.FRONT
        camera.addCameraListener(object : CameraListener() {
            override fun onPictureTaken(result: PictureResult) {
                // Set before startActivity so the preview finds the picture when it is created.
                PicturePreviewActivity.pictureResult = result
                val preview = Intent(this@CameraActivity, PicturePreviewActivity::class.java)
                // An absent limit reaches the preview as 0.
                preview.putExtra("maxBytes", intent.getIntExtra("maxBytes", 0))
                // Forwarding works only because this activity finishes right after. The result
                // then skips this screen and goes to the activity that asked for one.
                preview.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
                startActivity(preview)
                finish()
            }
        })
        findViewById<View>(R.id.capture).setOnClickListener { camera.takePicture() }
    }
}
