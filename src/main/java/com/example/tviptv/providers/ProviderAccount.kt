package com.example.tviptv.providers

import com.example.tviptv.prefs.XtreamCreds

/**
 * Un "profilo fornitore": credenziali (baseUrl, username, password) più i dati
 * di catalogo e di stato associati a quel fornitore.
 *
 * [providerStateJson] contiene lo stato del fornitore serializzato come JSON
 * (il tipo del campo resta [String]).
 */
data class ProviderAccount(
    val id: String,
    val name: String,
    val baseUrl: String,
    val username: String,
    val password: String,
    val catalogDatabase: String,
    val providerStateJson: String,
    val createdAt: Long,
    val lastUsedAt: Long,
    val providerType: ProviderType = ProviderType.XTREAM,
) {
    /**
     * Only the three connection fields are copied; providerType is not carried into XtreamCreds.
     */
    fun credentials(): XtreamCreds = XtreamCreds(
        baseUrl = baseUrl,
        username = username,
        password = password,
    )

    /**
     * True only for STALKER; the default XTREAM gives false.
     */
    val isStalker: Boolean get() = providerType == ProviderType.STALKER
}
