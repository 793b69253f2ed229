package com.example.tviptv.providers

/**
 * Esito dell'attivazione di un account fornitore.
 */
data class ProviderActivation(
    val account: ProviderAccount,
    val isNew: Boolean,
    val credentialsChanged: Boolean = false,
)
