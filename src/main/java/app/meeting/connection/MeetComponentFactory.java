package app.meeting.connection;

import android.content.Context;

import app.meet.component.DefaultMeetComponent;
import app.meet.component.MSTeamMeetComponent2;
import app.meet.component.MSTeamMeetComponent3;
import app.meet.component.OfflineMeetComponent;
import app.meet.component.ZoomMeetComponent3;
import app.meet.component.ZoomMeetMRComponent;

/**
 * Picks the component of a meeting service: by its type name ("SERVICE_ZOOM", "SERVICE_MSTEAM",
 * "SERVICE_OFFLINE", else the built-in "SERVICE_DEFAULT") or by a meet's vendor service type
 * (1 Zoom, 2 in person, 3 Teams, else built-in). Meet requests use the components made for them.
 */
public final class MeetComponentFactory {

    private MeetComponentFactory() {
    }

    private static boolean isMeetRequest(MeetComponent.MeetComponentFrom from) {
        switch (from) {
            case MEET_REQUEST_INPUT:
            case MEET_REQUEST_DETAIL:
            case MEET_REQUEST_PREVIEW:
            case MEET_REQUEST_PREPARE_ACCOUNT:
            case MEET_REQUEST_CREATE_EDIT_ACCOUNT:
                return true;
            default:
                return false;
        }
    }

    public static MeetComponent createComponentForService(Context context, String serviceType, MeetComponent.MeetComponentFrom from) {
        boolean meetRequest = from != null && isMeetRequest(from);
        if ("SERVICE_ZOOM".equals(serviceType)) {
            return meetRequest ? new ZoomMeetMRComponent(context, from) : new ZoomMeetComponent3(context, from);
        } else if ("SERVICE_MSTEAM".equals(serviceType)) {
            return meetRequest ? new MSTeamMeetComponent2(context, from) : new MSTeamMeetComponent3(context, from);
        } else if ("SERVICE_OFFLINE".equals(serviceType)) {
            return new OfflineMeetComponent(context, from);
        }
        return new DefaultMeetComponent(context, from);
    }

    /** By a meet's vendor service type: 1 Zoom, 2 in person, 3 Microsoft Teams, else built-in. */
    public static MeetComponent createComponent(Context context, int vendorServiceType, MeetComponent.MeetComponentFrom from) {
        String serviceType;
        switch (vendorServiceType) {
            case 1:
                serviceType = "SERVICE_ZOOM";
                break;
            case 2:
                serviceType = "SERVICE_OFFLINE";
                break;
            case 3:
                serviceType = "SERVICE_MSTEAM";
                break;
            default:
                serviceType = "SERVICE_DEFAULT";
                break;
        }
        return createComponentForService(context, serviceType, from);
    }
}
