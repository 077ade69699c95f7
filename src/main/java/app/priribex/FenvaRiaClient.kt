/*
 * Builds JSON request bodies to schedule a meet, delete a meet and query free timeslots, and sends
 * them through the Retrofit service this provider creates. Each public method logs its inputs and
 * then launches a coroutine in the caller's scope. The coroutine fetches an access token, builds a
 * JSONObject, wraps it as a UTF-8 JSON request body and enqueues the call. Responses are mapped
 * the same way in each method: status RESPONSE_ERROR_CENTRAL_OAUTH2 becomes error code 2083, while
 * RESPONSE_ERROR and transport failures become 400. Any other response goes to onSuccess. Results
 * come back only through the callbacks.
 */
package app.priribex

import api.MeetRequestService
import app.binder.SessionManager
import app.common.FenvaRiaBuilder
import app.model.Board
import app.model.Transaction
import app.signing.model.MeetResponse
import app.signing.model.TimeslotsResponse
import com.belrazo.util.Log
import flow.Invitees
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import network.AccessTokenProvider
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Singleton; createService supplies the MeetRequestService instance that the methods below call as
 * service.
 */
object FenvaRiaClient : AccessTokenProvider<MeetRequestService>() {
    override fun createService(): MeetRequestService = retrofit.create(MeetRequestService::class.java)

    /**
     * Example: vendorName "msteam", one user id u1 and one email a@b produce invitees
     * [{id:u1,isTeam:false},{email:a@b}] plus a params array that carries hostId.
     */
    fun scheduleMeet(
        cs: CoroutineScope,
        meetParams: JSONObject,
        vendorName: String,
        vendorParams: JSONObject,
        invitees: Invitees?,
        boardId: String?,
        transactionSeq: Long,
        actorName: String?,
        hostId: String?,
        onSuccess: (result: MeetResponse?) -> Unit,
        onFailure: (errorCode: Int, errorMessage: String?) -> Unit
    ) {
        Log.d(
            "FenvaRiaClient",
            "scheduleMeet: meetParams=$meetParams, invitees=$invitees, boardId=$boardId, transactionSeq=$transactionSeq"
        )
        // Nothing is returned from here; completion is reported later through onSuccess or
        // onFailure, after enqueue, inside this launched coroutine.
        cs.launch {
            val token = getAccessToken()
            // Generate the request JSON string
            val jsonObject = JSONObject()
            jsonObject.put("object", meetParams)
            // When vendorName is empty no vendor block is written, so vendorParams is dropped.
            if (vendorName.isNotEmpty()) {
                jsonObject.put(vendorName, vendorParams)
            }

            // Invitees go into one array in a fixed order: user ids first, then emails, then phone
            // numbers. A null invitees object or a null list adds nothing.
            val jsonArray = JSONArray()
            invitees?.userIds?.forEach {
                jsonArray.put(JSONObject().put("id", it).put("isTeam", false))
            }
            invitees?.emails?.forEach {
                jsonArray.put(JSONObject().put("email", it))
            }
            invitees?.phoneNumbers?.forEach {
                jsonArray.put(JSONObject().put("phone_number", it))
            }
            // When no entry was added, the invitees key is left out entirely rather than sent as
            // an empty array.
            if (jsonArray.length() > 0) {
                jsonObject.put("invitees", jsonArray)
            }

            // Null and empty board ids are both skipped.
            if (boardId?.isNotEmpty() == true) {
                jsonObject.put("board_id", boardId)
            }

            jsonObject.put("transaction_sequence", transactionSeq)
            // This put is unconditional, but org.json removes a key when it is given null, so a
            // null actorName leaves actor_name out.
            jsonObject.put("actor_name", actorName)

            // Only the exact vendor name msteam adds the params array, which holds one named entry
            // whose string_value is hostId.
            if (vendorName == "msteam") {
                val params = JSONArray()
                val skipUserParam = JSONObject()
                skipUserParam.put("name", "CLIENT_PARAM_EMAIL_SMS_SKIP_USER_ID")
                params.put(skipUserParam.put("string_value", hostId))
                jsonObject.put("params", params)
            }

            Log.d("FenvaRiaClient", "scheduleMeet: root=$jsonObject")

            // Create the request body
            val body =
                jsonObject.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
            // Authenticate with the board view token instead of the access token
            val call =
                if (SessionManager.getInstance().permissions.isAnonymous()) {
                    // Anonymous sessions authorise with the board id and the view token of a Board
                    // built from boardId, not with the access token; that token is still fetched
                    // in both branches.
                    service.scheduleMeet(
                        "Integration board_id=$boardId, board_view_token=${
                            Board(boardId).anonymousToken
                        }", body
                    )
                } else {
                    service.scheduleMeet("Integration access_token=$token", body)
                }

            // enqueue is asynchronous, so these callbacks run later on Retrofit's callback
            // executor, not in this coroutine.
            call.enqueue(object : Callback<MeetResponse> {
                override fun onResponse(call: Call<MeetResponse>, response: Response<MeetResponse>) {
                    // Access the response body
                    val meetResponse: MeetResponse? = response.body()
                    Log.d("FenvaRiaClient", "scheduleMeet: result=$meetResponse")
                    // A null body gives a null status, which matches neither error literal, so
                    // onSuccess receives null in that case.
                    if ("RESPONSE_ERROR_CENTRAL_OAUTH2" == meetResponse?.status) {
                        onFailure(2083, meetResponse.message)
                    } else if ("RESPONSE_ERROR" == meetResponse?.status) {
                        onFailure(400, meetResponse.message)
                    } else {
                        onSuccess(meetResponse)
                    }
                }

                // Network and conversion failures share code 400 with RESPONSE_ERROR and are told
                // apart only by the message.
                override fun onFailure(call: Call<MeetResponse>, error: Throwable) {
                    onFailure(400, error.message)
                }
            })
        }
    }

    /**
     * The Transaction is read only for its customData, which decides whether the host parameter is
     * added; the meet itself is identified by boardId and transactionSeq.
     */
    fun deleteMeet(
        cs: CoroutineScope,
        action: Transaction,
        boardId: String,
        transactionSeq: Long,
        onSuccess: (result: MeetResponse?) -> Unit,
        onFailure: (errorCode: Int, errorMessage: String?) -> Unit
    ) {
        Log.d("FenvaRiaClient", "deleteMeet: boardId=$boardId, transactionSeq=$transactionSeq")
        cs.launch {
            // When parse yields null, the safe calls below see no meet type, so no params array is
            // sent.
            val builder = FenvaRiaBuilder.parse(action.customData)
            val token = getAccessToken()
            // Generate the request JSON string
            val rootObject = JSONObject()
            rootObject.put("board_id", boardId)
            rootObject.put("transaction_sequence", transactionSeq)
            // Here the meet type SERVICE_MSTEAM selects the same skip-user parameter that
            // scheduleMeet keys off vendorName msteam, and the host id comes from the parsed
            // customData.
            if (builder?.meetType == "SERVICE_MSTEAM") {
                val params = JSONArray()
                val skipUserParam = JSONObject()
                skipUserParam.put("name", "CLIENT_PARAM_EMAIL_SMS_SKIP_USER_ID")
                params.put(skipUserParam.put("string_value", builder?.host?.id))
                rootObject.put("params", params)
            }

            // Create the request body
            val body =
                rootObject.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
            // Deletion uses the access-token header in every case, with no anonymous branch.
            val call = service.deleteMeet("Integration access_token=$token", body)

            call.enqueue(object : Callback<MeetResponse> {
                override fun onResponse(call: Call<MeetResponse>, response: Response<MeetResponse>) {
                    // Access the response body
                    val meetResponse: MeetResponse? = response.body()
                    Log.d("FenvaRiaClient", "deleteMeet: result=$meetResponse")
                    if ("RESPONSE_ERROR_CENTRAL_OAUTH2" == meetResponse?.status) {
                        onFailure(2083, meetResponse.message)
                    } else if ("RESPONSE_ERROR" == meetResponse?.status) {
                        onFailure(400, meetResponse.message)
                    } else {
                        onSuccess(meetResponse)
                    }
                }

                override fun onFailure(call: Call<MeetResponse>, error: Throwable) {
                    onFailure(400, error.message)
                }
            })
        }
    }

    /**
     * The times and duration are sent exactly as given, with no unit conversion; example: userIds
     * [a, b] become participants ["a","b"].
     */
    fun queryTimeslots(
        cs: CoroutineScope,
        userIds: List<String>,
        fromTime: Long,
        toTime: Long,
        duration: Long,
        timezone: String,
        binderObj: Board?,
        onSuccess: (result: TimeslotsResponse) -> Unit,
        onFailure: (errorCode: Int, errorMessage: String?) -> Unit
    ) {
        Log.d(
            "FenvaRiaClient",
            "queryTimeslots:  userIds=$userIds, fromTime=$fromTime, toTime=$toTime ,duration=$duration ,timezone=$timezone"
        )
        cs.launch {
            val token = getAccessToken()
            // Generate the request JSON string
            val jsonObject = JSONObject()
            jsonObject.put("from_time", fromTime)
            jsonObject.put("to_time", toTime)
            jsonObject.put("duration", duration)
            jsonObject.put("timezone", timezone)

            val jsonArray = JSONArray()
            userIds.forEach {
                jsonArray.put(it)
            }
            // participants is always present, as an empty array when userIds is empty.
            jsonObject.put("participants", jsonArray)

            // Create the request body
            val body =
                jsonObject.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
            // Authenticate with the board view token instead of the access token
            val call =
                if (SessionManager.getInstance().permissions.isAnonymous()) {
                    // For anonymous sessions, a null binderObj produces empty board id and token
                    // values in the header.
                    service.queryTimeslots("Integration board_id=${binderObj?.objectId ?: ""}, board_view_token=${binderObj?.anonymousToken ?: ""}", body)
                } else {
                    service.queryTimeslots("Integration access_token=$token", body)
                }
            call.enqueue(object : Callback<TimeslotsResponse> {
                override fun onResponse(call: Call<TimeslotsResponse>, response: Response<TimeslotsResponse>) {
                    // Access the response body
                    val timeslotsResponse: TimeslotsResponse? = response.body()
                    Log.d("FenvaRiaClient", "queryTimeslots: result=$timeslotsResponse")
                    if ("RESPONSE_ERROR_CENTRAL_OAUTH2" == timeslotsResponse?.status) {
                        onFailure(2083, timeslotsResponse.message)
                    } else if ("RESPONSE_ERROR" == timeslotsResponse?.status) {
                        onFailure(400, timeslotsResponse.message)
                    } else if (timeslotsResponse == null) {
                        onFailure(response.code(), response.message())
                    } else {
                        onSuccess(timeslotsResponse)
                    }
                }

                // Transport failures map to 400 here too, so onFailure's code alone does not
                // separate them from a RESPONSE_ERROR status.
                override fun onFailure(call: Call<TimeslotsResponse>, error: Throwable) {
                    onFailure(400, error.message)
                }
            })
        }
    }
}
