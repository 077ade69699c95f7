/*
 * Builds a MediaBody with the given media type in one call.
 */
package media

import mediatype.MediaType

fun create(mediaType: MediaType.Kind) = MediaBody.Builder().setMediaType(mediaType).build()
