/*
 * Base class for drawable annotation shapes on a page. It holds geometry as an Android Path,
 * stroke and fill settings, a parsed inline style, parent and child links, and editing state such
 * as selection, lock, layer and flags. Subclasses fill the path in updatePath and list their
 * handle points in getPoints. getBounds builds the path on demand, and hit testing, handle
 * selection, clamped moves and drawing all work from those two hooks. Colours come from the
 * explicit setters first and fall back to the Style's "fill" and "stroke" declarations, while
 * context, disabled state and copying are pushed down the children list.
 */
package app.annotation;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.belrazo.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.binder.ResultCallback2;
import app.media.MediaUtils;
import app.binder.SessionManager;
import app.config.AppConfig;
import app.config.ElementType2;
import app.model.EntityBase;
import app.model.SigningTask;
import app.ui.callback.FileActions;
import app.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must supply getShapeType; most other geometry hooks here are empty defaults, and
 * getPoints returns null, so a shape without an override has no handles.
 */
public abstract class SvgElement extends AnnotationItem implements Serializable {
    private static final String TAG = "SvgElement";

    /**
     * Tag returned by getType; the base returns svgPath unless a subclass overrides getType.
     */
    public enum Kind {
        svgGroup,
        svgPath,
        svgRect,
        svgCircle,
        svgEllipse,
        svgLine,
        svgPolyline,
        svgPolygon,
        svgText,
        svgImage,
        svgAudio
    }

    /**
     * Handle ring width in unscaled units; drawHandles multiplies it by scale.
     */
    private static int handleStrokeWidth = 2;

    /**
     * Outer handle radius in unscaled units; getHitBounds and drawHandles multiply it by scale,
     * while selectHandle compares distances against twice this value as it stands.
     */
    protected static int handleRadius = 24;

    /**
     * Radius of the filled centre dot drawn inside each handle.
     */
    private static int handleDotRadius = 10;

    protected String label;

    protected String key;

    protected String id;

    protected String rawText;

    private String name;

    private String uniqueId;

    private String draft;

    protected String description;

    protected Paint fillPaint;

    protected Paint handlePaint;

    protected Style style;

    /**
     * Cached copy of the path bounds, refreshed by setPath and emptied when the path is cleared;
     * getBounds computes fresh bounds rather than reading this field.
     */
    private RectF bounds;

    /**
     * Multiplied in place by setScale, so scaling twice compounds: width 2 with setScale(2) twice
     * becomes 8.
     */
    protected float strokeWidth = 2f;

    /**
     * Alpha in the 0–255 range, applied to the stroke paint and written as opacity/255 in SVG
     * style strings.
     */
    private Integer opacity = 255;

    private Paint.Cap strokeCap = Paint.Cap.ROUND;

    /**
     * Null means the colour is taken from the style's "stroke" declaration, and a null result
     * there means no stroke is drawn.
     */
    private Integer strokeColor;

    private Integer fillColor;

    /**
     * Null means not built yet; getBounds and drawShape call updatePath when they find it null,
     * and invalidate sets it back to null.
     */
    protected Path path = null;

    protected boolean locked2;

    private boolean hidden = false;

    /**
     * Bit 1 makes isReadOnly true; bit 2 makes isInteractive true even for a locked element or one
     * on layer 1.
     */
    protected int flags;

    protected Map<String, String> attributes = null;

    /**
     * Value 1 makes isTopLayer, isFormField and isDocumentFormField true.
     */
    protected int layer;

    private Group2 parent = null;



    protected SignatureField filter;

    /**
     * The element's own flag; isDisabled also takes the parent's state into account.
     */
    private Boolean disabled = false;

    /**
     * Value 1 makes isPreviewMode true.
     */
    protected int mode = 0;

    /**
     * Null for leaf shapes; copyFrom casts the copy to Group2 when this list is present.
     */
    private List<SvgElement> children = null;

    /**
     * Set by selectHandle to the matching PointF from getPoints; subclasses compare its
     * coordinates in resizeByHandle and move it along with the resized shape.
     */
    protected PointF dragPoint;

    /**
     * One Paint reused for every handle, reconfigured before each circle is drawn.
     */
    private Paint debugPaint = new Paint();

    /**
     * Counts children that have reported back during processChildren.
     */
    private int completedChildren = 0;

    // whether the shape is currently selected
    private boolean selected = false;
    public float scale = 1.0f;

    protected FileActions context;

    protected Paint strokePaint = new Paint();

    protected int index = -1;

    // return the distance between two points;
    private float distance(PointF p1, PointF p2) {
        // Euclidean distance, for example (0,0) to (3,4) gives 5.
        return (float) Math.sqrt((Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2)));
    }

    /**
     * get the hit test area for current SvgElement.
     */
    public Rect getHitBounds() {
        // Rounds the bounds outward to whole pixels, then grows every side by the scaled handle
        // radius plus one so that handles drawn on the edge still fall inside; with handleRadius
        // 24 and scale 0.5 each side moves out by 13.
        Rect rect = new Rect();
        getBounds().roundOut(rect);
        int inv = Math.round(handleRadius * scale) + 1;
        rect.left = rect.left - inv;
        rect.top = rect.top - inv;
        rect.right = rect.right + inv;
        rect.bottom = rect.bottom + inv;
        return rect;
    }

    public void setFillColor(Integer fillColor) {
        this.fillColor = fillColor;
    }

    /**
     * Walks up the parent chain, so an element is disabled when it or any ancestor is.
     */
    public Boolean isDisabled() {
        if (this.getParent() != null) {
            return disabled || getParent().isDisabled();
        }
        return disabled;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<SvgElement> getChildren() {
        return children;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public String getLabel() {
        return label;
    }

    public void setLocked(boolean locked) {
        this.locked2 = locked;
    }

    public String getDraft() {
        return draft;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * retrieve the type for current element.
     */
    public int getValueKind() {
        return 0;
    }

    /**
     * Hands the same context to the whole subtree.
     */
    public void setContext(FileActions context) {
        this.context = context;
        if (children != null) {
            for (SvgElement s : children) {
                s.setContext(context);
            }
        }
    }

    /**
     * Returns the colour of the task found for keyId, or -1 when no task matches.
     */
    protected int lookupIndex(String keyId) {
        SigningTask task = AppConfig.get().findTask(keyId);
        if (task != null) {
            return task.getColor();
        }
        return -1;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public int getFlags() {
        return flags;
    }

    public void setParent(Group2 parent) {
        this.parent = parent;
    }

    /**
     * Resolution order is the explicit colour, then the style's "fill" declaration, then null,
     * which createFillPaint treats as no fill.
     */
    public Integer getFillColor() {
        if (fillColor != null) return fillColor;
        if (this.style != null) {
            return style.parseColor("fill");
        } else {
            return null;
        }
    }

    /**
     * Allocates the cached bounds on first use; getBounds reads the new path and adds the stroke
     * margin, so the cache includes it.
     */
    public void setPath(Path path) {
        this.path = path;
        if (path != null) {
            if (bounds == null) {
                this.bounds = new RectF();
            }
            bounds.set(getBounds());
        } else if (bounds != null) {
            bounds.setEmpty();
        }
    }

    public String getId() {
        return id;
    }

    public boolean isTopLayer() {
        return layer == 1;
    }

    public boolean isLocked() {
        return locked2;
    }

    /**
     * Inline CSS declarations kept as name-to-value strings, with colour parsing for hex, rgb()
     * and rgba() values.
     */
    public static class Style implements Serializable {

        HashMap<String, String> declarations = new HashMap<>();

        /**
         * Drops any alpha; a null colour gives black.
         */
        public static String toRgbString(Integer color) {
            if (color == null) {
                return "rgb(0,0,0)";
            }
            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);
            return String.format(Locale.US, "rgb(%d,%d,%d)", r, g, b);
        }

        /**
         * A colour with an empty alpha byte, as parsed from #RRGGBB or rgb(), gets full alpha, so
         * 0x00FF0000 becomes 0xFFFF0000; a value whose alpha bits are already set, such as
         * #80FF0000, is returned unchanged.
         */
        private Integer withOpaqueAlpha(int color) {
            if ((color & 0xFF000000) == 0)
                return color | 0xFF000000;
            return color;
        }

        public Integer parseColor(String key) {
            Integer color = null;
            String token = this.declarations.get(key);
            if (token == null) {
                return null;
            }
            // Parsing through Long lets eight hex digits that exceed the int range succeed before
            // the cast; unparsable text leaves the result null.
            if (token.startsWith("#")) {
                try {
                    color = withOpaqueAlpha((int) Long.parseLong(token.substring(1), 16));
                } catch (NumberFormatException ignored) {
                }
            } else if (token.startsWith("rgb(")) {
                // Removes the closing bracket and whitespace, so "rgb(255, 0, 0)" becomes
                // "255,0,0".
                String rgb = token.substring(4).replace(")", "").replace(" ", "").replace("\t", "").replace("\n", "");
                try {
                    String[] components = rgb.split(",");
                    // Any other component count leaves the result null.
                    if (components.length == 3) {
                        int red = Integer.parseInt(components[0], 10);
                        int green = Integer.parseInt(components[1], 10);
                        int blue = Integer.parseInt(components[2], 10);
                        color = withOpaqueAlpha(red << 16 | green << 8 | blue);
                    }
                } catch (NumberFormatException ignored) {

                }
            } else if (token.startsWith("rgba(")) {
                // Same clean-up as rgb(), but the fourth component is an integer alpha shifted
                // into the top byte, so "rgba(255,0,0,128)" gives 0x80FF0000. An alpha written as
                // a fraction fails Integer.parseInt, which leaves the result null.
                String rgb = token.substring(5).replace(")", "").replace(" ", "").replace("\t", "").replace("\n", "");
                try {
                    String[] components = rgb.split(",");
                    if (components.length == 4) {
                        int red = Integer.parseInt(components[0], 10);
                        int green = Integer.parseInt(components[1], 10);
                        int blue = Integer.parseInt(components[2], 10);
                        int alpha = Integer.parseInt(components[3], 10);
                        color = alpha << 24 | red << 16 | green << 8 | blue;
                    }
                } catch (NumberFormatException ignored) {

                }
            }

            return color;
        }

        public String getProperty(String key) {
            return declarations.get(key);

        }

        /**
         * Splits on ";" and then on ":", falling back to "="; a part that does not split into
         * exactly two pieces is dropped, so "fill:#fff;stroke" keeps only fill. A later duplicate
         * name overwrites an earlier one, and null input leaves the map empty.
         */
        private Style(String inlineStyle) {
            if (inlineStyle == null) return;
            String[] parts = inlineStyle.split(";");
            for (String part : parts) {
                String[] tuple = part.split(":");
                if (tuple.length == 2) {
                    declarations.put(tuple[0].trim(), tuple[1].trim());
                } else {
                    tuple = part.split("=");
                    if (tuple.length == 2) {
                        declarations.put(tuple[0].trim(), tuple[1].trim());
                    }
                }
            }
        }
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * With no viewport every position passes; otherwise the bounds must lie fully inside it.
     */
    protected boolean isInsideViewport(RectF pathBounds) {
        return AppConfig.get().getViewport() == null || AppConfig.get().getViewport().contains(pathBounds);
    }


    public List<PointF> getPoints() {
        return null;
    }

    public void setOpacity(Integer opacity) {
        this.opacity = opacity;
    }

    public String getName() {
        return name;
    }

    public Group2 getParent() {
        return this.parent;
    }

    public void setStrokeCap(Paint.Cap strokeCap) {
        this.strokeCap = strokeCap;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setStrokeColor(Integer strokeColor) {
        this.strokeColor = strokeColor;
    }

    /**
     * Created once and cached, with cyan as the default colour.
     */
    protected Paint getFillPaint() {
        if (fillPaint == null) {
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(Color.CYAN);
        }
        return fillPaint;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    /**
     * Replaces the whole style, so declarations from an earlier call are lost.
     */
    public void setStyleString(String css) {
        style = new Style(css);
    }

    /**
     * The draft is JSON with "userId" and "value"; the value is returned in app mode 1 or when the
     * session user's id matches. Value kind 100 is read through optInt, which yields "0" when the
     * value is missing. An empty draft, a parse failure or a user mismatch gives "".
     */
    public String getDraftValue() {
        if (StringUtils.isNullOrEmpty(getDraft())) {
            return "";
        }
        try {
            JSONObject draft = new JSONObject(getDraft());

            if (AppConfig.get().getAppMode() == 1 || SessionManager.getInstance().getPermissions().getUserId().equals(draft.optString("userId"))) {
                if (getValueKind() == 100) { // int
                    return String.valueOf(draft.optInt("value"));

                } else {
                    return draft.optString("value");
                }
            }
        } catch (JSONException e) {
            Log.e("getDraftValue", "getDraftValue failed");
        }
        return "";
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getStyleString() {
        return "";
    }

    public Integer getOpacity() {
        return opacity;
    }

    public String toSvgElement() {
        return "";
    }

    /**
     * The first handle within twice handleRadius wins, so the order of getPoints decides between
     * overlapping handles; the PointF itself is stored as dragPoint.
     */
    public boolean selectHandle(PointF pointF) {
        List<PointF> points = getPoints();
        if (points == null) {
            return false;
        }
        for (PointF p1 : points) {
            float dist = distance(pointF, p1);
            if (dist <= handleRadius * 2) {
                this.dragPoint = p1;
                return true;
            }
        }
        return false;
    }

    /**
     * Tests against getBounds, which includes the stroke margin but not the handle margin that
     * getHitBounds adds.
     */
    public boolean containsPoint(float x, float y) {
        return getBounds().contains(x, y);
    }

    public void moveBy(float x, float y) {

    }

    public Paint.Cap getStrokeCap() {
        return strokeCap;
    }

    /**
     * The base ignores strict and simply moves.
     */
    public void dragBy(float deltaX, float deltaY, boolean strict) {
        moveBy(deltaX, deltaY);
    }

    public Integer getStrokeColor() {
        if (strokeColor != null) return strokeColor;
        if (this.style != null) {
            return style.parseColor("stroke");
        } else {
            return null;
        }
    }

    /**
     * Moves, then undoes the move when the new bounds leave the viewport, so the element moves by
     * the full delta or stays where it was.
     */
    public void moveByClamped(float x, float y) {
        moveBy(x, y);
        if (!isWithinBounds()) {
            moveBy(-x, -y);
        }
    }

    /**
     * Builds a new Paint on every call; null when there is no stroke colour, which drawShape takes
     * as "draw no outline".
     */
    Paint createStrokePaint() {
        Integer color = getStrokeColor();
        if (color != null) {
            Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setColor(color);
            stroke.setStrokeWidth(strokeWidth);
            stroke.setAlpha(opacity);
            stroke.setStrokeCap(strokeCap);
            return stroke;
        } else {
            return null;
        }
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public Style getStyle() {
        return style;
    }

    public SignatureField getFilter() {
        return filter;
    }

    public abstract ElementType2 getShapeType();

    public Kind getType() {
        return Kind.svgPath;
    }

    /**
     * Falls back to the nearest ancestor that has an id, so children of a group share its id
     * unless they carry their own.
     */
    public String getUniqueIdValue() {
        if (uniqueId == null && getParent() != null) {
            return getParent().getUniqueIdValue();
        }
        return uniqueId;
    }

    /**
     * super.clone copies the fields shallowly, and copyFrom then replaces path, bounds, children,
     * attributes and filter with copies.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        SvgElement clone = (SvgElement) super.clone();
        clone.copyFrom(this);
        return clone;
    }

    /**
     * Builds the path if needed, then grows the exact path bounds by the full stroke width on each
     * side when a stroke colour exists; bounds (10,10,50,30) with width 2 become (8,8,52,32).
     */
    @Override
    public RectF getBounds() {
        if (path == null) updatePath();
        RectF rect = new RectF();
        if (path != null) {
            path.computeBounds(rect, true);
        }
        if (getStrokeColor() != null) {
            rect.inset(-strokeWidth, -strokeWidth);

        }
        return rect;
    }

    /**
     * App mode 1: an unknown task is visible, otherwise the current user must equal the task, and
     * without a user nothing is visible. Mode 3 hides everything. Mode 2 needs both the current
     * actor and the task, and requires them to be equal. Any other mode shows everything.
     */
    protected boolean isVisibleTo(String signTaskId) {
        if (AppConfig.get().getAppMode() == 1) {
            EntityBase user = AppConfig.get().getCurrentUser();
            SigningTask signTask = AppConfig.get().findTask(signTaskId);
            if (signTask == null) {
                return true;
            }
            if (user != null) {
                return user.equals(signTask);
            }
            return false;

        } else if (AppConfig.get().getAppMode() == 3) {
            return false;
        } else if (AppConfig.get().getAppMode() == 2) {
            EntityBase actor = AppConfig.get().getCurrentActor();
            SigningTask signTask = AppConfig.get().findTask(signTaskId);

            return actor != null && signTask != null && actor.equals(signTask);
        }
        return true;
    }

    /**
     * whether or not we are in preview mode
     */
    public boolean isPreviewMode() {
        return mode == 1;
    }


    /**
     * Equality rests on getUniqueIdValue alone; an element without one is equal to nothing, not
     * even itself.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SvgElement)) {
            return false;
        }
        if (getUniqueIdValue() == null) return false;
        return obj != null && getUniqueIdValue().equals(((SvgElement) obj).getUniqueIdValue());
    }

    public boolean isWithinBounds() {
        return isInsideViewport(getBounds());
    }

    public boolean isContainer() {
        return false;
    }

    /**
     * An unlocked element off layer 1 is interactive; any other element is interactive only when
     * flag bit 2 is set.
     */
    public boolean isInteractive() {
        if (!isTopLayer() && !isLocked()) return true;
        return (getFlags() & 2) == 2;
    }

    public boolean isMultiSelectable() {
        return false;
    }

    public boolean isRenderable() {
        return !isModified() && !hidden;
    }

    public boolean isSelectable() {
        return true;
    }

    /**
     * Null when there is no fill colour; unlike getFillPaint, nothing is cached.
     */
    Paint createFillPaint() {
        Integer color = getFillColor();
        if (color != null) {
            Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(color);
            return fillPaint;
        } else {
            return null;
        }
    }

    /**
     * Returns null when cloning fails.
     */
    public SvgElement copyElement() {
        try {
            return (SvgElement) clone();
        } catch (CloneNotSupportedException e) {
            Log.e(TAG, "cloneElement: ", e);
        }
        return null;
    }

    public void processChildren(final ResultCallback2<Void> callback) {
        // this is the default implementation
        if (children == null || children.size() <= 0) {
            // A leaf reports at once, so a group finishes when its deepest descendants have
            // finished.
            callback.onResult(null);
            return;
        }
        // The counter is shared per element, so a second processChildren call before the first
        // finishes resets it. The callback fires only once every child has reported success; a
        // child error is passed on to the callback's onError.
        completedChildren = 0;
        for (SvgElement element : children) {
            element.processChildren(new ResultCallback2<Void>() {
                @Override
                public void onResult(Void result) {
                    completedChildren++;
                    // Compared against the list size at the moment each child reports.
                    if (completedChildren == children.size()) {
                        callback.onResult(null);
                    }
                }

                @Override
                public void onError(int errCode, String errMessage) {
                    Log.d(TAG, "onError() called with: errorCode = [" + errCode + "], message = [" + errMessage + "]");
                    callback.onError(errCode, errMessage);
                }
            });
        }
    }

    /**
     * Children are copied recursively through copyElement and re-parented to this copy, and
     * attributes get their own map; disabled, autoFill and elementId are copied as values.
     */
    public void copyFrom(SvgElement source) {
        super.copyFrom(source);
        this.name = source.name;
        this.uniqueId = source.uniqueId;
        this.draft = source.draft;
        // The style object is shared with the source; bounds and path are copied, so each copy
        // keeps its own geometry.
        this.style = source.style;
        this.bounds = source.bounds != null ? new RectF(source.bounds) : null;
        this.opacity = source.opacity;
        this.strokeCap = source.strokeCap;
        this.strokeColor = source.strokeColor;
        this.strokeWidth = source.strokeWidth;
        this.fillColor = source.fillColor;
        this.path = source.path != null ? new Path(source.path) : null;
        this.hidden = source.hidden;
        if (source.children != null) {
            this.children = new ArrayList<>();
            for (SvgElement s : source.children) {
                SvgElement element = s.copyElement();
                element.setParent((Group2) this);
                this.children.add(element);
            }
        }
        if (source.attributes != null) {
            HashMap<String, String> attributes = new HashMap<>(source.attributes);
            this.attributes = attributes;
        } else {
            this.attributes = null;
        }
        this.disabled = source.disabled;
        this.autoFill = source.autoFill;
        this.elementId = source.elementId;
        // When the source has no filter, this element keeps whatever filter it already had.
        if (source.filter != null) {
            try {
                this.filter = (SignatureField) source.filter.clone();
            } catch (CloneNotSupportedException e) {
                Log.e(TAG, "Error when clone element", e);
            }
        }
    }


    public void resizeByHandle(float toX, float toY) {

    }

    public String toSvgString() {
        return "";
    }

    public void drawShape(Canvas canvas) {

    }

    /**
     * Subclasses scale their geometry after calling this; the scale field holds only the last
     * factor, while strokeWidth accumulates every factor.
     */
    public void setScale(float scale) {
        this.scale = scale;
        strokeWidth *= scale;
    }

    /**
     * Each handle is a blue ring, a white disc just inside it and a blue centre dot. At scale 1
     * that is a ring of radius 24 and width 2, a disc of 22 and a dot of 10. The disc is drawn
     * after the ring so it covers the ring's inner half.
     */
    protected void drawHandles(Canvas canvas) {
        List<PointF> dragHandle = getPoints();
        if (dragHandle == null) return;

        for (PointF pointF : dragHandle) {
            debugPaint.setAntiAlias(true);
            debugPaint.setAlpha(200);
            debugPaint.setStyle(Paint.Style.STROKE);
            debugPaint.setColor(Color.BLUE);
            debugPaint.setStrokeWidth(handleStrokeWidth * scale);
            canvas.drawCircle(pointF.x, pointF.y, handleRadius * scale, debugPaint);

            debugPaint.setStyle(Paint.Style.FILL);
            debugPaint.setColor(Color.WHITE);
            canvas.drawCircle(pointF.x, pointF.y, (handleRadius - handleStrokeWidth) * scale, debugPaint);

            debugPaint.setStyle(Paint.Style.FILL);
            debugPaint.setColor(Color.BLUE);
            canvas.drawCircle(pointF.x, pointF.y, handleDotRadius * scale, debugPaint);
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public String toString() {
        return "uniqueId = " + getUniqueIdValue() + ", " + getType();
    }

    /**
     * The shape is painted first so the handles sit on top of it.
     */
    public void draw(Canvas canvas) {
        drawShape(canvas);
        drawHandles(canvas);
    }

    /**
     * Pushes the same state down to every child.
     */
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
        if (getChildren() != null) {
            for (SvgElement s : children) {
                s.setDisabled(disabled);
            }
        }
    }

    /**
     * Rebuilds the path from the current geometry.
     */
    public void refresh() {
        updatePath();
    }

    public void setChildren(ArrayList<SvgElement> children) {
        this.children = children;
    }

    public void updatePath() {

    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void onPrepare() {

    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    public int getMode() {
        return mode;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Created once and cached as semi-transparent grey.
     */
    protected Paint createHandlePaint() {
        if (this.handlePaint == null) {
            this.handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.handlePaint.setStyle(Paint.Style.FILL);
            handlePaint.setColor(Color.GRAY);
            handlePaint.setAlpha(127);
        }
        return handlePaint;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    private String elementId;

    private Boolean autoFill;

    /**
     * Marks the element for redraw: its path and bounds are built again when next needed.
     */
    public void invalidate() {
        this.path = null;
    }

    public void setFileActions(FileActions context) {
        setContext(context);
    }

    /**
     * The id of the page element (BinderElement) this SVG element was parsed from.
     */
    public void setElementId(String elementId) {
        this.elementId = elementId;
    }

    public String getElementId() {
        return elementId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * A field that came from the PDF's own form (fromPDFForm="1").
     */
    public boolean isFormField() {
        return layer == 1;
    }

    public boolean hasFieldFlags() {
        return flags != 0;
    }

    /**
     * Returns the same field as getOpacity and getStrokeOpacity.
     */
    public Integer getAlphaValue() {
        return opacity;
    }

    public Integer getStrokeOpacity() {
        return opacity;
    }

    public boolean hasAutoFill() {
        return autoFill != null;
    }

    public Boolean getAutoFill() {
        return autoFill;
    }

    public void setAutoFill(Boolean autoFill) {
        this.autoFill = autoFill;
    }

    /**
     * A locked field, or a PDF form field flagged read-only, cannot be edited.
     */
    public boolean isReadOnly() {
        // Flag bit 1 marks read-only.
        return isLocked() || (flags & 1) == 1;
    }

    /**
     * The element carries resources (images, audio) that are stored with it.
     */
    public boolean isCompound() {
        return isDeletable();
    }

    /**
     * Collects the names and local paths of the resources the element carries.
     */
    public void collectChildSvgs(ArrayList<String> names, ArrayList<String> paths) {
        canMerge(names, paths);
    }

    /**
     * A sign field that its signer fills in.
     */
    public boolean isFillable() {
        return MediaUtils.isSupportedSize(getValueKind());
    }

    public boolean isDrawable() {
        return isRenderable();
    }

    private String linkId;

    /*
     * The names the annotation view uses.
     */

    /**
     * A drawn element is kept only when it has an extent.
     */
    public boolean isValid() {
        // An extent in either direction is enough, and the stroke margin counts: a single stroked
        // point with width 2 has 4 by 4 bounds and is valid.
        RectF bounds = getBounds();
        return bounds.width() > 0 || bounds.height() > 0;
    }

    /**
     * An element being drawn or edited is held (disabled) until it is committed.
     */
    public void setDrawn(boolean drawn) {
        setDisabled(drawn);
    }

    public int getFeatureType() {
        return getValueKind();
    }

    public ElementType2 getElementType() {
        return getShapeType();
    }

    /**
     * Whether the field came from the document's own form (such fields keep their place).
     */
    public boolean isDocumentFormField() {
        return isTopLayer();
    }

    public Rect getDirtyRect() {
        return getHitBounds();
    }

    /**
     * Requires both the interactive test and the absence of lock and read-only flag.
     */
    public boolean isEditable() {
        return isInteractive() && !isReadOnly();
    }

    /**
     * Id linking a text field's value to a workflow variable (DDR).
     */
    public String getLinkId() {
        return linkId;
    }

    public void setLinkId(String linkId) {
        this.linkId = linkId;
    }

    /**
     * The value entered in the field.
     */
    public String getValue() {
        return getDraftValue();
    }

    /**
     * Fields of one group (radio buttons) share their field name.
     */
    public String getGroupId() {
        // Returns the element id.
        return getId();
    }
}
