/*
 * Builds card views from JSON through CardViewFactory's detail and feed builders, then checks the
 * views they return. It checks which component ids become child views and in what order, the texts
 * they show, and that a button click reaches the listener as its type and payload. It also checks
 * that the feed view shortens the list and adds a view-more row, and that a line graph can be
 * measured, laid out and drawn to a bitmap.
 */
package board.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.cards.R;
import com.belrazo.cards.Util.CardsDef;
import com.belrazo.cards.card.CardAA1;
import com.belrazo.cards.card.TitleLinesCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CardViewFactoryTest {

    /**
     * The views built here take their theme attributes from a MaterialComponents day/night theme.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
            com.google.android.material.R.style.Theme_MaterialComponents_DayNight);

    /**
     * Three components, in this order: a title-and-lines card, one with a single url button, and
     * an id no builder knows.
     */
    private static final String CARD = "{\"type\":\"card\",\"data\":["
            + "{\"id\":\"BB1\",\"title\":\"Invoice 42\",\"line1\":\"Due today\"},"
            + "{\"id\":\"AA1\",\"title\":\"Pay now\",\"buttons\":[{\"type\":\"url\",\"title\":\"Open\",\"payload\":\"https://pay.example.com\"}]},"
            + "{\"id\":\"ZZ9\",\"title\":\"unknown kind\"}]}";

    @Test
    public void detailViewBuildsEachKnownComponentAndReportsButtonClicks() {
        List<String> clicks = new ArrayList<>();
        ViewGroup root = (ViewGroup) CardViewFactory.createDetailView(context, CARD, true,
                new RecordingListener(clicks));

        // The unknown id adds no child, so two remain, in the JSON's order.
        assertEquals(2, root.getChildCount());
        assertTrue(root.getChildAt(0) instanceof TitleLinesCard);
        assertEquals("Invoice 42", ((TextView) root.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
        assertTrue(root.getChildAt(1) instanceof CardAA1);

        // The button is the first child of the button row inside the second component's view.
        Button open = (Button) ((ViewGroup) root.getChildAt(1).findViewById(R.id.layout_buttons)).getChildAt(0);
        assertEquals("Open", open.getText().toString());
        open.performClick();
        assertEquals(1, clicks.size());
        // The recorded string joins the button type, as printed, with the button's payload.
        assertEquals("url https://pay.example.com", clicks.get(0));

        // A button list (AI1) without buttons still builds.
        ViewGroup noButtons = (ViewGroup) CardViewFactory.createDetailView(context,
                "{\"type\":\"card\",\"data\":[{\"id\":\"AI1\",\"title\":\"Pick one\"}]}", true, new RecordingListener(clicks));
        // Even with no buttons, the component still yields one child view.
        assertEquals(1, noButtons.getChildCount());
    }

    @Test
    public void feedViewShowsTwoComponentsAndAViewMoreRow() {
        // Four title cards, the last marked for the detail view only.
        String card = "{\"type\":\"card\",\"data\":["
                + "{\"id\":\"BB1\",\"title\":\"a\"},{\"id\":\"BB1\",\"title\":\"b\"},{\"id\":\"BB1\",\"title\":\"c\"},"
                + "{\"id\":\"BB1\",\"title\":\"detail only\",\"view\":\"detail\"}]}";
        // The null listener checks that the feed builder accepts having no listener.
        ViewGroup root = (ViewGroup) CardViewFactory.createFeedView(context, card, true, null);

        // The first two components plus a view-more row: child 2 is that row, holding a TextView.
        assertEquals(3, root.getChildCount());
        assertEquals("b", ((TextView) root.getChildAt(1).findViewById(R.id.tv_title)).getText().toString());
        assertTrue(root.getChildAt(2).findViewById(R.id.text_view) instanceof TextView);
    }

    @Test
    public void lineGraphWithZeroBasedXValuesIsDrawn() {
        // X values start at "0", so points 0, 1 and 2 fall on the three labels.
        String card = "{\"type\":\"card\",\"data\":[{\"id\":\"MA1\",\"type\":\"graph\",\"model\":\"line\","
                + "\"graph\":{\"title\":\"Week\",\"axis_x\":\"day\",\"label_x\":[\"Mon\",\"Tue\",\"Wed\"],"
                + "\"groups\":[{\"subtitle\":\"Sales\",\"color\":\"blue\",\"data\":[[\"0\",\"5\"],[\"1\",\"7\"],[\"2\",\"3\"]]}]}}]}";
        ViewGroup root = (ViewGroup) CardViewFactory.createDetailView(context, card, true, new RecordingListener(new ArrayList<>()));

        assertEquals(1, root.getChildCount());
        // The test passes if measuring, laying out at 600 by 400 and drawing to a bitmap throw
        // nothing; no pixel is checked.
        root.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 600, 400);
        root.draw(new Canvas(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)));
    }

    /**
     * Records only button clicks, into a list the caller owns.
     */
    private static final class RecordingListener implements CardViewFactory.CardActionListener {
        private final List<String> clicks;

        RecordingListener(List<String> clicks) {
            this.clicks = clicks;
        }

        @Override
        public void onImageClick(ImageView imageView, String url) {
        }

        @Override
        public void onUrlLinkClick(String url) {
        }

        @Override
        public void onButtonClick(CardsDef.ButtonType clickType, String url) {
            clicks.add(clickType + " " + url);
        }

        @Override
        public void onCardClick(View view, String url) {
        }
    }
}
