package app.chatdata

/**
 * The request a web app action sends when it completes: the HTTP method, the url and the
 * parameters (see app.model2.ApiRequest).
 */
data class ChatPayload(val httpMethod: String, val url: String, val params: Map<String, String>)
