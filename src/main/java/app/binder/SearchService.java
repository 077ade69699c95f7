/*
 * Declares an asynchronous search contract and the value types that pass through it. Callers build
 * a SearchCriteria or an AggregatedCriteria with chained setters, hand it to search or
 * searchAggregated with a ResultCallback2, and receive a SearchResult that holds SearchItem hits.
 * The criteria write themselves into request data (toJson, fillRequest). SearchResult and
 * SearchItem are filled through package-private setters, so only code in app.binder can populate
 * them. Both criteria kinds send a "sequence" value, and cancelSearch takes a sequence string.
 */
package app.binder;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belrazo.util.Log;

import api.json.JsonRequest;
import app.model.EntityBase;
import app.model.File2;
import app.model.Feed;
import app.model.RecordingGroup;
import app.model.SignatureFile;
import app.model.Task2;
import app.model.Transaction;
import app.model.UserBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public interface SearchService {

    void search(SearchService.SearchCriteria criteria, ResultCallback2<SearchService.SearchResult> callback);

    void cancelSearch(String sequence);

    void reset();

    void searchAggregated(SearchService.AggregatedCriteria criteria, ResultCallback2<SearchService.SearchResult> callback);

    /**
     * One search hit. Its fields are written only through package-private setters, and type
     * decides how getInnerBoard and toEntity turn the stored ids into objects.
     */
    public static class SearchItem {
        private String boardId;
        private String entityId;
        private String entityBoardId;
        private String userBoardId;
        private String type;
        private long feedSequence;
        private RecordingGroup innerBoard;
        private String highlight;

        void setHighlight(String highlight) {
            this.highlight = highlight;
        }

        /** The hit's highlighted snippet (result key "highlight", assumed); null when absent. */
        public String getHighlight() {
            return this.highlight;
        }

        void setFeedSequence(long feedSequence) {
            this.feedSequence = feedSequence;
        }

        void setBoardId(String id) {
            this.boardId = id;
        }

        void setEntityId(String id) {
            this.entityId = id;
        }

        void setEntityBoardId(String id) {
            this.entityBoardId = id;
        }

        void setType(String type) {
            this.type = type;
        }

        void setUserBoardId(String id) {
            this.userBoardId = id;
        }

        public String getBoardId() {
            return this.boardId;
        }

        public long getFeedSequence() {
            return this.feedSequence;
        }

        /**
         * Builds the board on the first call and caches it, so its object id is entityBoardId as
         * it stood at that moment; a later setEntityBoardId does not change the cached board.
         * Items of type "session" always get null and never create one.
         */
        public RecordingGroup getInnerBoard() {
            if("session".equals(this.type))
                return null;

            if(this.innerBoard == null) {
                this.innerBoard = new RecordingGroup();
                this.innerBoard.setObjectId(this.entityBoardId);
            }
            return this.innerBoard;
        }

        public String getType() {
            return this.type;
        }

        public EntityBase toEntity() {
            EntityBase entity;
            if(!"comment".equals(this.type) && !"page_comment".equals(this.type) && !"todo_comment".equals(this.type) && !"reply_comment".equals(this.type)) {
                if("file".equals(this.type)) {
                    entity = new File2();
                } else if("todo".equals(this.type)) {
                    entity = new Task2();
                } else if(!"session".equals(this.type) && !"user_board".equals(this.type)) {
                    if("transaction".equals(this.type)) {
                        entity = new Transaction();
                    } else if("signature".equals(this.type)) {
                        entity = new SignatureFile();
                    } else {
                        Log.w("Item", "getEntity: unknown item type!");
                        entity = null;
                    }
                } else {
                    entity = new UserBinder();
                }
            } else {
                entity = new Feed();
            }

            if(!"session".equals(this.type) && !"user_board".equals(this.type)) {
                if(entity != null) {
                    entity.setObjectId(this.entityBoardId);
                    entity.setId(this.entityId);
                }
            } else {
                // No null check is needed here, because "session" and "user_board" always map to a
                // UserBinder above.
                entity.setObjectId(this.entityBoardId);
                entity.setId(this.userBoardId);
            }

            return entity;
        }

        public String getUserBoardId() {
            return this.userBoardId;
        }

        /**
         * innerBoard prints as null until getInnerBoard has been called for a non-session item.
         */
        public String toString() {
            return "Item{boardId=\'" + this.boardId + '\'' + ", userBoardId=\'" + this.userBoardId + '\'' + ", innerBoard=" + this.innerBoard + ", feedSequence=" + this.feedSequence + ", type=\'" + this.type + '\'' + '}';
        }
    }

    public static class SearchResult {
        /**
         * -1 marks a count that setTotal never set, which keeps it apart from a real total of
         * zero.
         */
        private int total = -1;
        private String sequence;
        /**
         * Starts empty, and getItems hands out this same list, so callers see later addItem calls
         * and can also modify it.
         */
        private List<SearchService.SearchItem> items = new ArrayList<>();

        public SearchResult() {
        }

        void setTotal(int total) {
            this.total = total;
        }

        void setSequence(String sequence) {
            this.sequence = sequence;
        }

        void addItem(SearchService.SearchItem item) {
            this.items.add(item);
        }

        public int getTotal() {
            return this.total;
        }

        public List<SearchService.SearchItem> getItems() {
            return this.items;
        }
    }

    /**
     * Criteria for searchAggregated, built through a static factory and chained setters. It writes
     * into a JsonRequest through fillRequest rather than producing a JSONObject.
     */
    public static class AggregatedCriteria {
        private String category;
        private Boolean createdByMe;
        private String assignedTo;
        private int startIndex = 0;
        /**
         * By default the request asks for the first 20 results; SearchCriteria defaults to 40.
         */
        private int pageSize = 20;
        private final String sequence;

        /**
         * Each instance gets a new random UUID as its sequence, and it stays fixed. Reusing one
         * object for several pages therefore sends the same sequence each time.
         */
        private AggregatedCriteria(final String category) {
            this.sequence = UUID.randomUUID().toString();
            this.category = category;
        }

        public static AggregatedCriteria forCategory(String category) {
            return new AggregatedCriteria(category);
        }

        /**
         * Equivalent to forCategory("file"); forType likewise builds exactly what forCategory
         * builds.
         */
        public static SearchService.AggregatedCriteria forFile() {
            return new AggregatedCriteria("file");
        }

        public static SearchService.AggregatedCriteria forType(String type) {
            return new AggregatedCriteria(type);
        }

        /**
         * sequence, start_index, page_size and category are always written. created_by_me is
         * written only after one of its two setters was called, and assigned_to only when
         * non-empty. Example: forFile().createdByOthersOnly() sends aggregate_filter_created_by_me
         * false and no aggregate_filter_assigned_to.
         */
        void fillRequest(JsonRequest reqObj) {
            reqObj.putData("sequence", this.sequence);
            reqObj.putData("start_index", this.startIndex);
            reqObj.putData("page_size", this.pageSize);
            reqObj.putData("aggregate_filter_category", this.category);
            if(this.createdByMe != null) {
                reqObj.putData("aggregate_filter_created_by_me", this.createdByMe);
            }

            if(!TextUtils.isEmpty(this.assignedTo)) {
                reqObj.putData("aggregate_filter_assigned_to", this.assignedTo);
            }

        }

        /**
         * assignedToMe and assignedToOthers set the same field, so whichever is called later wins.
         */
        public SearchService.AggregatedCriteria assignedToMe() {
            this.assignedTo = "ASSIGNED_TO_ME";
            return this;
        }

        public AggregatedCriteria assignedToOthers() {
            this.assignedTo = "ASSIGNED_TO_OTHERS";
            return this;
        }

        /**
         * createdByMe has three states: null leaves the filter out, while TRUE and FALSE are sent
         * as they are. Between this method and createdByOthersOnly, the later call wins.
         */
        public AggregatedCriteria createdByMeOnly() {
            this.createdByMe = Boolean.TRUE;
            return this;
        }

        public AggregatedCriteria createdByOthersOnly() {
            this.createdByMe = Boolean.FALSE;
            return this;
        }

        public AggregatedCriteria setPageSize(int pageSize) {
            this.pageSize = pageSize;
            return this;
        }

        public AggregatedCriteria setStartIndex(int startIndex) {
            this.startIndex = startIndex;
            return this;
        }

        public String toString() {
            return "AggregatedCriteria{category=\'" + this.category + '\'' + ", createdByMeOrOthers=" + this.createdByMe + ", assignedTo=\'" + this.assignedTo + '\'' + ", startIndex=" + this.startIndex + ", pageSize=" + this.pageSize + ", sequence=\'" + this.sequence + '\'' + '}';
        }
    }

    /**
     * Criteria for search, serialised by toJson. Values set through the with-methods stay until
     * changed, so one object can be sent again with only a new page number.
     */
    public static class SearchCriteria {
        private String id;
        private String keyword;
        private String category;
        private int pageNumber;
        /**
         * Default page size; withPageSize replaces it without any range check.
         */
        private int pageSize = 40;
        private SearchFilter filter;
        private DateRange dateRange;
        private boolean isSearchContentLibrary = false;
        private boolean isSearchClientResource = false;
        private boolean isSearchWorkflowTemplateLibrary = false;
        private String dataSource;
        private boolean isFileSearch = false;
        private boolean isFullTextSearch = false;

        /**
         * id is sent as the request's "sequence" only when it is non-empty.
         */
        public SearchCriteria(String id) {
            this.id = id;
        }

        /** File-name search of the content library (sent as "is_file_search" when set; key assumed). */
        public void setFileSearch(boolean fileSearch) {
            this.isFileSearch = fileSearch;
        }

        /** Full-text search of the content library (sent as "is_full_text_search" when set; key assumed). */
        public void setFullTextSearch(boolean fullTextSearch) {
            this.isFullTextSearch = fullTextSearch;
        }

        /**
         * Builds a fresh JSONObject on each call. keyword and category go through JSONObject.put,
         * which removes the key for a null value, so an unset keyword is absent rather than null.
         * On a JSONException the warning is logged and the object is returned with only the keys
         * written before the failure.
         */
        JSONObject toJson() {
            JSONObject json = new JSONObject();

            try {
                if(!TextUtils.isEmpty(this.id)) {
                    json.put("sequence", this.id);
                }

                json.put("keyword", this.keyword);
                json.put("category", this.category);
                if(this.dateRange != null) {
                    json.put("from_time", this.dateRange.from);
                    json.put("to_time", this.dateRange.to);
                }

                // pageNumber is written unchanged under start_index, for example withPageNumber(2)
                // sends start_index 2.
                json.put("start_index", this.pageNumber);
                json.put("page_size", this.pageSize);
                // The three library flags are always sent, and they are false unless set.
                json.put("is_search_content_library", this.isSearchContentLibrary);
                json.put("is_search_client_resource", this.isSearchClientResource);
                json.put("is_search_workflow_template_library", this.isSearchWorkflowTemplateLibrary);
                if(this.dataSource != null) {
                    json.put("data_source", this.dataSource);
                }
                // Sent only when set, so requests without these flags are unchanged.
                if(this.isFileSearch) {
                    json.put("is_file_search", true);
                }
                if(this.isFullTextSearch) {
                    json.put("is_full_text_search", true);
                }

                // Filter entries are written last, so a filter key that equals an earlier key,
                // such as "keyword", replaces that value.
                if(this.filter != null) {
                    for (Map.Entry<String, String> entry : this.filter.entries()) {
                        json.put(entry.getKey(), entry.getValue());
                    }
                }
            } catch (JSONException e) {
                Log.w("GlobalSearchInteractor", "", e);
            }

            return json;
        }

        public SearchCriteria withCategory(String category) {
            this.category = category;
            return this;
        }

        public SearchCriteria withDataSource(String source) {
            this.dataSource = source;
            return this;
        }

        public SearchCriteria withDateRange(DateRange range) {
            this.dateRange = range;
            return this;
        }

        /**
         * Creates the filter on first use; a repeated key keeps only its latest value.
         */
        public SearchCriteria withFilter(String key, String value) {
            if(this.filter == null) {
                this.filter = new SearchFilter();
            }

            this.filter.put(key, value);
            return this;
        }

        public SearchCriteria withKeyword(String keyword) {
            this.keyword = keyword;
            return this;
        }

        public SearchCriteria withPageNumber(int pageNumber) {
            this.pageNumber = pageNumber;
            return this;
        }

        public SearchCriteria withClientResource(boolean isClientResource) {
            this.isSearchClientResource = isClientResource;
            return this;
        }

        public SearchCriteria withContentLibrary(boolean isShared) {
            this.isSearchContentLibrary = isShared;
            return this;
        }

        public SearchCriteria withWorkflowTemplateLibrary(boolean isSearch) {
            this.isSearchWorkflowTemplateLibrary = isSearch;
            return this;
        }

        public SearchCriteria withPageSize(int n) {
            this.pageSize = n;
            return this;
        }

        public String toString() {
            return "Criteria{keyword=\'" + this.keyword + '\'' + ", category=\'" + this.category + '\'' + ", pageNumber=" + this.pageNumber + ", pageSize=" + this.pageSize + ", filter=" + this.filter + ", dateRange=" + this.dateRange + ", isSearchContentLibrary=" + this.isSearchContentLibrary + ", isSearchWorkflowTemplateLibrary=" + this.isSearchWorkflowTemplateLibrary + ", id=\'" + this.id + '\'' + ", dataSource=\'" + this.dataSource + '\'' + '}';
        }
    }

    /**
     * String map of extra top-level request keys. entries returns the map's live entry set, which
     * toJson iterates in HashMap order.
     */
    public static class SearchFilter {
        private Map<String, String> filters = new HashMap<>(5);

        public SearchFilter() {
        }

        Set<Map.Entry<String, String>> entries() {
            return this.filters.entrySet();
        }

        public SearchFilter put(String key, String value) {
            this.filters.put(key, value);
            return this;
        }

        public String toString() {
            return "Filter{filters=" + this.filters + '}';
        }
    }

    /**
     * Parcelable pair of from and to values, which toJson sends as from_time and to_time.
     */
    public static class DateRange implements Parcelable {
        private long from;
        private long to;
        /**
         * Android rebuilds instances through CREATOR, which reads with the Parcel constructor
         * below.
         */
        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            public SearchService.DateRange createFromParcel(Parcel in) {
                return new DateRange(in);
            }

            public SearchService.DateRange[] newArray(int size) {
                return new SearchService.DateRange[size];
            }
        };

        public DateRange(long from, long to) {
            this.from = from;
            this.to = to;
        }

        public int describeContents() {
            return 0;
        }

        public long getFrom() {
            return this.from;
        }

        public long getTo() {
            return this.to;
        }

        public String toString() {
            return "DateRange{from=" + this.from + ", to=" + this.to + '}';
        }

        /**
         * Writes from and then to; the Parcel constructor must read them in the same order, or the
         * two values swap.
         */
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(this.from);
            dest.writeLong(this.to);
        }

        public DateRange(Parcel in) {
            this.from = in.readLong();
            this.to = in.readLong();
        }
    }
}
