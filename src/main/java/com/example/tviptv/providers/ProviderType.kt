/*
 * Two provider kinds; ProviderAccount defaults to XTREAM, and isStalker tests STALKER.
 */
package com.example.tviptv.providers

enum class ProviderType { XTREAM, STALKER }
