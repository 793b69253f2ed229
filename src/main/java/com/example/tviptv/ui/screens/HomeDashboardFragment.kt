/*
 * Home screen with four cards, each wired to a navigation method of the host HomeActivity. The TV
 * card takes focus first.
 */
package com.example.tviptv.ui.screens

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.example.tviptv.R
import com.example.tviptv.ui.HomeActivity

class HomeDashboardFragment : Fragment(R.layout.fragment_home_dashboard) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Under any other host the method returns early and the cards get no click listeners.
        val act = activity as? HomeActivity ?: return
        view.findViewById<View>(R.id.cardTv).setOnClickListener { act.openTv() }
        view.findViewById<View>(R.id.cardMovies).setOnClickListener { act.openMovies() }
        view.findViewById<View>(R.id.cardSeries).setOnClickListener { act.openSeries() }
        view.findViewById<View>(R.id.cardSettings).setOnClickListener { act.openSettings() }
        // Posted so the request runs after the view is attached and laid out.
        view.findViewById<View>(R.id.cardTv).post { view.findViewById<View>(R.id.cardTv).requestFocus() }
    }
}
