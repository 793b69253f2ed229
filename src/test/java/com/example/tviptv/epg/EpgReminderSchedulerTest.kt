/*
 * Checks EpgReminderScheduler on Robolectric's AlarmManager and NotificationManager shadows. A
 * reminder is added and listed; rescheduling drops the ended one and arms an alarm at the other's
 * start; firing that alarm posts a notification and removes the reminder.
 */
package com.example.tviptv.epg

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class EpgReminderSchedulerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java))
    private val now = System.currentTimeMillis()

    @Test fun reminderIsListedRescheduledAndFiresANotification() {
        val evening = EpgReminder(101, "Stub News 24", "Evening Report", now + 3_600_000L, now + 9_000_000L)
        EpgReminderScheduler.add(ctx, evening)
        // This programme ended a minute ago.
        EpgReminderScheduler.add(ctx, EpgReminder(102, "Stub World", "World Desk", now - 7_200_000L, now - 60_000L))
        // The list is in start order, so the past programme comes first.
        assertEquals(listOf("World Desk", "Evening Report"), EpgReminderScheduler.list(ctx).map { it.title })

        // After an update the ended programme's reminder goes; the other is armed again.
        alarms.scheduledAlarms.clear()
        EpgReminderScheduler.rescheduleFuture(ctx)
        assertEquals(listOf(evening), EpgReminderScheduler.list(ctx))
        val alarm = alarms.scheduledAlarms.single()
        // The alarm fires at the programme's start time.
        assertEquals(evening.startMs, alarm.triggerAtTime)

        alarm.operation!!.send()
        // Runs the main looper so the broadcast from the alarm's PendingIntent is delivered and
        // handled.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val posted = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // "android.title" is the key under which Notification stores its title.
        assertEquals("Evening Report", posted.extras.getString("android.title"))
        // A reminder that has fired is no longer listed.
        assertEquals(emptyList<EpgReminder>(), EpgReminderScheduler.list(ctx))
    }
}
