/*
 * A dialog whose whole content is a VideoView built in code. newInstance stores the URL in the
 * fragment arguments, and onCreateView reads it back, attaches playback controls and starts
 * playing once the video is ready.
 */
package com.brivitra.patientengagement.core.ui

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.MediaController
import android.widget.VideoView
import androidx.fragment.app.DialogFragment

/**
 * Plays the video at a URL in a dialog.
 */
class EmbeddedVideoFragment : DialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        VideoView(inflater.context).apply {
            val controller = MediaController(inflater.context)
            controller.setAnchorView(this)
            setMediaController(controller)
            // requireArguments throws when the fragment was made without arguments, and orEmpty
            // turns a missing URL into an empty string so parse never gets null.
            setVideoURI(Uri.parse(requireArguments().getString(ARG_URL).orEmpty()))
            // Playback begins by itself as soon as the source is prepared, so the user does not
            // have to press play.
            setOnPreparedListener { start() }
        }

    companion object {
        private const val ARG_URL = "url"

        @JvmStatic
        fun newInstance(url: String?): EmbeddedVideoFragment =
            EmbeddedVideoFragment().apply { arguments = Bundle().apply { putString(ARG_URL, url) } }
    }
}
