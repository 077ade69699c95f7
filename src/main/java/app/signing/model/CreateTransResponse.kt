/*
 * Models the Gson-parsed response to creating a transaction. The "data" object holds a type, a
 * list of steps and the raw "inputs" JSON. Each step carries a raw JSON assignee, an action style
 * and an actions string. Every field is nullable. Equality is structural through the nesting: a
 * response compares its data, which compares each of its steps.
 */
package app.signing.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

class CreateTransResponse(
    @SerializedName("data")
    val data: TransactionData? = null,
) : ApiResponse() {
    override fun toString(): String {
        return "CreateTransResp(data=$data)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CreateTransResponse) return false
        if (data != other.data) return false
        return true
    }

    override fun hashCode(): Int {
        // Null data hashes to 0, which matches equals treating two responses that both have null
        // data as equal.
        return data?.hashCode() ?: 0
    }

    class TransactionData(
        @SerializedName("type")
        val type: String? = null,

        @SerializedName("steps")
        val steps: List<TransactionStep>? = null,

        @SerializedName("inputs")
        val inputs: JsonObject? = null,
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is TransactionData) return false
            if (type != other.type) return false
            // List equality is order-sensitive and calls TransactionStep.equals on each pair at
            // the same index.
            if (steps != other.steps) return false
            // JsonObject is compared by its JSON members rather than by reference.
            if (inputs != other.inputs) return false
            return true
        }

        override fun hashCode(): Int {
            var result = type?.hashCode() ?: 0
            result = 31 * result + (steps?.hashCode() ?: 0)
            result = 31 * result + (inputs?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "Data(type=$type, steps=$steps, inputs=$inputs)"
        }
    }

    class TransactionStep(
        @SerializedName("assignee")
        val assignee: JsonObject? = null,

        @SerializedName("action_style")
        val actionStyle: String? = null,

        @SerializedName("actions")
        val actions: String? = null,
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is TransactionStep) return false
            if (assignee != other.assignee) return false
            if (actionStyle != other.actionStyle) return false
            if (actions != other.actions) return false
            return true
        }

        override fun hashCode(): Int {
            var result = assignee?.hashCode() ?: 0
            result = 31 * result + (actionStyle?.hashCode() ?: 0)
            result = 31 * result + (actions?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "Step(assignee=$assignee, actionStyle=$actionStyle, actions=$actions)"
        }
    }
}
