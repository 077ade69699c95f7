package app.binder;

import app.model.AccountEntity;
import app.model.MeetEntity;
import app.model.UserBinder;

import java.util.List;

/**
 * @hide
 *
 * This interface supports the contacts relation operations.
 */
public interface RelationInteractor {

    /**
     * Create an account relation.
     *
     * @param firstName - first name of the user
     * @param lastName - last name of the user
     * @param email - email of the user
     * @param callback - callback function carrying the result of the operation.
     */
    void createRelation(final String name, final String firstName, final String lastName, final String email, final ResultCallback2<AccountEntity> callback);

    /**
     * Create an account relation by unique id
     *
     * @param uniqueId - UniqueId of the user
     * @param callback - Callback function carrying the result of the operation.
     */
    void createRelationByUniqueId(final String uniqueId, final String name, final ResultCallback2<AccountEntity> callback);

    /**
     * Create an account relation by email.
     *
     * @param email - email of the user
     * @param name - name of the user
     * @param callback - Callback function carrying the result of the operation.
     */
    void createRelationByEmail(final String email, final String name, final ResultCallback2<AccountEntity> callback);

    /**
     * Create an account relation by phone.
     *
     * @param phone - phone number of the user
     * @param name - name of the user
     * @param callback - callback function carrying the result of the operation.
     */
    void createRelationByPhone(final String phone, final String name, final ResultCallback2<AccountEntity> callback);

    /**
     * Find account relation by object ID.
     *
     * @param id - object ID of the account relation
     * @return found account relation
     */
    AccountEntity findRelation(String id);

    /**
     * Get all the account relations.
     *
     * @return list of account relations
     */
    List<AccountEntity> getRelations();

    /**
     * Get account relation by object ID.
     *
     * @param id - object ID of the account relation
     * @return found account relation
     */
    AccountEntity getRelation(String id);

    /**
     * Remove the account relation.
     *
     * @param accountEntity - the account relation to be removed
     */
    void removeRelation(AccountEntity accountEntity, final ResultCallback2<Void> callback);

    /**
     * Change relation status.
     *
     * @param accountInfo - account info with update status
     * @param callback - callback with completion status or failure
     */
    void changeRelationStatus(final AccountEntity.AccountInfo accountInfo, final ResultCallback2<AccountEntity> callback);

    /**
     * Update account relation with meet.
     *
     * @param accountID - the account relation ID
     * @param meet - meet to set to account
     * @param status - account status to set
     * @param callback - callback
     */
    void updateRelation(String accountID, MeetEntity meet, int status, final ResultCallback2<Void> callback);

    /**
     * Update account relation type.
     *
     * @param accountID - the account relation ID
     * @param binder - the binder connected with the account to set
     * @param type - the account type.
     * @param callback - callback
     */
    void updateRelationType(String accountID, UserBinder binder, int type, final ResultCallback2<Void> callback);

    /**
     * Set if the account relation is visible.
     *
     * @param accountEntity - the account relation
     * @param isVisible - <code>true</code> if you want to set as visible, <code>false</code> otherwise
     * @param callback - callback
     */
    void setRelationVisible(AccountEntity accountEntity, boolean isVisible, final ResultCallback2<Void> callback);
}
