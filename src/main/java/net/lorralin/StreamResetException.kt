/*
 * An IOException carrying the reset error code, which its message also shows.
 */
package net.lorralin

import java.io.IOException

class StreamResetException(@JvmField val errorCode: ErrorCode) : IOException("stream was reset: $errorCode")
