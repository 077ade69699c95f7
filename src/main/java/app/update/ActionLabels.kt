/*
 * Turns server replies into calls on ResultCallback2 listeners: each public factory returns a
 * ResponseCallback whose lambda ignores its second String argument and hands the JsonResponse to
 * one private handler. A handler checks whether the reply succeeded, pulls one value out of its
 * data and passes it to onResult; on failure most handlers pass errorDetailCode and
 * errorDescription to onError. Every handler skips notification when the callback is null, so
 * callers may pass null to fire and forget. The login and two-factor factories also take a
 * delegate that, when present, receives the callback on success instead of the callback being
 * completed directly.
 */
@file:JvmName("ResponseCallbacksKt")

package app.update

import android.text.TextUtils
import api.Remote.ApiClient.ResponseCallback
import api.json.JsonWrapper
import api.json.JsonResponse
import app.binder.BinderTodoListInteractor
import app.binder.MyProfileInteractorImpl
import app.binder.ResultCallback2
import app.model.BizGroupMember
import app.model.Board
import app.model.Task2
import app.model.UserBinder
import app.util2.SdkBoardUtils
import com.belrazo.util.Log

/**
 * On success the delegate, if given, gets the caller's callback to complete later; without a
 * delegate the callback gets onResult(null).
 */
fun loginHandler(callback: ResultCallback2<Void?>?, delegate: ResultCallback2<ResultCallback2<Void?>?>?): ResponseCallback {
    return ResponseCallback { response: JsonResponse, _: String? ->
        handleLogin(delegate, callback, response)
    }
}

/**
 * The board is captured here and only used on success, where parsing the created item is left to
 * BinderTodoListInteractor.
 */
fun binderHandler(binder: Board, callback: ResultCallback2<Task2>?): ResponseCallback {
    return ResponseCallback { response: JsonResponse, _: String? ->
        handleBinderResponse(binder, callback, response)
    }
}

fun nullHandler(callback: ResultCallback2<Void?>?): ResponseCallback {
    return ResponseCallback { response: JsonResponse, _: String? ->
        handleNull(callback, response)
    }
}

fun orgListHandler(callback: ResultCallback2<List<String?>?>?): ResponseCallback {
    return ResponseCallback { response: JsonResponse, _: String? ->
        handleOrgList(callback, response)
    }
}

fun resourcePathHandler(callback: ResultCallback2<String?>?): ResponseCallback {
    return ResponseCallback { response: JsonResponse, _: String? ->
        handleResourcePath(callback, response)
    }
}

fun boardListHandler(callback: ResultCallback2<List<UserBinder?>?>?): ResponseCallback {
    return ResponseCallback { response: JsonResponse, _: String? ->
        handleBoardList(callback, response)
    }
}

fun verifyLocalCodeHandler(callback: ResultCallback2<BizGroupMember?>?): ResponseCallback {
    return ResponseCallback { response: JsonResponse, _: String? ->
        handleVerifyLocalCode(callback, response)
    }
}

fun twoFactorHandler(callback: ResultCallback2<Void?>?, delegate: ResultCallback2<ResultCallback2<Void?>?>?): ResponseCallback {
    return ResponseCallback { response: JsonResponse, _: String? ->
        handleTwoFactor(delegate, callback, response)
    }
}

fun accessTokenHandler(callback: ResultCallback2<String?>?): ResponseCallback {
    return ResponseCallback { response: JsonResponse, _: String? ->
        handleAccessToken(callback, response)
    }
}

fun boardHandler(callback: ResultCallback2<Board?>?): ResponseCallback {
    return ResponseCallback { response: JsonResponse, _: String? ->
        handleBoard(callback, response)
    }
}

fun groupUserHandler(callback: ResultCallback2<BizGroupMember?>?): ResponseCallback {
    return ResponseCallback { response: JsonResponse, _: String? ->
        handleGroupUser(callback, response)
    }
}


/**
 * Success is judged by status == SUCCESS here, while several other handlers use isSuccess.
 */
private fun handleBinderResponse(binder: Board, callback: ResultCallback2<Task2>?, response: JsonResponse) {
    if (response.status == JsonResponse.ResponseStatus.SUCCESS) {
        // On success this handler does not call the callback itself; parseCreateTodoResponse
        // receives it along with the reply and board.
        BinderTodoListInteractor.parseCreateTodoResponse(
                response,
                binder,
                callback
        )
    } else {
        if (callback != null) {
            callback.onError(response.errorDetailCode, response.errorDescription)
        }
    }
}

private fun handleAccessToken(callback: ResultCallback2<String?>?, response: JsonResponse) {
    // The response carries the access token, so only its status is logged.
    Log.d("ResponseUtils", "responseWithAccessToken: status={}", response.status)
    if (response.isSuccess) {
        val data = response.data
        // A missing data object or a missing access_token key both reach onResult as null rather
        // than as an error.
        val accessToken = data?.getString("access_token")
        if (callback != null) {
            callback.onResult(accessToken)
        }
    } else {
        if (callback != null) {
            callback.onError(response.errorDetailCode, response.errorDescription)
        }
    }
}

private fun handleTwoFactor(delegate: ResultCallback2<ResultCallback2<Void?>?>?, callback: ResultCallback2<Void?>?, response: JsonResponse) {
    // Unlike handleAccessToken, the whole reply is logged here.
    Log.d("ResponseUtils", "responseWith2FA: response={}", response)
    if (response.isSuccess) {
        // A present delegate takes precedence: the callback is then not invoked here at all and is
        // handed over for the delegate to finish.
        if (delegate != null) {
            delegate.onResult(callback)
        } else if (callback != null) {
            callback.onResult(null)
        }
    } else {
        val errCode = response.errorDetailCode
        // For this error code the error payload itself is passed on as the message.
        if (errCode == 2087) {
            // A missing error payload becomes an empty string, so onError still gets a non-null
            // message for code 2087.
            val errStr = response.error?.toString() ?: ""
            if (callback != null) {
                callback.onError(errCode, errStr)
            }
        } else {
            if (callback != null) {
                callback.onError(errCode, response.errorDescription)
            }
        }
    }
}

private fun handleBoard(callback: ResultCallback2<Board?>?, response: JsonResponse) {
    Log.d("ResponseUtils", "responseWithBoard: response={}", response)
    if (response.isSuccess) {
        val data = response.data
        // A reply without board_id still yields a Board, with objectId set to an empty string; no
        // other field is filled in.
        val boardId = data?.getString("board_id") ?: ""
        val board = Board()
        board.objectId = boardId
        if (callback != null) {
            callback.onResult(board)
        }
    } else {
        if (callback != null) {
            callback.onError(response.errorDetailCode, response.errorDescription)
        }
    }
}

private fun handleLogin(delegate: ResultCallback2<ResultCallback2<Void?>?>?, callback: ResultCallback2<Void?>?, response: JsonResponse) {
    Log.d("ResponseUtils", "responseWithLogin: response={}", response)
    // Shares the success path with handleTwoFactor, but every failure here goes through
    // errorDescription with no special error code.
    if (response.isSuccess) {
        if (delegate != null) {
            delegate.onResult(callback)
        } else if (callback != null) {
            callback.onResult(null)
        }
    } else {
        if (callback != null) {
            callback.onError(response.errorDetailCode, response.errorDescription)
        }
    }
}

private fun handleGroupUser(callback: ResultCallback2<BizGroupMember?>?, response: JsonResponse) {
    // Stays null unless a group_users entry exists, so a successful reply with no users reaches
    // onResult(null), not onError.
    var member: BizGroupMember? = null
    if (response.status == JsonResponse.ResponseStatus.SUCCESS) {
        val data = response.data
        var obj: JsonWrapper? = null
        if (data != null) {
            val userArray: List<JsonWrapper?> = data.datasWithKey("group_users")
            if (userArray.size > 0) {
                // Only the first group_users entry is used; any further entries are ignored.
                obj = userArray.get(0)
            }
        }
        if (obj != null) {
            // The avatar URL comes from the current profile, not from the reply; only the id is
            // read from the entry.
            member = BizGroupMember(MyProfileInteractorImpl.getInstance().getAvatarUrl(), obj.getString("id"))
        }
        if (callback != null) {
            callback.onResult(member)
        }
    } else {
        if (callback != null) {
            callback.onError(response.errorDetailCode, response.errorDescription)
        }
    }
}

private fun handleNull(callback: ResultCallback2<Void?>?, response: JsonResponse) {
    Log.d("ResponseUtils", "responseWithNull: response={}", response)
    // A successful reply carries nothing the caller needs, so onResult always gets null.
    if (response.isSuccess) {
        if (callback != null) {
            callback.onResult(null)
        }
    } else {
        if (callback != null) {
            callback.onError(response.errorDetailCode, response.errorDescription)
        }
    }
}

private fun handleOrgList(callback: ResultCallback2<List<String?>?>?, response: JsonResponse) {
    Log.d("ResponseUtils", "responseWithOrgList: response={}", response)
    if (response.isSuccess) {
        // The string array is read from the reply itself under the data key, not from
        // response.data.
        val array = response.getStringArray("data")
        if (callback != null) {
            val list = if (array == null) null else array.asList()
            // A missing array is delivered as an empty list, so on success the callback never sees
            // null.
            callback.onResult(if (list == null) emptyList() else list)
        }
    } else {
        if (callback != null) {
            callback.onError(response.errorDetailCode, response.errorDescription)
        }
    }
}


private fun handleResourcePath(callback: ResultCallback2<String?>?, response: JsonResponse) {
    Log.d("ResponseUtils", "responseWithResourcePath: response={}", response)
    if (response.isSuccess) {
        if (callback != null) {
            val data = response.data
            val properties = data?.getObject("properties")
            // A missing data object, properties object or resource key each give an empty path,
            // for example no properties yields "".
            var path = properties?.getString("resource")
            if (path == null) {
                path = ""
            }
            callback.onResult(path)
        }
    } else {
        if (callback != null) {
            callback.onError(response.errorDetailCode, response.errorDescription)
        }
    }
}

private fun handleBoardList(callback: ResultCallback2<List<UserBinder?>?>?, response: JsonResponse) {
    if (response.status == JsonResponse.ResponseStatus.SUCCESS) {
        val data = response.data
        val list: MutableList<UserBinder?> = ArrayList()
        // One UserBinder is built per boards entry, using its id; entries are kept in reply order.
        for (boardObj in data!!.datasWithKey("boards")) {
            val boardId = boardObj.getString("id")
            val board = UserBinder()
            board.setId(boardId)
            board.setObjectId(TracerManager.getTracer().userId)
            // Generic channels, quick links, ACD and service request boards are left out.
            if (!SdkBoardUtils.isGenericChannel(board) && !SdkBoardUtils.isQuickLink(board) && !board.isAcd && !board.isSr) {
                list.add(board)
            }
        }
        if (callback != null) {
            // The list passed on is always non-null, though possibly empty.
            callback.onResult(list)
        }
    } else {
        if (callback != null) {
            callback.onError(response.errorDetailCode, response.errorDescription)
        }
    }
}

private fun handleVerifyLocalCode(callback: ResultCallback2<BizGroupMember?>?, response: JsonResponse) {
    Log.d("ResponseUtils", "responseWithVerifyLocalCode: response={}", response)
    if (response.isSuccess) {
        // Both ids are read from data; a missing data object makes both null.
        val groupId = response.data?.getString("group_id")
        val groupUserId = response.data?.getString("group_user_id")
        var member: BizGroupMember? = null
        // TextUtils.isEmpty treats null and "" alike, so a member is built only when both ids are
        // non-empty; otherwise onResult gets null.
        if (!TextUtils.isEmpty(groupId) && !TextUtils.isEmpty(groupUserId)) {
            member = BizGroupMember(groupId, groupUserId)
        }
        if (callback != null) {
            callback.onResult(member)
        }
    } else {
        if (callback != null) {
            callback.onError(response.errorDetailCode, response.errorDescription)
        }
    }
}
