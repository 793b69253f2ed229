package com.example.tviptv.provider

/**
 * Segnaposto del dominio Provider, senza membri.
 */
object ProviderArchitecture
