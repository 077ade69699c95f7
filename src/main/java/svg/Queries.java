/*
 * Turns the SVG text of page elements into a tree of SvgElement objects under a root Group2. parse
 * trims the text, skips any prolog, wraps bare shapes in an svg element, and runs a pull parser
 * that is not namespace-aware. The children of the first element go to the root through
 * readChildren. readElement maps each tag to a model object and always consumes the element up to
 * its end tag, through readChildren, readText or skip, so the parser is never left inside it. Path
 * data and point lists are read by two NumberParser subclasses. Attributes with no dedicated
 * setter are kept on each element as extra attributes.
 */
package svg;

import android.graphics.Paint;
import android.graphics.PointF;
import android.text.TextUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.annotation.ArcSegment;
import app.annotation.AudioBubble;
import app.annotation.AudioElement;
import app.annotation.Box;
import app.annotation.CircleElement;
import app.annotation.CloseSegment;
import app.annotation.CubicSegment;
import app.annotation.Group2;
import app.annotation.ImageElement;
import app.annotation.LineSegment;
import app.annotation.MoveSegment;
import app.annotation.QuadraticSegment;
import app.annotation.ShapePolygon;
import app.annotation.ShapePolylineOpen;
import app.annotation.SvgElement;
import app.annotation.SvgEllipse;
import app.annotation.SvgLineElement;
import app.annotation.SvgPathElement;
import app.annotation.SvgTextArea;
import app.svgpath.NumberParser;
import app.svgpath.ParseException;
import app.svgpath.PointConsumer;

/**
 * Reads the SVG of page elements (annotations, sign fields) into SvgElement objects: path, line,
 * rect, circle, ellipse, polyline, polygon, image, textArea, audio and g (groups). The SVG of one
 * element may hold several top-level shapes; they become the children of the returned root group.
 */
public final class Queries {

    /**
     * Attributes read through dedicated setters; applyCommon copies every other attribute into the
     * element's extra attribute map.
     */
    private static final Set<String> CONSUMED = new HashSet<>(Arrays.asList(
            "id", "style", "d", "points", "x", "y", "x1", "y1", "x2", "y2", "cx", "cy", "r", "rx", "ry",
            "width", "height", "transform", "xlink:href", "href", "preserveAspectRatio", "fieldName",
            "fieldExportValue", "fieldFlags", "dateFormat", "fromPDFForm", "placeholder", "options",
            "singleline", "autoFill", "begin", "audio-level", "type", "xmlns", "xmlns:xlink", "version"));

    /**
     * Captures a transform function name and its raw arguments: "rotate(30, 10, 20) scale(2)"
     * gives ("rotate", "30, 10, 20") and then ("scale", "2").
     */
    private static final Pattern TRANSFORM = Pattern.compile("(\\w+)\\s*\\(([^)]*)\\)");

    private Queries() {
    }

    /**
     * Parses SVG text into a root group whose children are the shapes it holds.
     *
     * @throws IllegalArgumentException when the text is not well-formed SVG
     */
    public static Group2 parse(String svg) {
        Group2 root = new Group2();
        root.setChildren(new ArrayList<SvgElement>());
        // Null or empty text gives an empty root with no children instead of an exception.
        if (TextUtils.isEmpty(svg)) {
            return root;
        }
        String text = svg.trim();
        int start = prologEnd(text);
        // Shapes with no svg wrapper are wrapped after the prolog: "<path d='M0 0'/>" becomes
        // "<svg><path d='M0 0'/></svg>". This way the first start tag is always a container whose
        // children are read.
        if (!text.startsWith("<svg", start)) {
            text = text.substring(0, start) + "<svg>" + text.substring(start) + "</svg>";
        }
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // Without namespaces the attribute name stays "xlink:href", which is the literal key
            // href() looks up.
            factory.setNamespaceAware(false);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(text));
            int event = parser.getEventType();
            // The parser starts at START_DOCUMENT; this moves to the outermost element, whose own
            // attributes are not read; only its children go into root.
            while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) {
                event = parser.next();
            }
            if (event == XmlPullParser.START_TAG) {
                readChildren(parser, root);
            }
        } catch (XmlPullParserException | IOException | ParseException | NumberFormatException e) {
            // Number errors from number(), transformArgs and the field parsers come out here too,
            // wrapped as the one documented exception.
            throw new IllegalArgumentException("invalid svg: " + e.getMessage(), e);
        }
        return root;
    }

    /**
     * Same result as parse.
     */
    public static Group2 parseSvg(String svg) {
        return parse(svg);
    }

    /**
     * Returns the index just past leading whitespace, XML declarations or processing instructions,
     * comments and other "<!" constructs. For "<?xml?> <!-- c --><svg>" it returns the index of
     * "<svg". An unterminated construct stops the scan at its own start.
     */
    private static int prologEnd(String text) {
        int i = 0;
        while (true) {
            while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
                i++;
            }
            String end = text.startsWith("<?", i) ? "?>" : text.startsWith("<!--", i) ? "-->"
                    : text.startsWith("<!", i) ? ">" : null;
            if (end == null) {
                return i;
            }
            int close = text.indexOf(end, i);
            if (close < 0) {
                return i;
            }
            i = close + end.length();
        }
    }

    private static void readChildren(XmlPullParser parser, Group2 group) throws XmlPullParserException, IOException {
        // Depth of the container's start tag; the END_TAG at this same depth is the container's
        // own close, so nested end tags do not stop the loop.
        int depth = parser.getDepth();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                return;
            }
            if (event == XmlPullParser.START_TAG) {
                // readElement always leaves the parser on the element's end tag, so this loop goes
                // on with the next sibling.
                SvgElement element = readElement(parser);
                if (element != null) {
                    // Children are linked to their parent in document order; unknown tags return
                    // null and are left out.
                    element.setParent(group);
                    group.getChildren().add(element);
                }
            }
        }
    }

    /**
     * Consumes the rest of the current element, including any nested elements, up to its matching
     * end tag.
     */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = parser.getDepth();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                return;
            }
        }
    }

    private static SvgElement readElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Attribute names are kept as written, so a prefix stays part of the key.
        Map<String, String> attrs = new HashMap<>();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        String tag = parser.getName();
        SvgElement element;
        switch (tag) {
            case "g":
            case "svg": {
                String id = attrs.get("id");
                // A group whose id starts with "audioBubble" becomes an AudioBubble; any other g,
                // and any nested svg, is a plain Group2.
                Group2 group = id != null && id.startsWith("audioBubble") ? new AudioBubble() : new Group2();
                group.setChildren(new ArrayList<SvgElement>());
                applyGroupTransform(group, attrs.get("transform"));
                applyCommon(group, attrs);
                // The group's transform and attributes are set before its children are read, and
                // readChildren consumes the group's end tag.
                readChildren(parser, group);
                return group;
            }
            case "path": {
                SvgPathElement path = new SvgPathElement();
                new PathDataParser(path).parse(attrs.get("d"));
                element = path;
                break;
            }
            case "line": {
                SvgLineElement line = new SvgLineElement();
                line.setX1(number(attrs, "x1"));
                line.setY1(number(attrs, "y1"));
                line.setX2(number(attrs, "x2"));
                line.setY2(number(attrs, "y2"));
                element = line;
                break;
            }
            case "rect": {
                Box box = new Box();
                box.setOriginX(number(attrs, "x"));
                box.setOriginY(number(attrs, "y"));
                box.setWidth(number(attrs, "width"));
                box.setHeight(number(attrs, "height"));
                box.setRx(number(attrs, "rx"));
                box.setRy(number(attrs, "ry"));
                element = box;
                break;
            }
            case "circle": {
                CircleElement circle = new CircleElement();
                circle.setCenterX(number(attrs, "cx"));
                circle.setCenterY(number(attrs, "cy"));
                circle.setRadius(number(attrs, "r"));
                element = circle;
                break;
            }
            case "ellipse": {
                SvgEllipse ellipse = new SvgEllipse();
                ellipse.setCx(number(attrs, "cx"));
                ellipse.setCy(number(attrs, "cy"));
                ellipse.setRx(number(attrs, "rx"));
                ellipse.setRy(number(attrs, "ry"));
                element = ellipse;
                break;
            }
            case "polygon": {
                final ShapePolygon polygon = new ShapePolygon();
                // The lambda targets the private PointListener, which PointsParser adapts to a
                // PointConsumer.
                new PointsParser((x, y) -> polygon.addPoint(x, y)).parse(attrs.get("points"));
                element = polygon;
                break;
            }
            case "polyline": {
                final ShapePolylineOpen polyline = new ShapePolylineOpen();
                new PointsParser((x, y) -> polyline.addPoint(x, y)).parse(attrs.get("points"));
                element = polyline;
                break;
            }
            case "image": {
                ImageElement image = new ImageElement();
                image.setPosX(number(attrs, "x"));
                image.setPosY(number(attrs, "y"));
                image.setWidth(number(attrs, "width"));
                image.setHeight(number(attrs, "height"));
                // Only rotate is taken from an image transform; the angle is rounded to an int.
                float[] rotate = transformArgs(attrs.get("transform"), "rotate");
                if (rotate != null && rotate.length > 0) {
                    image.setRotation(Math.round(rotate[0]));
                }
                if (rotate != null && rotate.length >= 3) {
                    image.setCenter(new PointF(rotate[1], rotate[2]));
                } else {
                    // With no rotation centre given, the centre of the image box is used: x 10 and
                    // width 100 give a centre x of 60.
                    image.setCenter(new PointF(number(attrs, "x") + number(attrs, "width") / 2,
                            number(attrs, "y") + number(attrs, "height") / 2));
                }
                image.setUrl(href(attrs));
                element = image;
                break;
            }
            case "textArea":
            case "textarea":
            case "text": {
                SvgTextArea textArea = new SvgTextArea();
                textArea.setX(number(attrs, "x"));
                textArea.setY(number(attrs, "y"));
                textArea.setWidthValue(number(attrs, "width"));
                textArea.setHeight(number(attrs, "height"));
                if (attrs.containsKey("placeholder")) {
                    textArea.setContent(attrs.get("placeholder"));
                }
                if (attrs.containsKey("options")) {
                    textArea.setOptions(attrs.get("options"));
                }
                if (attrs.containsKey("singleline")) {
                    textArea.setSingleLine(attrs.get("singleline"));
                }
                if (attrs.containsKey("autoFill")) {
                    textArea.setAutoFill(Boolean.valueOf(attrs.get("autoFill")));
                }
                // applyCommon first hands the same style string to setStyleString; applyTextStyle
                // then reads the parsed style through getStyle.
                applyCommon(textArea, attrs);
                applyTextStyle(textArea, attrs.get("style"));
                // readText consumes up to the element's end tag, so this branch returns without
                // calling skip.
                textArea.setText(readText(parser));
                return textArea;
            }
            case "audio": {
                AudioElement audio = new AudioElement();
                if (attrs.containsKey("audio-level")) {
                    audio.setVolume(Float.parseFloat(attrs.get("audio-level")));
                }
                if (!TextUtils.isEmpty(attrs.get("type"))) {
                    audio.setMimeType(attrs.get("type"));
                }
                // The audio source is taken from the href, the same as an image URL.
                audio.setContentId(href(attrs));
                element = audio;
                break;
            }
            default:
                skip(parser);
                return null;
        }
        applyCommon(element, attrs);
        // Leaf shapes ignore any child content; skipping it keeps readChildren in step with the
        // document.
        skip(parser);
        return element;
    }

    /**
     * Joins text at any depth inside the element, so "<text>Hi <tspan>there</tspan></text>" reads
     * as "Hi there".
     */
    private static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        StringBuilder text = new StringBuilder();
        int depth = parser.getDepth();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                break;
            }
            if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        return text.toString();
    }

    private static String href(Map<String, String> attrs) {
        String href = attrs.get("xlink:href");
        // xlink:href wins when both forms are present.
        return href != null ? href : attrs.get("href");
    }

    private static float number(Map<String, String> attrs, String name) {
        String value = attrs.get(name);
        // An absent or empty attribute counts as 0.
        if (TextUtils.isEmpty(value)) {
            return 0f;
        }
        // A px unit is removed after trimming: " 12px" gives 12. Any other unit makes parseFloat
        // throw.
        return Float.parseFloat(value.trim().replace("px", ""));
    }

    private static void applyCommon(SvgElement element, Map<String, String> attrs) {
        String id = attrs.get("id");
        if (id != null) {
            // Each SVG attribute goes to its own model field: id to name, fieldName to id,
            // fieldExportValue to key, dateFormat to label, fromPDFForm to layer.
            element.setName(id);
        }
        if (attrs.containsKey("fieldName")) {
            element.setId(attrs.get("fieldName"));
        }
        if (attrs.containsKey("fieldExportValue")) {
            element.setKey(attrs.get("fieldExportValue"));
        }
        if (attrs.containsKey("fieldFlags")) {
            // Read as a float and then truncated, so "4.0" gives 4.
            element.setFlags((int) Float.parseFloat(attrs.get("fieldFlags")));
        }
        if (attrs.containsKey("dateFormat")) {
            element.setLabel(attrs.get("dateFormat"));
        }
        if (attrs.containsKey("fromPDFForm")) {
            element.setLayer((int) Float.parseFloat(attrs.get("fromPDFForm")));
        }
        String style = attrs.get("style");
        if (style != null) {
            element.setStyleString(style);
            SvgElement.Style parsed = element.getStyle();
            String width = parsed.getProperty("stroke-width");
            if (!TextUtils.isEmpty(width)) {
                element.setStrokeWidth(Float.parseFloat(width.replace("px", "").trim()));
            }
            String opacity = parsed.getProperty("stroke-opacity");
            if (!TextUtils.isEmpty(opacity)) {
                // Opacity is scaled to 0..255: a stroke-opacity of 0.5 gives round(127.5) = 128.
                element.setOpacity(Math.round(Float.parseFloat(opacity) * 255));
            }
            String cap = parsed.getProperty("stroke-linecap");
            if (!TextUtils.isEmpty(cap)) {
                // Any other cap value falls back to BUTT.
                element.setStrokeCap("round".equals(cap) ? Paint.Cap.ROUND
                        : "square".equals(cap) ? Paint.Cap.SQUARE : Paint.Cap.BUTT);
            }
        }
        // Built fresh for each element, so the extra map only ever holds this element's own
        // attributes.
        Map<String, String> extra = new HashMap<>();
        for (Map.Entry<String, String> entry : attrs.entrySet()) {
            if (!CONSUMED.contains(entry.getKey())) {
                extra.put(entry.getKey(), entry.getValue());
            }
        }
        element.setAttributes(extra);
    }

    private static void applyTextStyle(SvgTextArea textArea, String style) {
        if (style == null) {
            return;
        }
        SvgElement.Style parsed = textArea.getStyle();
        if (parsed.getProperty("font-family") != null) {
            textArea.setFontFamily(parsed.getProperty("font-family"));
        }
        if (parsed.getProperty("font-weight") != null) {
            textArea.setFontWeight(parsed.getProperty("font-weight"));
        }
        if (parsed.getProperty("font-style") != null) {
            textArea.setFontStyle(parsed.getProperty("font-style"));
        }
        if (!TextUtils.isEmpty(parsed.getProperty("font-size"))) {
            textArea.setFontSizeValue(Float.parseFloat(parsed.getProperty("font-size").replace("px", "").trim()));
        }
        String vertical = parsed.getProperty("vertical-align");
        // The literal string "null" is treated the same as no value.
        if (!TextUtils.isEmpty(vertical) && !"null".equals(vertical)) {
            textArea.setVerticalAlignValue(vertical);
        }
        if (!TextUtils.isEmpty(parsed.getProperty("text-align"))) {
            textArea.setTextAlign(parsed.getProperty("text-align"));
        }
    }

    private static float[] transformArgs(String transform, String name) {
        if (transform == null) {
            return null;
        }
        Matcher matcher = TRANSFORM.matcher(transform);
        while (matcher.find()) {
            if (name.equals(matcher.group(1))) {
                // Arguments may be split by commas and/or whitespace; empty parentheses give one
                // empty part, which makes parseFloat throw. Only the first function with this name
                // counts.
                String[] parts = matcher.group(2).trim().split("[\\s,]+");
                float[] values = new float[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    values[i] = Float.parseFloat(parts[i]);
                }
                return values;
            }
        }
        return null;
    }

    /**
     * Reads the transform a group writes: rotate(angle, cx, cy) translate(..) scale(s).
     */
    private static void applyGroupTransform(Group2 group, String transform) {
        // Only rotate and scale are read from a group transform; a translate is matched but not
        // used. Only the first scale factor is used, so scale(2,3) sets 2.
        float[] rotate = transformArgs(transform, "rotate");
        if (rotate != null && rotate.length > 0) {
            group.setRotation(rotate[0]);
            if (rotate.length >= 3) {
                group.setCenter(new PointF(rotate[1], rotate[2]));
            }
        }
        float[] scale = transformArgs(transform, "scale");
        if (scale != null && scale.length > 0) {
            group.setScale2(scale[0]);
        }
    }

    /**
     * Path data ("M10,20 L30,40 C... Q... A... Z", absolute or relative) into path segments.
     */
    private static final class PathDataParser extends NumberParser {
        /**
         * x and y are the current point, which relative commands build on. startX and startY hold
         * the start of the subpath for Z. lastCtrlX and lastCtrlY hold the last control point that
         * S or T mirrors.
         */
        private final SvgPathElement path;
        private float x;
        private float y;
        private float startX;
        private float startY;
        private float lastCtrlX;
        private float lastCtrlY;
        private char lastCommand;

        PathDataParser(SvgPathElement path) {
            this.path = path;
        }

        @Override
        protected void doParse() throws ParseException, IOException {
            current = reader.read();
            skipSpaces();
            // Holds the active command, so numbers with no letter repeat it: "M10,20 30,40" gives
            // MoveSegment(10,20) and then LineSegment(30,40).
            char command = 0;
            while (current != -1) {
                if (Character.isLetter(current)) {
                    command = (char) current;
                    current = reader.read();
                    skipSpaces();
                    // Z takes no numbers, so the loop goes on to the next letter without calling
                    // segment.
                    if (command == 'Z' || command == 'z') {
                        closePath();
                        lastCommand = command;
                        continue;
                    }
                } else if (command == 0) {
                    // Path data must begin with a command letter.
                    reportUnexpectedCharacter(current);
                    return;
                }
                segment(command);
                // Recorded after each segment so that S and T can tell whether the previous curve
                // was of their own kind.
                lastCommand = command;
                skipCommaSpaces();
                // after a moveto, more coordinate pairs are lineto's
                if (command == 'M') {
                    command = 'L';
                } else if (command == 'm') {
                    command = 'l';
                }
            }
        }

        private float next() throws IOException {
            skipCommaSpaces();
            return readFloat();
        }

        private boolean flag() throws IOException {
            skipCommaSpaces();
            boolean value = current == '1';
            if (current != '0' && current != '1') {
                reportUnexpectedCharacter(current);
            }
            current = reader.read();
            return value;
        }

        private void closePath() {
            path.addSegment(new CloseSegment());
            path.setClosed(true);
            x = startX;
            y = startY;
        }

        private void segment(char command) throws IOException {
            boolean rel = Character.isLowerCase(command);
            // The offset is the point before this command, and it is used for every coordinate of
            // the command. For "m10,20 c1,1 2,2 3,3", all three curve points are relative to
            // (10,20).
            float ox = rel ? x : 0;
            float oy = rel ? y : 0;
            switch (Character.toUpperCase(command)) {
                case 'M': {
                    // The start of a subpath is kept so that a later Z can close back to it.
                    x = ox + next();
                    y = oy + next();
                    startX = x;
                    startY = y;
                    path.addSegment(new MoveSegment(x, y));
                    break;
                }
                case 'L': {
                    x = ox + next();
                    y = oy + next();
                    path.addSegment(new LineSegment(x, y));
                    break;
                }
                case 'H': {
                    x = ox + next();
                    path.addSegment(new LineSegment(x, y));
                    break;
                }
                case 'V': {
                    y = oy + next();
                    path.addSegment(new LineSegment(x, y));
                    break;
                }
                case 'C': {
                    float x1 = ox + next();
                    float y1 = oy + next();
                    float x2 = ox + next();
                    float y2 = oy + next();
                    x = ox + next();
                    y = oy + next();
                    lastCtrlX = x2;
                    lastCtrlY = y2;
                    path.addSegment(new CubicSegment(x1, y1, x2, y2, x, y));
                    break;
                }
                case 'S': {
                    boolean smooth = "CcSs".indexOf(lastCommand) >= 0;
                    // The first control point mirrors the last one about the current point: after
                    // a C ending at (10,10) with control (5,5), it is (15,15). After any other
                    // command it is the current point.
                    float x1 = smooth ? 2 * x - lastCtrlX : x;
                    float y1 = smooth ? 2 * y - lastCtrlY : y;
                    float x2 = ox + next();
                    float y2 = oy + next();
                    x = ox + next();
                    y = oy + next();
                    lastCtrlX = x2;
                    lastCtrlY = y2;
                    path.addSegment(new CubicSegment(x1, y1, x2, y2, x, y));
                    break;
                }
                case 'Q': {
                    float x1 = ox + next();
                    float y1 = oy + next();
                    x = ox + next();
                    y = oy + next();
                    lastCtrlX = x1;
                    lastCtrlY = y1;
                    path.addSegment(new QuadraticSegment(x1, y1, x, y));
                    break;
                }
                case 'T': {
                    boolean smooth = "QqTt".indexOf(lastCommand) >= 0;
                    float x1 = smooth ? 2 * x - lastCtrlX : x;
                    float y1 = smooth ? 2 * y - lastCtrlY : y;
                    x = ox + next();
                    y = oy + next();
                    // The mirrored control point is stored, so that a chain of T commands goes on
                    // reflecting it.
                    lastCtrlX = x1;
                    lastCtrlY = y1;
                    path.addSegment(new QuadraticSegment(x1, y1, x, y));
                    break;
                }
                case 'A': {
                    // Radii and rotation are not offset; only the arc end point is relative for a
                    // lowercase a.
                    float rx = next();
                    float ry = next();
                    float rotation = next();
                    // Each flag is read as a single character, so flags written together work: "A5
                    // 5 0 10 20 20" gives largeArc true, sweep false and an end point of (20,20).
                    boolean largeArc = flag();
                    boolean sweep = flag();
                    x = ox + next();
                    y = oy + next();
                    path.addSegment(new ArcSegment(x, y, rx, ry, rotation, largeArc, sweep));
                    break;
                }
                default:
                    reportUnexpectedCharacter(command);
            }
        }
    }

    /**
     * A points list ("x1,y1 x2,y2 ...") handed to a consumer point by point.
     */
    private static final class PointsParser extends NumberParser {
        private final PointConsumer consumer;

        PointsParser(final PointListener listener) {
            this.consumer = new PointConsumer() {
                @Override
                public void startPolygon() {
                }

                @Override
                public void endPolygon() {
                }

                @Override
                public void point(float x, float y) {
                    listener.point(x, y);
                }
            };
        }

        @Override
        protected void doParse() throws ParseException, IOException {
            // Coordinates are read in x,y pairs until input ends: "0,0 10,0 10,10" gives three
            // points.
            current = reader.read();
            // The start and end callbacks do nothing here; only point() reaches the listener.
            consumer.startPolygon();
            skipSpaces();
            while (current != -1) {
                float x = readFloat();
                skipCommaSpaces();
                float y = readFloat();
                consumer.point(x, y);
                skipCommaSpaces();
            }
            consumer.endPolygon();
        }
    }

    private interface PointListener {
        void point(float x, float y);
    }
}
