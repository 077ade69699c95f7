/*
 * Holds a media type, set through a chainable builder whose value starts as MediaType.Unknown.
 */
package media

import mediatype.MediaType

class MediaBody {
    var mediaType: MediaType.Kind = MediaType.Unknown

    class Builder() {
        private var mediaType: MediaType.Kind = MediaType.Unknown

        fun setMediaType(mediaType: MediaType.Kind): Builder {
            this.mediaType = mediaType
            return this
        }

        fun build(): MediaBody {
            return MediaBody().apply {
                // Inside apply, plain this is the new MediaBody, so this@Builder names the
                // builder.
                this.mediaType = this@Builder.mediaType
            }
        }
    }
}
