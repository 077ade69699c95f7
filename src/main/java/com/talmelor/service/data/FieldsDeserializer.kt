/*
 * Builds a concrete FormField from a JSON object by reading its "type" member and binding the
 * whole object to the matching model class with a fresh Gson. Any other type, or a missing one, is
 * logged and bound to UnknownFormField.
 */
package com.talmelor.service.data

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.belrazo.util.Log
import app.signing.model.ChoiceField as DropdownList
import app.signing.model.FormField
import app.signing.model.MoxoUser
import app.signing.model.TextFieldData as TextInput
import app.signing.model.UnknownFormField
import java.lang.reflect.Type

class FieldsDeserializer : JsonDeserializer<FormField<*, *>> {
  override fun deserialize(
    json: JsonElement?,
    typeOfT: Type?,
    context: JsonDeserializationContext?
  ): FormField<*, *> {
    // This new Gson has no registered adapters, so it binds subclass fields directly and never
    // calls back into this deserializer.
    val gson = Gson()
    // The "type" member selects the concrete field class
    return when (json?.asJsonObject?.get("type")?.asString) {
      "TextInput" -> gson.fromJson(json, TextInput::class.java)
      "Dropdown" -> gson.fromJson(json, DropdownList::class.java)
      "MoxoUser" -> gson.fromJson(json, MoxoUser::class.java)
      else -> {
        Log.w("Jumio", "deserialize: unknown type!")
        gson.fromJson(json, UnknownFormField::class.java)
      }
    }
  }
}
