/*
 * Launches the signing screen for a file and fills in signature elements with values taken from
 * the current user's profile. doSignAction can run up to two server steps before startSignActivity
 * opens the sign screen: setting the current user as signer for an org-type group, then sharing
 * the board with that user when their board user is flagged isFromTeam. Each failed step shows a
 * retry dialog that repeats that step. getElementText rebuilds an element's SVG with its url or
 * text emptied. updateReadOnlyAndOptionalElements writes profile values and dates into text
 * elements through TextElementHelper, and sends each update through SignatureInteractorImpl.
 */
package app.image

import parcel.ParcelUtils
import app.assignee.SignatureInitialsFragment
import app.binder.MyProfileInteractorImpl
import app.binder.BinderInteractor
import app.binder.ResultCallback2
import app.binder.SignatureInteractorImpl
import app.collab.MepCoreManager
import app.model.Board
import app.model.BinderPage
import app.model.BoardUserGroup
import app.model.PageElement
import app.model.SignElement
import app.model.SignatureFile
import app.model.SigningTask
import app.ui.util.DdrUtil
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateFormat
import app.annotation.SvgTextArea as SVGTextareaElement
import app.annotation.ImageElement as SvgImageElement
import com.belrazo.binder.ui.pageview.sign.MXSignActivity
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UIDeviceHelper
import com.belrazo.binder.ui.vo.BinderFileVO
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.util.Log
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.stream.Collectors
import org.json.JSONObject
import svg.Queries

object SignActionHelper {

    /**
     * Opens the sign screen at once unless the pending signee's actor is an org-type
     * BoardUserGroup. In that case the current user is first set as signer on behalf of that
     * group, and signAfterUserCheck continues the flow.
     */
    @JvmStatic
    fun doSignAction(binderObject: Board, signatureFile: SignatureFile, sequence: Long, activity: Activity, finishActivity: Boolean) {
        val signingTask = signatureFile.pendingSignee
        val actor = signingTask?.actor

        // A null pendingSignee gives a null actor, which fails the is-check, so it also leads
        // straight to the sign screen.
        if (actor !is BoardUserGroup || !actor.isOrgType) {
            startSignActivity(binderObject, signatureFile, sequence, activity, finishActivity)
            return
        }

        val currentUserId = MyProfileInteractorImpl.getInstance().currentUser.userId
        // The user id read here is passed on to signAfterUserCheck, so the team check and the
        // share apply to the same user the signer was set for.
        SignatureInteractorImpl().setSigner2(signatureFile.name, signatureFile.id, signingTask, "", currentUserId, actor.groupId, "", true, object : ResultCallback2<Void?> {
            override fun onResult(result: Void?) {
                signAfterUserCheck(binderObject, signatureFile, sequence, activity, finishActivity, currentUserId)
            }

            override fun onError(errorCode: Int, message: String) {
                Log.e("doSignAction", "errorCode=$errorCode, message=$message")
                // Choosing retry runs the whole of doSignAction again, including the actor check,
                // and not only the setSigner2 call.
                AndroidUtils.showRetryDialog(activity, errorCode == 3000, { _, _ ->
                    doSignAction(binderObject, signatureFile, sequence, activity, finishActivity)
                }, null)
            }
        })
    }

    /**
     * Builds a formatter with leniency turned off. When self-signing or when the pattern is empty,
     * it uses the locale's best year-month-day pattern, or "dd/MM/yyyy" if that comes back empty.
     * Otherwise the given pattern is converted into SimpleDateFormat letters.
     */
    @JvmStatic
    fun createDateFormat(isSelfSign: Boolean, pattern: String?): SimpleDateFormat {
        val validPattern = if (isSelfSign || TextUtils.isEmpty(pattern)) {
            DateFormat.getBestDateTimePattern(Locale.getDefault(), "yyyy.MM.dd")?.takeIf { it.isNotEmpty() } ?: "dd/MM/yyyy"
        } else {
            // The !! cannot fail here, because a null pattern makes TextUtils.isEmpty true and
            // takes the first branch. "ll" becomes "MMM dd, yyyy". "YYYY-MM-DD" becomes
            // "YYYY-MM-dd" here and then "yyyy-MM-dd" below. In SimpleDateFormat, "D" means day of
            // year and "Y" means week year.
            val adjustedPattern = if (pattern == "ll") {
                "MMM dd, yyyy"
            } else if (pattern!!.contains("DD") && !pattern.contains("DDD")) {
                pattern.replace("DD", "dd")
            } else {
                pattern
            }
            // Every uppercase Y is lowercased, including in patterns that skipped the DD rewrite,
            // such as "DDD-YYYY".
            Regex("Y").replace(adjustedPattern, "y")
        }

        return SimpleDateFormat(validPattern).apply {
            // Leniency only affects parsing, so the output of format is the same either way.
            isLenient = false
        }
    }

    /**
     * Returns null, not an empty list, when the task has no elements. Otherwise it keeps the
     * elements that are editable, pending or signable, and that result can be empty. Both branches
     * apply the same filter; the stream form is used only on API 24 and above.
     */
    @JvmStatic
    fun getSignableElements(signee: SigningTask): List<SignElement>? {
        val elements = signee.elements
        if (elements.isEmpty()) {
            return null
        }

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            elements.stream()
                .filter { it.isEditable || it.isPending || it.canSign() }
                .collect(Collectors.toList())
        } else {
            elements.filter { it.isEditable || it.isPending || it.canSign() }
        }
    }

    /**
     * Copies the board and file into VOs, parcels them into the bundle along with the anonymous
     * flag and the feed sequence, and starts the sign screen as a stack activity hosting
     * SignatureInitialsFragment. The calling activity is finished only after that start call, and
     * only when finishActivity is set.
     */
    private fun startSignActivity(board: Board, file: SignatureFile, sequence: Long, activity: Activity, finishActivity: Boolean) {
        val binderObject = BinderObjectVO().apply {
            copyFrom(board)
        }
        val parcelObject = BinderFileVO().apply {
            copyFrom(file)
        }

        val bundle = Bundle().apply {
            putParcelable("BinderObjectVO", ParcelUtils.toParcelable(binderObject))
            putParcelable("BinderFileVO", ParcelUtils.toParcelable(parcelObject))
            putBoolean("key_anonymous_sign", board.isAnonymousBoard)
            putLong("file_page_feed_sequence", sequence)
        }

        UIDeviceHelper.startStackActivity(activity, MXSignActivity::class.java, SignatureInitialsFragment::class.java.name, bundle)
        if (finishActivity) {
            activity.finish()
        }
    }

    /**
     * Builds a new BinderPage carrying only the element's pageId and objectId, then checks whether
     * any of its ddrs has an id equal to userId. A null ddrs gives false. getElementText passes
     * the signature field's own id here.
     */
    private fun containsUserId(userId: String, element: SignElement): Boolean {
        return BinderPage().apply {
            id = element.pageId
            objectId = element.objectId
        }.ddrs?.map { it.id }?.contains(userId) ?: false
    }

    /**
     * Opens the sign screen directly when the board has no user for userId or that user is not
     * flagged isFromTeam. Otherwise it first shares the board with that one user. A retry repeats
     * only this step, not the signer assignment.
     */
    private fun signAfterUserCheck(board: Board, file: SignatureFile, sequence: Long, activity: Activity, finishActivity: Boolean, userId: String) {
        val boardUser = board.getBoardUser(userId)
        if (boardUser?.isFromTeam != true) {
            startSignActivity(board, file, sequence, activity, finishActivity)
            return
        }

        BinderInteractor(board).shareWithUsers(arrayListOf(userId), true, true, true, object : ResultCallback2<Void?> {
            override fun onResult(result: Void?) {
                startSignActivity(board, file, sequence, activity, finishActivity)
            }

            override fun onError(errorCode: Int, message: String?) {
                AndroidUtils.showRetryDialog(activity, errorCode == 3000, { _, _ ->
                    signAfterUserCheck(board, file, sequence, activity, finishActivity, userId)
                }, null)
            }
        })
    }

    /**
     * For each listed type, it parses svgTag, takes the first parsed element, converts it to the
     * type's element class, empties its url or text, and serializes it again. Any exception
     * returns the original svgTag unchanged, such as a parse failure, an empty element list or a
     * failed cast. Unlisted types also return the original svgTag.
     */
    @JvmStatic
    fun getElementText(element: SignElement): String {
        return when (element.type) {
            60 -> {
                try {
                    (Queries.parseSvg(element.svgTag).elements[0] as SvgImageElement)
                        .toComboBox()
                        .apply { url = "" }
                        .toSvgElement()
                } catch (e: Exception) {
                    element.svgTag
                }
            }
            70 -> {
                try {
                    (Queries.parseSvg(element.svgTag).elements[0] as SvgImageElement)
                        .toRadioButton()
                        .apply { url = "" }
                        .toSvgElement()
                } catch (e: Exception) {
                    element.svgTag
                }
            }
            90 -> {
                try {
                    (Queries.parseSvg(element.svgTag).elements[0] as SVGTextareaElement)
                        .toSignatureFieldElement()
                        .apply {
                            // Type 90 text is emptied only when the page's ddrs contain this
                            // field's id; otherwise the current text is kept.
                            if (containsUserId(id, element)) {
                                text = ""
                            }
                        }
                        .toSvgElement()
                } catch (e: Exception) {
                    element.svgTag
                }
            }
            110 -> {
                try {
                    (Queries.parseSvg(element.svgTag).elements[0] as SVGTextareaElement)
                        .toCenteredTextAnnotation()
                        .apply { text = "" }
                        .toSvgElement()
                } catch (e: Exception) {
                    element.svgTag
                }
            }
            120 -> {
                try {
                    (Queries.parseSvg(element.svgTag).elements[0] as SvgImageElement)
                        .toListBox()
                        .apply { url = "" }
                        .toSvgElement()
                } catch (e: Exception) {
                    element.svgTag
                }
            }
            130 -> {
                try {
                    (Queries.parseSvg(element.svgTag).elements[0] as SVGTextareaElement)
                        .toShortTextAnnotation()
                        .apply { text = "" }
                        .toSvgElement()
                } catch (e: Exception) {
                    element.svgTag
                }
            }
            140 -> {
                try {
                    (Queries.parseSvg(element.svgTag).elements[0] as SVGTextareaElement)
                        .toMediumTextAnnotation()
                        .apply { text = "" }
                        .toSvgElement()
                } catch (e: Exception) {
                    element.svgTag
                }
            }
            150 -> {
                try {
                    (Queries.parseSvg(element.svgTag).elements[0] as SVGTextareaElement)
                        .toLongTextAnnotation()
                        .apply { text = "" }
                        .toSvgElement()
                } catch (e: Exception) {
                    element.svgTag
                }
            }
            160 -> {
                try {
                    (Queries.parseSvg(element.svgTag).elements[0] as SVGTextareaElement)
                        .toExtraLongTextAnnotation()
                        .apply { text = "" }
                        .toSvgElement()
                } catch (e: Exception) {
                    element.svgTag
                }
            }
            else -> element.svgTag
        }
    }

    /**
     * Sends the element's current svgTag again. With a null callback, neither the result nor any
     * error is observed.
     */
    @JvmStatic
    fun refreshElement(element: SignElement) {
        SignatureInteractorImpl().updateSignatureElement2(element, element.svgTag, true, null)
    }

    /**
     * Branch order matters here. A pending element whose type is none of 80, 90, 110 or 130–160 is
     * only resent as it is. Those listed types are handled by their own branch whether or not they
     * are pending. Non-pending elements of any other type are left alone.
     */
    @JvmStatic
    fun updateReadOnlyAndOptionalElements(elements: List<SignElement>) {
        val pageElements = ArrayList<PageElement>()
        val signatureInteractor = SignatureInteractorImpl()

        elements.forEach { element ->
            if (element.isPending && element.type != 90 && element.type != 110 &&
                element.type != 140 && element.type != 150 && element.type != 130 && element.type != 160 &&
                element.type != 80
            ) {
                signatureInteractor.updateSignatureElement2(element, element.svgTag, true, null)
            } else if (element.type == 90) {
                val pageElement = PageElement().apply {
                    pageId = element.pageId
                    elementId = element.id
                }
                try {
                    // If parsing or the cast fails, the catch below keeps the original svgTag, and
                    // that tag is still collected and sent.
                    val textArea = (Queries.parseSvg(element.svgTag).elements[0] as SVGTextareaElement).toSignatureFieldElement()
                    var textValue = ""
                    var isCurrentUser = false
                    val draftValue = element.draftValue
                    // The draft is read as JSON with userId and value fields. A null draft skips
                    // this block. A malformed draft is logged and leaves isCurrentUser false.
                    // Either way, the text then comes from DdrUtil.
                    if (draftValue != null) {
                        try {
                            val json = JSONObject(draftValue)
                            isCurrentUser = json.optString("userId") == MyProfileInteractorImpl.getInstance().currentUser.userId
                            textValue = json.optString("value")
                        } catch (e: Exception) {
                            Log.e("updateReadOnlyAndOptionalElements", "parse draft failed")
                        }
                    }

                    // A draft saved by another user is replaced by the resolved value
                    if (!isCurrentUser) {
                        textValue = DdrUtil.resolveDdrValue(textArea.id, textArea.text, element.id)
                    }
                    textArea.text = textValue
                    pageElement.svgTag = textArea.toSvgElement()
                } catch (e: Exception) {
                    pageElement.svgTag = element.svgTag
                }
                pageElement.type = element.type
                pageElements.add(pageElement)

                // Sends the rebuilt tag, or the original one if rebuilding failed.
                signatureInteractor.updateSignatureElement2(element, pageElement.svgTag, true, null)
            } else if (element.type == 110) {
                // Unlike type 90, these branches parse outside any try block. A parse failure or
                // failed cast here throws out of forEach, and the remaining elements are not
                // processed.
                val textArea = (Queries.parseSvg(element.svgTag).elements[0] as SVGTextareaElement).toCenteredTextAnnotation()
                val legalName = MyProfileInteractorImpl.getInstance().currentUser.legalName
                TextElementHelper.addTextElement(element, pageElements, signatureInteractor, legalName, textArea)
            } else if (element.type == 140) {
                val textArea = (Queries.parseSvg(element.svgTag).elements[0] as SVGTextareaElement).toMediumTextAnnotation()
                val email = MyProfileInteractorImpl.getInstance().currentUser.email
                TextElementHelper.addTextElement(element, pageElements, signatureInteractor, email, textArea)
            } else if (element.type == 150) {
                val textArea = (Queries.parseSvg(element.svgTag).elements[0] as SVGTextareaElement).toLongTextAnnotation()
                val currentUser = MyProfileInteractorImpl.getInstance().currentUser
                val phoneNumber = currentUser.getPhoneNumber()
                // Phone falls back to the displayed phone number when no phone number is set, then to the work
                // phone, then to an empty string.
                val finalPhone = if (TextUtils.isEmpty(phoneNumber)) {
                    currentUser.displayPhoneNumber
                } else {
                    phoneNumber
                }.let {
                    if (TextUtils.isEmpty(it)) {
                        currentUser.workPhoneNumber ?: ""
                    } else {
                        it
                    }
                }
                TextElementHelper.addTextElement(element, pageElements, signatureInteractor, finalPhone, textArea)
            } else if (element.type == 160) {
                val textArea = (Queries.parseSvg(element.svgTag).elements[0] as SVGTextareaElement).toExtraLongTextAnnotation()
                val jobTitle = MyProfileInteractorImpl.getInstance().currentUser.title
                TextElementHelper.addTextElement(element, pageElements, signatureInteractor, jobTitle, textArea)
            } else if (element.type == 130) {
                val textArea = (Queries.parseSvg(element.svgTag).elements[0] as SVGTextareaElement).toShortTextAnnotation()
                val displayName = MyProfileInteractorImpl.getInstance().currentUser.displayId
                TextElementHelper.addTextElement(element, pageElements, signatureInteractor, displayName, textArea)
            } else if (element.type == 80) {
                val textArea = (Queries.parseSvg(element.svgTag).elements[0] as SVGTextareaElement).toDateField()
                // A non-empty label on the date field serves as the pattern; otherwise the user's
                // signDateFormat setting is used. Passing false to createDateFormat means this
                // pattern is applied unless it is also empty, in which case the locale pattern
                // applies. For example, the label "ll" produces today's date formatted as "MMM dd,
                // yyyy".
                val pattern = textArea.label.takeIf { !TextUtils.isEmpty(it) }
                    ?: MepCoreManager.getInstance().userManager.userSettings.signDateFormat
                val dateText = createDateFormat(false, pattern).format(Date())
                TextElementHelper.addTextElement(element, pageElements, signatureInteractor, dateText, textArea)
            }
        }
    }

}
