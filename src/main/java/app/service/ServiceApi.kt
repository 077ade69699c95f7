package app.service

/**
 * Marker of the Retrofit service interfaces that an integration client (a calendar client, say)
 * creates from its Retrofit instance.
 */
interface ServiceApi
