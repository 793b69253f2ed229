/*
 * Reads the reminders from EpgReminderScheduler and lists each with its start time and channel.
 * Choosing a reminder removes it and redraws the list. The list is read in onCreate and after each
 * removal, not on resume.
 */
package com.example.tviptv.ui.epg

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.tviptv.R
import com.example.tviptv.databinding.ActivitySectionBinding
import com.example.tviptv.epg.EpgReminder
import com.example.tviptv.epg.EpgReminderScheduler
import com.example.tviptv.localization.uiText
import com.example.tviptv.ui.ResponsiveTvActivity
import com.example.tviptv.ui.screens.RowItem
import com.example.tviptv.ui.screens.SimpleRowAdapter
import com.example.tviptv.ui.util.DeltaToast
import java.text.DateFormat
import java.util.Date

/** The programme reminders; choosing one removes it. */
class EpgRemindersActivity : ResponsiveTvActivity() {
    private lateinit var b: ActivitySectionBinding
    private val adapter = SimpleRowAdapter(::onRow)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivitySectionBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.rv.layoutManager = LinearLayoutManager(this)
        b.rv.adapter = adapter
        show()
    }

    private fun show() {
        val reminders = EpgReminderScheduler.list(this)
        b.title.text = uiText(this, R.string.label_reminders)
        // The date and the time both use the locale's short style.
        val format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
        adapter.submit(
            reminders.map { RowItem(it.title, "${format.format(Date(it.startMs))} • ${it.channelName}", it) }
                .ifEmpty { listOf(RowItem(uiText(this, R.string.epg_reminders_empty))) },
        )
    }

    private fun onRow(position: Int) {
        val reminder = adapter.getOrNull(position)?.payload as? EpgReminder ?: return
        EpgReminderScheduler.remove(this, reminder.id)
        DeltaToast.show(this, uiText(this, R.string.epg_reminder_removed))
        // Redraws from the scheduler rather than dropping the row locally, so the list matches
        // what is stored.
        show()
    }
}
