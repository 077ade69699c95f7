/*
 * View contract for the timeline list. Beyond MxView and timeline listener events, it receives
 * items, a total count, messages and a progress state.
 */
package app.chat.list;

import app.mvp.MxView;

import com.belrazo.mepsdk.timeline.MeetWrapper;
import com.belrazo.mepsdk.timeline.TimelineListener;

import java.util.ArrayList;

public interface TimelineHost extends MxView, TimelineListener {

    void setItems(ArrayList<MeetWrapper> items);

    void showMessage(String message);

    void setTotalCount(int count);

    void showProgress();
}
