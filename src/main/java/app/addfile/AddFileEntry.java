package app.addfile;

import android.view.View.OnClickListener;

import androidx.annotation.Nullable;

/**
 * Class that represents an entry to add a file.
 */
public final class AddFileEntry {
    private final int id;
    private String label;
    private int count;
    private String summary;
    private OnClickListener listener;

    /**
     * Creates a new {@link AddFileEntry} with the specified values.
     * @param label the label of the entry
     * @param count the count of the entry
     * @param listener the {@link OnClickListener} of the entry
     */
    public AddFileEntry(@Nullable String label, int count, @Nullable OnClickListener listener) {
        // The public constructor always uses id 22 and no summary; other ids need the
        // package-private constructor.
        this(22, label, count, null /* summary */, listener);
    }


    @Nullable
    public String getSummary() {
        return summary;
    }

    public int getCount() {
        return this.count;
    }

    public int getId() {
        return this.id;
    }

    @Nullable
    public String getLabel() {
        return this.label;
    }

    @Nullable
    public OnClickListener getListener() {
        return this.listener;
    }

    @Override
    public String toString() {
        return "AddFileEntry{mId=" + this.id + ", mLabel='" + this.label + "'}";
    }

    AddFileEntry(int id, @Nullable String label, int count, @Nullable String summary, @Nullable OnClickListener listener) {
        this.id = id;
        this.label = label;
        this.count = count;
        this.summary = summary;
        this.listener = listener;
    }
}
