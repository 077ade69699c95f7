/*
 * Reads a workflow variable's name, label, string value, custom type and custom JSON data by key
 * from inherited storage. parseCustomData turns that JSON into a WSVariablesCustomData record.
 */
package app.model

import org.json.JSONArray
import org.json.JSONObject

class WorkflowVariable(objectId: String?, itemId: String?) : EntityBase(objectId, itemId) {

  val name: String
    get() = super.getString("var_name")

  val label: String
    get() = super.getString("var_label")

  val stringValue: String
    get() = super.getString("var_string_value")

  val customType: Int
    get() = super.getInt("var_type_custom")

  val customData: String
    get() = super.getString("var_custom_data")


  fun parseCustomData(): WSVariablesCustomData? {
    // Any exception while parsing customData, such as one from malformed JSON, is caught and gives
    // null instead of being thrown.
    return try {
      val obj = JSONObject(this.customData)
      val optionsArray = obj.optJSONArray("options") ?: JSONArray()
      // Missing fields fall back to the org.json defaults: empty strings, order 0 and an empty
      // options list. For example, {"options":["a",1]} gives options ["a","1"] and key "".
      WSVariablesCustomData(
          obj.optString("key"),
          obj.optString("type"),
          List(optionsArray.length()) { index ->
            optionsArray.optString(index)
          },
          obj.optString("placeholder"),
          obj.optInt("order_number")
      )
    } catch (e: Exception) {
      null
    }
  }

  enum class VariableType(val value: Int) {
    VAR_TYPE_DEFAULT(0),
    VAR_TYPE_WORKSPACE_VARIABLE(200)
  }

  /**
   * {
   *  'key': '',
   *  'type': '',
   *  'options': [],
   *  'order_number': 0,
   *  'placeholder': ''
   * }
   */
  data class WSVariablesCustomData(
      val key: String?,
      val type: String?,
      val options: List<String>?,
      val placeholder: String?,
      val orderNumber: Int
  )
}
