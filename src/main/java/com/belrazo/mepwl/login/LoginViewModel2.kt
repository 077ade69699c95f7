/*
 * Asks the terms interactor to send an organization-query verification code, placing the
 * identifier in either the email or the phone slot.
 */
package com.belrazo.mepwl.login

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.binder.ResultCallback2
import app.core.InteractorFactory

class LoginViewModel2(application: Application): AndroidViewModel(application)
{
    fun retrievePortalUrl(domain: String, emailOrPhoneNum: String, isPhoneNum: Boolean, callback: ResultCallback2<Void>)
    {
        // Exactly one of the email and phone arguments is non-null.
        InteractorFactory.getInstance().getTermsInteractor().requestQueryOrgsVerificationCode(domain, if(isPhoneNum) null else emailOrPhoneNum,
            if(isPhoneNum) emailOrPhoneNum else null, callback);
    }

}
