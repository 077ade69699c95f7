/*
 * Backs the ringing screen. It subscribes to the EventBus when given its call, rejects through
 * CallService, and dismisses the view on a reject error or when a CallStatusEvent for the same
 * call reports a terminal state. The activity calls setData and attachView in onCreate, then
 * destroy and detachView in onDestroy.
 */
package app.call4;

import app.events2.EventBus;

import app.call3.Call;
import app.events3.Callback;
import org.greenrobot.eventbus.Subscribe;
import app.callservice.CallService;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.ThreadMode;

public class CallRingingPresenterImpl implements CallRingingPresenter {
    private static final String TAG = "c";


    private CallRingingView view;
    private Call call;

    @Override
    public void setData(Call call) {
        this.call = call;
        EventBus.register(this);
    }

    @Override
    public void rejectCall() {
        // A successful reject only logs, leaving the close to a terminal CallStatusEvent; an error
        // dismisses the view at once.
        CallService.getInstance().rejectCall(call, new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.i(TAG, "rejectCall: completed");
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "rejectCall: errorCode={}, errorMsg={}", errorCode, errorMsg);
                if (view != null) {
                    view.dismiss();
                }
            }
        });

    }

    @Override
    public void attachView(CallRingingView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        // Pairs with the register in setData, not with attachView.
        EventBus.unregister(this);
    }

    @Override
    public void destroy() {
        view = null;
    }

    /**
     * Runs on the main thread; equals against this presenter's call means status events for other
     * calls are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallEvent(CallManager.CallStatusEvent event) {
        // This screen's call is over (declined here, or ended): the ring closes.
        if (view != null && event.getCall().equals(call) && event.getState().isTerminal()) {
            view.dismiss();
        }
    }
}
