/*
 * Checks that the presenter maps its own annotation tools to the SDK's tool enum and reports each
 * change to the listener set with setSdkListener, in call order.
 */
package app.meet.pager;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import com.belrazo.meetsdk.AnnotationController;

/** The presenter's annotation tool is reported to the SDK in the SDK's terms. */
@RunWith(RobolectricTestRunner.class)
public class AnnotationPresenterImplTest {

    @Test
    public void toolChangesReachTheSdkListenerWithItsOwnToolNames() {
        AnnotationPresenterImpl presenter = new AnnotationPresenterImpl();
        final List<AnnotationController.Tool> reported = new ArrayList<>();
        // Only tool changes are recorded; the enable and visibility callbacks stay empty because
        // the test counts tool reports alone.
        presenter.setSdkListener(new AnnotationController.Listener() {
            @Override
            public void onToolChanged(AnnotationController controller, AnnotationController.Tool tool) {
                reported.add(tool);
            }

            @Override
            public void onEnabledChanged(AnnotationController controller, boolean enabled) {
            }

            @Override
            public void onVisibilityChanged(AnnotationController controller, boolean visible) {
            }
        });

        // A tool set from the SDK side is still reported back, giving the first of the four
        // reports, Highlight.
        presenter.setToolFromSdk(AnnotationController.Tool.Highlight);
        assertEquals(AnnotationPresenter.AnnotationTool.Highlight, presenter.getTool());
        // Tools the SDK has no name for are reported as None.
        presenter.setTool(AnnotationPresenter.AnnotationTool.Text);
        // A width change is reported as a tool change with the same tool.
        presenter.setTool(AnnotationPresenter.AnnotationTool.LaserPointer);
        presenter.setStrokeWidth(4);

        // Four reports for four calls: Highlight, None for Text, LaserPointer, then LaserPointer
        // again for the width change to 4.
        assertEquals(4, reported.size());
        assertEquals(AnnotationController.Tool.Highlight, reported.get(0));
        assertEquals(AnnotationController.Tool.None, reported.get(1));
        assertEquals(AnnotationController.Tool.LaserPointer, reported.get(2));
        assertEquals(AnnotationController.Tool.LaserPointer, reported.get(3));
        assertEquals(4, presenter.getStrokeWidth());
    }
}
