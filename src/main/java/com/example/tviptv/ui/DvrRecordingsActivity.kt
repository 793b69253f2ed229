/*
 * Lists DvrScheduler's recordings as rows whose payload is the DvrRecording itself, and rebuilds
 * the list in every onResume so changes made while away appear. OK opens PlayerActivity on the
 * local file of a finished recording. A long press offers deletion, which removes the schedule
 * entry and the file, then redraws.
 */
package com.example.tviptv.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.tviptv.R
import com.example.tviptv.databinding.ActivitySectionBinding
import com.example.tviptv.live.DvrRecording
import com.example.tviptv.live.DvrScheduler
import com.example.tviptv.localization.uiText
import com.example.tviptv.ui.screens.RowItem
import com.example.tviptv.ui.screens.SimpleRowAdapter
import com.example.tviptv.ui.util.DeltaToast
import java.io.File
import java.text.DateFormat
import java.util.Date

/** The DVR recordings (scheduled, running, done, failed): OK plays a finished one, a long press deletes one. */
class DvrRecordingsActivity : ResponsiveTvActivity() {
    private lateinit var b: ActivitySectionBinding
    private val adapter = SimpleRowAdapter(::onRow, ::onRowLong)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivitySectionBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.title.text = uiText(this, R.string.label_recordings)
        b.rv.layoutManager = LinearLayoutManager(this)
        b.rv.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        show()
    }

    private fun show() {
        // Start times use the device locale's short date and time style. Each row's second line is
        // start time, channel name and status text.
        val format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
        // With no recordings, a single row without a payload is shown. onRow and onRowLong ignore
        // it because the cast to DvrRecording fails.
        adapter.submit(
            DvrScheduler.list(this).map {
                // Any status other than done, recording or failed shows as scheduled.
                val status = when (it.status) {
                    DvrScheduler.STATUS_DONE -> R.string.runtime_completed
                    DvrScheduler.STATUS_RECORDING -> R.string.dvr_status_recording
                    DvrScheduler.STATUS_FAILED -> R.string.dvr_status_failed
                    else -> R.string.dvr_status_scheduled
                }
                RowItem(it.title, "${format.format(Date(it.startMs))} • ${it.channelName} • ${uiText(this, status)}", it)
            }.ifEmpty { listOf(RowItem(uiText(this, R.string.dvr_recordings_empty))) },
        )
    }

    private fun onRow(position: Int) {
        val recording = adapter.getOrNull(position)?.payload as? DvrRecording ?: return
        val file = File(recording.filePath)
        // Only a finished recording whose file still exists plays. Any other status, or a missing
        // file, shows a toast instead.
        if (recording.status != DvrScheduler.STATUS_DONE || !file.isFile) {
            DeltaToast.show(this, uiText(this, R.string.runtime_playback_unavailable_a7681759))
            return
        }
        // The player gets only a file URI and a title, without content type or key extras.
        startActivity(
            Intent(this, PlayerActivity::class.java)
                .putExtra(PlayerActivity.EXTRA_URL, Uri.fromFile(file).toString())
                .putExtra(PlayerActivity.EXTRA_TITLE, recording.title),
        )
    }

    private fun onRowLong(position: Int) {
        val recording = adapter.getOrNull(position)?.payload as? DvrRecording ?: return
        AlertDialog.Builder(this)
            .setTitle(recording.title)
            .setPositiveButton(R.string.dvr_delete) { _, _ ->
                DvrScheduler.remove(this, recording.id)
                // delete's result is ignored, so a file that is already gone does not stop the
                // list from refreshing.
                File(recording.filePath).delete()
                show()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
