/*
 * Checks Queries.parse on small SVG strings: the result is a root Group2 whose children are the
 * top-level shapes, and a nested g becomes its own Group2 that its children point back to as
 * parent. Input with no svg root, empty input and a leading XML declaration are all accepted,
 * while malformed markup throws IllegalArgumentException.
 */
package svg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.annotation.Box;
import app.annotation.CircleElement;
import app.annotation.Group2;
import app.annotation.SvgElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QueriesTest {

    @Test
    public void parsesThePageShapesIntoTheRootGroup() {
        Group2 root = Queries.parse("<svg xmlns=\"http://www.w3.org/2000/svg\">"
                + "<rect x=\"10\" y=\"20\" width=\"30\" height=\"40\"/>"
                + "<g><circle cx=\"5\" cy=\"6\" r=\"7\"/></g>"
                + "</svg>");

        List<SvgElement> shapes = root.getChildren();
        // The rect and the g; the circle inside the g is not counted at this level.
        assertEquals(2, shapes.size());
        Box box = (Box) shapes.get(0);
        assertEquals(10f, box.getOriginX(), 0f);
        assertEquals(30f, box.getWidth(), 0f);
        Group2 group = (Group2) shapes.get(1);
        CircleElement circle = (CircleElement) group.getChildren().get(0);
        assertEquals(7f, circle.getRadius(), 0f);
        // The very same group object, not an equal copy, is the circle's parent.
        assertSame(group, circle.getParent());
    }

    @Test
    public void bareShapesWithoutAnSvgRootAreAccepted() {
        assertEquals(1, Queries.parse("<circle cx=\"1\" cy=\"1\" r=\"2\"/>").getChildren().size());
        // Empty input gives a root with no children rather than an error.
        assertTrue(Queries.parse("").getChildren().isEmpty());
    }

    @Test
    public void aDeclarationBeforeTheSvgRootIsAccepted() {
        assertEquals(1, Queries.parse("<?xml version=\"1.0\"?>\n<svg><circle cx=\"1\" cy=\"1\" r=\"2\"/></svg>")
                .getChildren().size());
    }

    @Test(expected = IllegalArgumentException.class)
    public void malformedSvgIsRejected() {
        // The rect's tag is never closed before the svg end tag.
        Queries.parse("<svg><rect x=\"1\"</svg>");
    }
}
