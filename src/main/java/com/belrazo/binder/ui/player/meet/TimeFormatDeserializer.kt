/*
 * Gson deserializer that reads a JSON number and returns it multiplied by 1000 as a Long.
 */
package com.belrazo.binder.ui.player.meet

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class TimeFormatDeserializer : JsonDeserializer<Long?> {

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): Long {
        // The decimal point shifts exactly, so 1.2345 becomes 1234.5, and toLong drops the
        // fraction to give 1234.
        return json.asJsonPrimitive.asBigDecimal.movePointRight(3).toLong()
    }

}
