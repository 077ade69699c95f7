/*
 * Declares the global search interface and the value types it uses: builders for plain and
 * aggregated search criteria, a filter map and a date range that feed them, and result holders
 * returned through a callback. A caller chains the with... or factory calls, passes the criteria
 * to search or searchAggregated, and reads a SearchResult and its SearchItem list in the callback.
 * SearchCriteria.toJson and AggregatedCriteria.addParams turn criteria into request data.
 * Package-private setters on SearchItem and SearchResult let code in this package fill in results.
 * Classes nested in an interface are implicitly public and static.
 */
package com.belrazo.binder.model.interactor;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.belrazo.binder.model.entity.AttachmentEntity;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BoardEntity;
import com.belrazo.binder.model.entity.Comment;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.isdk.protocol.RpcRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Global Search interface class for application. It manages user's search related functions.
 */
public interface GlobalSearchInteractor {

    /**
     * Results are delivered through the callback, not returned.
     */
    void search(SearchCriteria searchCriteria, ResultCallback<SearchResult> callback);

    void searchAggregated(AggregatedCriteria aggregatedCriteria, ResultCallback<SearchResult> callback);

    void cancel(String sequence);

    /**
     * Cleans up the resources.
     */
    void cleanup();

    /**
     * Search item
     */
    public class SearchItem {
        public String getBoardId() {
            return boardId;
        }

        /**
         * Maps the item type string to a new, empty entity and gives it this item's ids. For
         * example, type "page_comment" yields a Comment with binder id ownerBoardId and id itemId,
         * and all four comment types map to Comment. An unknown or null type logs a warning and
         * returns null, so callers must check the result.
         */
        public BaseEntity getEntity() {
            BaseEntity entity = null;
            if ("comment".equals(type) || "page_comment".equals(type) || "todo_comment".equals(type)
                    || "reply_comment".equals(type)) {
                entity = new Comment();
            } else if ("file".equals(type)) {
                entity = new BinderFile();
            } else if ("todo".equals(type)) {
                entity = new TodoItem();
            } else if ("session".equals(type) || "user_board".equals(type)) {
                entity = new Binder();
            } else if ("transaction".equals(type)) {
                entity = new AttachmentEntity();
            } else if ("signature".equals(type)) {
                entity = new SignatureFile();
            } else {
                Log.w("Item", "getEntity: unknown item type!");
                return entity;
            }
            // Board-like items take their id from userBoardId rather than itemId; every other type
            // uses itemId.
            if ("session".equals(type) || "user_board".equals(type)) {
                entity.setBinderId(ownerBoardId);
                entity.setId(userBoardId);
            } else {
                if (entity != null) {
                    entity.setBinderId(ownerBoardId);
                    entity.setId(itemId);
                }
            }
            return entity;
        }

        public long getFeedSequence() {
            return feedSequence;
        }

        /**
         * Only type "session" gets null; "user_board" and every other type get a board.
         */
        public BoardEntity getInnerBoard() {
            if ("session".equals(type))
                return null;

            // The board is created on the first call and cached, so later calls return the same
            // object. Its binder id stays the ownerBoardId that was set at that first call.
            if (innerBoard == null) {
                innerBoard = new BoardEntity();
                innerBoard.setBinderId(ownerBoardId);
            }

            return innerBoard;
        }

        public String getType() {
            return type;
        }

        /**
         * The setters are package-private, so only classes in this package can fill in an item.
         */
        void setBoardId(String boardId) {
            this.boardId = boardId;
        }

        void setFeedSequence(long feedSequence) {
            this.feedSequence = feedSequence;
        }

        void setItemId(String itemId) {
            this.itemId = itemId;
        }

        void setOwnerBoardId(String ownerBoardId) {
            this.ownerBoardId = ownerBoardId;
        }

        void setType(String type) {
            this.type = type;
        }

        void setUserBoardId(String userBoardId) {
            this.userBoardId = userBoardId;
        }

        @Override
        public String toString() {
            final StringBuilder item = new StringBuilder("Item{");
            item.append("boardId='").append(boardId).append('\'');
            item.append(", userBoardId='").append(userBoardId).append('\'');
            item.append(", innerBoard=").append(innerBoard);
            item.append(", feedSequence=").append(feedSequence);
            item.append(", type='").append(type).append('\'');
            item.append('}');
            return item.toString();
        }

        /**
         * Fields stay null and 0 until the setters run, so a freshly made item has no type and
         * getEntity returns null for it.
         */
        private long feedSequence;
        private BoardEntity innerBoard;
        private String boardId;
        private String userBoardId;
        private String type;
        private String itemId;
        private String ownerBoardId;
    }

    /**
     * Search result. If total count is -1, it's unknown, otherwise it's accurate.
     */
    public class SearchResult {
        public int getTotalCount() {
            return totalCount;
        }

        public List<SearchItem> getItems() {
            return items;
        }

        /**
         * Items keep the order in which they were added, and getItems hands out this same list
         * rather than a copy.
         */
        void addItem(SearchItem item) {
            items.add(item);
        }

        void setSequence(String sequenceId) {
        }

        void setTotalCount(int count) {
            totalCount = count;
        }

        private int totalCount = -1;
        private List<SearchItem> items = new ArrayList<>();
    }

    public class AggregatedCriteria {

        /**
         * Each factory returns a fresh criteria with default paging (index 0, 20 per page) and its
         * own random sequence.
         */
        public static AggregatedCriteria esignCompleted() {
            return new AggregatedCriteria("esign_completed");
        }

        public static AggregatedCriteria todoCompleted() {
            return new AggregatedCriteria("todo_completed");
        }

        public static AggregatedCriteria file() {
            return new AggregatedCriteria("file");
        }

        public static AggregatedCriteria esignPending() {
            return new AggregatedCriteria("esign_pending");
        }

        public static AggregatedCriteria todoPending() {
            return new AggregatedCriteria("todo_pending");
        }

        /**
         * The constructor is private, so a category can only come from the five factory methods
         * above.
         */
        private AggregatedCriteria(String category) {
            this.category = category;
        }

        /**
         * The three assignment choices share one field, so the last one called wins.
         */
        public AggregatedCriteria assignedToMe() {
            this.assignedTo = "ASSIGNED_TO_ME";
            return this;
        }

        public AggregatedCriteria assignedToOthers() {
            this.assignedTo = "ASSIGNED_TO_OTHERS";
            return this;
        }

        public AggregatedCriteria unassigned() {
            this.assignedTo = "UNASSIGNED";
            return this;
        }

        /**
         * createdByMe and createdByOthers also share one field; calling neither leaves it null.
         */
        public AggregatedCriteria createdByMe() {
            this.createdByMe = true;
            return this;
        }

        public AggregatedCriteria createdByOthers() {
            this.createdByMe = false;
            return this;
        }

        public AggregatedCriteria withPageSize(int pageSize) {
            this.pageSize = pageSize;
            return this;
        }

        public AggregatedCriteria withStartIndex(int startIndex) {
            this.startIndex = startIndex;
            return this;
        }

        /**
         * Writes the criteria into an RPC request. Sequence, start index, page size and category
         * are always sent. The creator filter is sent only when one of its two methods was called,
         * and the assignment filter only when it is set.
         */
        void addParams(RpcRequest request) {
            request.addParam("sequence", this.sequence);
            request.addParam("start_index", this.startIndex);
            request.addParam("page_size", this.pageSize);
            request.addParam("aggregate_filter_category", this.category);
            if (this.createdByMe != null) {
                request.addParam("aggregate_filter_created_by_me", this.createdByMe);
            }
            if (!TextUtils.isEmpty(this.assignedTo)) {
                request.addParam("aggregate_filter_assigned_to", this.assignedTo);
            }
        }

        private String category;
        /**
         * The field is boxed so that null can mean no creator filter, apart from true and false.
         */
        private Boolean createdByMe;
        private String assignedTo;
        private int startIndex = 0;
        private int pageSize = 20;
        /**
         * A new random UUID is made for each criteria object and cannot be changed after
         * construction.
         */
        private final String sequence = UUID.randomUUID().toString();

        @Override
        public String toString() {
            final StringBuilder filter = new StringBuilder("AggregatedCriteria{");
            filter.append("category='").append(category).append('\'');
            filter.append(", createdByMeOrOthers=").append(createdByMe);
            filter.append(", assignedTo='").append(assignedTo).append('\'');
            filter.append(", startIndex=").append(startIndex);
            filter.append(", pageSize=").append(pageSize);
            filter.append(", sequence='").append(sequence).append('\'');
            filter.append('}');
            return filter.toString();
        }
    }

    public class SearchCriteria {

        /**
         * The sequence is stored as given and may be null or empty, in which case toJson leaves it
         * out.
         */
        public SearchCriteria(String sequence) {
            this.sequence = sequence;
        }

        public SearchCriteria withCategory(String category) {
            this.category = category;
            return this;
        }

        public SearchCriteria withDateRange(DateRange dateRange) {
            this.dateRange = dateRange;
            return this;
        }

        /**
         * The filter map is created on the first call, and a repeated key replaces the earlier
         * value.
         */
        public SearchCriteria withFilter(String key, String value) {
            if (filter == null) {
                filter = new SearchFilter();
            }
            filter.put(key, value);
            return this;
        }

        public SearchCriteria withKeyword(String keyword) {
            this.keyword = keyword;
            return this;
        }

        public SearchCriteria withStartIndex(int startIndex) {
            this.startIndex = startIndex;
            return this;
        }

        public SearchCriteria withPageSize(int pageSize) {
            this.pageSize = pageSize;
            return this;
        }

        /**
         * Builds the JSON sent for a search. org.json's put with a null value removes the key, so
         * an unset keyword or category is simply absent. from_time and to_time are written only
         * when there is a date range, while start_index and page_size are always present. Filter
         * entries are written last, so a filter key such as "keyword" overrides the field of the
         * same name.
         */
        JSONObject toJson() {
            final JSONObject json = new JSONObject();
            try {
                if (!TextUtils.isEmpty(sequence)) {
                    json.put("sequence", sequence);
                }

                json.put("keyword", keyword);
                json.put("category", category);
                if (dateRange != null) {
                    json.put("from_time", dateRange.from);
                    json.put("to_time", dateRange.to);
                }
                json.put("start_index", startIndex);
                json.put("page_size", pageSize);
                if (filter != null) {
                    for (Map.Entry<String, String> entry : filter.getEntries()) {
                        json.put(entry.getKey(), entry.getValue());
                    }
                }
            } catch (JSONException e) {
                // A failing put is printed, and the partly built object is still returned.
                e.printStackTrace();
            }
            return json;
        }

        @Override
        public String toString() {
            final StringBuilder criteria = new StringBuilder("Criteria{");

            criteria.append("keyword='").append(keyword).append('\'');
            criteria.append(", category='").append(category).append('\'');
            criteria.append(", pageNumber=").append(startIndex);
            criteria.append(", pageSize=").append(pageSize);
            criteria.append(", filter=").append(filter);
            criteria.append(", dateRange=").append(dateRange);
            criteria.append(", id='").append(sequence).append('\'');
            criteria.append('}');
            return criteria.toString();
        }

        private String keyword; /* Search keyword */
        private String category; /* Search category */
        /**
         * startIndex defaults to 0 and pageSize to 40, twice the aggregated default of 20.
         */
        private int startIndex;    /* Start index */
        private int pageSize = 40;
        private SearchFilter filter; /* Search filter */
        private DateRange dateRange; /* Date range criteria */
        private String sequence;
    }

    /**
     * Plain string key/value pairs that SearchCriteria.toJson copies in as top-level JSON fields.
     */
    public class SearchFilter {
        public SearchFilter put(String key, String value) {
            filters.put(key, value);
            return this;
        }
        Set<Map.Entry<String, String>> getEntries() {
            return filters.entrySet();
        }
        @Override
        public String toString() {
            final StringBuilder filter = new StringBuilder("Filter{");
            filter.append("filters=").append(filters);
            filter.append('}');
            return filter.toString();
        }
        private Map<String, String> filters;
        {
            // Being a HashMap, its entries come out in no fixed order, which does not matter
            // because map keys are unique.
            filters = new HashMap<String, String>(5);
        }
    }

    /**
     * A time span whose from and to values are sent unchanged as from_time and to_time. The
     * constructor accepts any two longs without comparing them.
     */
    public class DateRange implements Parcelable {
        public DateRange(long from, long to) {
            this.from = from;
            this.to = to;
        }

        public long getFrom() {
            return from;
        }

        public long getTo() {
            return to;
        }

        @Override
        public String toString() {
            final StringBuilder dateRange = new StringBuilder("DateRange{");
            dateRange.append("from=").append(from);
            dateRange.append(", to=").append(to);
            dateRange.append('}');
            return dateRange.toString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(from);
            dest.writeLong(to);
        }

        /**
         * Reads from, then to, which is the order writeToParcel writes them.
         */
        public DateRange(Parcel dest) {
            from = dest.readLong();
            to = dest.readLong();
        }

        /**
         * Lets the platform rebuild a DateRange from a Parcel through the Parcel constructor.
         */
        public static final Creator CREATOR = new Creator() {
            @Override
            public DateRange createFromParcel(Parcel dest) {
                return new DateRange(dest);
            }

            @Override
            public DateRange[] newArray(int size) {
                return new DateRange[size];
            }
        };

        private long from; /* Start time */
        private long to; /* to time */

    }
}
