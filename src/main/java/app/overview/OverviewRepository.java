package app.overview;

import app.binder.GlobalSearchInteractorImpl;
import app.binder.SearchService;

/**
 * The paged caches the overview screens read: the user's files (all, created by the user, created
 * by others) and the user's actions (the user's turn, pending on others, completed), each an
 * aggregated search of one category. File caches hide deleted files, action caches hide e-sign
 * requests deleted, declined or completed meanwhile.
 */
public final class OverviewRepository {

    /** The action categories of the server's aggregated search. */
    private static final String ACTIONS_MY_TURN = "acknowledge_my_turn,esign_my_turn,approval_my_turn,file_request_my_turn,form_request_my_turn,pdf_form_my_turn,todo_my_turn,transaction_my_turn,integration_my_turn,decision_my_turn";
    private static final String ACTIONS_PENDING = "acknowledge_pending,esign_pending,approval_pending,file_request_pending,form_request_pending,pdf_form_pending,todo_pending,transaction_pending,integration_pending,decision_pending";
    private static final String ACTIONS_COMPLETED = "acknowledge_completed,approval_completed,esign_completed,file_request_completed,form_request_completed,pdf_form_completed,todo_completed,transaction_completed,integration_completed,decision_completed";

    /** Narrows a search (created by, assigned to); returns the criteria it was given. */
    public interface CriteriaModifier {
        SearchService.AggregatedCriteria modify(SearchService.AggregatedCriteria criteria);
    }

    /** The home overview's shared caches, made on first use. */
    private static PagedCache overviewSource;
    private static PagedCache yourTurnSource;
    private static PagedCache pendingSource;
    private static PagedCache fileSource;

    private OverviewRepository() {
    }

    /** The home overview's recent files. */
    public static synchronized PagedCache getOverviewSource() {
        if (overviewSource == null) {
            overviewSource = createRepo(null, "OverviewFilesRepo");
        }
        return overviewSource;
    }

    /** The home overview's actions waiting for the user. */
    public static synchronized PagedCache getYourTurnSource() {
        if (yourTurnSource == null) {
            yourTurnSource = createPendingActionsRepo();
        }
        return yourTurnSource;
    }

    /** The home overview's actions waiting for others. */
    public static synchronized PagedCache getPendingSource() {
        if (pendingSource == null) {
            pendingSource = createToCompletedActionsRepo();
        }
        return pendingSource;
    }

    /** What the home overview counts as needing the user's action. */
    public static synchronized PagedCache getFileSource() {
        if (fileSource == null) {
            fileSource = createActionsRepo(ACTIONS_MY_TURN, null, "NeedActionRepo");
        }
        return fileSource;
    }

    /** Empties the home overview's caches (the next retrieve loads afresh). */
    public static synchronized void clearCache() {
        for (PagedCache cache : new PagedCache[]{overviewSource, yourTurnSource, pendingSource, fileSource}) {
            if (cache != null) {
                cache.cleanup();
            }
        }
    }

    /** All the user's files. */
    public static PagedCache createAllFilesRepo() {
        return createRepo(null, "AllFilesRepo");
    }

    /** The user's files, narrowed by the modifier (null: all). */
    public static PagedCache createRepo(CriteriaModifier modifier, String tag) {
        return new PagedCache(new GlobalSearchInteractorImpl(),
                () -> modify(SearchService.AggregatedCriteria.forFile(), modifier),
                new DeletedFileFilter(), tag);
    }

    /** The actions waiting for the user. */
    public static PagedCache createPendingActionsRepo() {
        return createActionsRepo(ACTIONS_MY_TURN, null, "YourTurnActionsRepo");
    }

    /** The actions the user started that wait for others. */
    public static PagedCache createToCompletedActionsRepo() {
        return createActionsRepo(ACTIONS_PENDING, null, "PendingActionsRepo");
    }

    /** The user's completed actions. */
    public static PagedCache createCompletedActionsRepo() {
        return createActionsRepo(ACTIONS_COMPLETED, null, "CompletedActionsRepo");
    }

    /** Open actions of the given categories, narrowed by the modifier. */
    public static PagedCache createPendingFilterActionsRepo(String categories, CriteriaModifier modifier, String tag) {
        return createActionsRepo(categories, modifier, tag);
    }

    /** Completed actions of the given categories, narrowed by the modifier. */
    public static PagedCache createCompletedFilterActionsRepo(String categories, CriteriaModifier modifier, String tag) {
        return createActionsRepo(categories, modifier, tag);
    }

    private static PagedCache createActionsRepo(String categories, CriteriaModifier modifier, String tag) {
        return new PagedCache(new GlobalSearchInteractorImpl(),
                () -> modify(SearchService.AggregatedCriteria.forCategory(categories), modifier),
                new ESignFilter(), tag);
    }

    private static SearchService.AggregatedCriteria modify(SearchService.AggregatedCriteria criteria,
                                                           CriteriaModifier modifier) {
        return modifier != null ? modifier.modify(criteria) : criteria;
    }
}
