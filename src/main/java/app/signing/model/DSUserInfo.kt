/*
 * Parsed user-info response, mapped by Gson from "data", that holds the user's name fields, email
 * and a list of accounts. getAccountId and getBaseUri pick one account from that list by the same
 * rule and return its value. They return an empty string when there is no data or no accounts and
 * the only account's value when there is one. With several accounts they return the first account
 * flagged default, or null if none is flagged. Equality and hashing in DSUserInfo, UserData and
 * Account compare every field the class declares.
 */
package app.signing.model

import com.google.gson.annotations.SerializedName

/**
 * A data class encompassing user attributes like email, phone, name
 * along with user's account information like accountId, baseURI, accountName etc.
 */
class DSUserInfo(
    @SerializedName("data")
    private val data: UserData? = null
): ApiResponse() {

    /**
     * Fetching the current user's account ID
     *
     */
    fun getAccountId(): String? {
        // The null branch covers both a null data and a null accounts list and returns "". In the
        // else branch data is smart-cast to non-null, and each !! re-reads the same list that was
        // just checked.
        return when (data?.getAccounts()) {
            null -> {
                ""
            }

            else -> {
                if (data.getAccounts()!!.isEmpty()) {
                    ""
                } else {
                    // Example: with two accounts where neither is default the result is null; with
                    // two where only the second is default it is the second's id. A lone account
                    // is returned whether or not it is flagged default.
                    if (data.getAccounts()!!.size > 1) {
                        // If several accounts are flagged default, the first one in list order
                        // wins.
                        val defaultAccount = data.getAccounts()!!.firstOrNull { it.isDefault() }
                        defaultAccount?.getAccountId()
                    } else {
                        data.getAccounts()!![0].getAccountId()
                    }
                }
            }
        }
    }

    /**
     * Fetching the current user's base URI
     *
     */
    fun getBaseUri(): String? {
        // Uses the same selection rule as getAccountId, so both values come from the same account.
        // Changing the rule in one without the other would pair an id with another account's base
        // URI.
        return when (data?.getAccounts()) {
            null -> {
                ""
            }

            else -> {
                if (data.getAccounts()!!.isEmpty()) {
                    ""
                } else {
                    if (data.getAccounts()!!.size > 1) {
                        val defaultAccount = data.getAccounts()!!.firstOrNull { it.isDefault() }
                        defaultAccount?.getBaseUri()
                    } else {
                        data.getAccounts()!![0].getBaseUri()
                    }
                }
            }
        }
    }

    //Getter for UserData object
    fun getData(): UserData? = data

    /**
     * Overridden equals() and hashCode() methods
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DSUserInfo) return false

        if (data != other.data) return false

        return true
    }

    override fun hashCode(): Int {
        // A response with null data hashes to 0.
        return data?.hashCode() ?: 0
    }

    /**
     * Overridden toString() method
     */
    override fun toString(): String {
        return "DSUserInfo(data=$data)"
    }

    /**
     * Class UserData responsible for getting user's attributes
     */
    class UserData(
        @SerializedName("name")
        private val name: String? = null,
        @SerializedName("given_name")
        private val givenName: String? = null,
        @SerializedName("family_name")
        private val familyName: String? = null,
        @SerializedName("email")
        private val email: String? = null,
        @SerializedName("accounts")
        private val accounts: List<Account>? = null,
    ) {
        //Getter for List of account object
        fun getAccounts(): List<Account>? = accounts

        //Getter for email
        fun getEmail(): String? = email

        /**
         * Overridden equals() and hashCode() methods
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is UserData) return false

            if (name != other.name) return false
            if (givenName != other.givenName) return false
            if (familyName != other.familyName) return false
            if (email != other.email) return false
            if (accounts != other.accounts) return false

            return true
        }

        override fun hashCode(): Int {
            // Each null field adds 0 before the next 31 multiplication, so a UserData with every
            // field null hashes to 0.
            var result = name?.hashCode() ?: 0
            result = 31 * result + (givenName?.hashCode() ?: 0)
            result = 31 * result + (familyName?.hashCode() ?: 0)
            result = 31 * result + (email?.hashCode() ?: 0)
            result = 31 * result + (accounts?.hashCode() ?: 0)
            return result
        }

        /**
         * Overridden toString() method
         */
        override fun toString(): String {
            // The text is labelled "Data", not "UserData".
            return "Data(name=$name, givenName=$givenName, familyName=$familyName, email=$email, accounts=$accounts)"
        }
    }

    /**
     * Class Account responsible for getting user's account information
     */
    class Account(
        @SerializedName("account_name")
        private val accountName: String? = null,
        @SerializedName("account_id")
        private val accountId: String? = null,
        @SerializedName("base_uri")
        private val baseUri: String? = null,
        @SerializedName("is_default")
        private val isDefault: Boolean = false
    ) {
        //Getter for account BaseUri
        fun getBaseUri(): String? = baseUri

        //Getter for account AccountId
        fun getAccountId(): String? = accountId

        //Getter for flag is default
        fun isDefault(): Boolean = isDefault

        /**
         * Overridden equals() and hashCode() methods
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Account) return false

            if (accountName != other.accountName) return false
            if (accountId != other.accountId) return false
            if (baseUri != other.baseUri) return false
            if (isDefault != other.isDefault) return false

            return true
        }

        override fun hashCode(): Int {
            var result = accountName?.hashCode() ?: 0
            result = 31 * result + (accountId?.hashCode() ?: 0)
            result = 31 * result + (baseUri?.hashCode() ?: 0)
            // The default flag adds 1 or 0 as the last term.
            result = 31 * result + (if (isDefault) 1 else 0)
            return result
        }

        /**
         * Overridden toString() method
         */
        override fun toString(): String {
            // accountName is printed under the label "name".
            return "Account(name=$accountName, id=$accountId, baseUri=$baseUri, isDefault=$isDefault)"
        }
    }
}
