/*
 * Turns card JSON, or an already parsed component list, into one vertical LinearLayout of card
 * views for either the feed or the detail view. Each public builder gets its component list in its
 * own way and passes a fixed view name, "feed" or "detail", to buildLayout. buildLayout filters
 * the components by view, caps the feed at two cards plus a "view more" footer, maps each
 * component id to a card class, and stacks the cards with a small top margin between them.
 * createDetailView first registers the caller's listener for URL link clicks. The current index is
 * one static value shared by every caller.
 */
package board.cards;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.belrazo.cards.R;
import com.belrazo.cards.Util.CardsDef;
import com.belrazo.cards.card.CardAA1;
import com.belrazo.cards.card.CardAD1;
import com.belrazo.cards.card.CardAE1;
import com.belrazo.cards.card.CardAF1;
import com.belrazo.cards.card.CardAG1;
import com.belrazo.cards.card.ButtonCard;
import com.belrazo.cards.card.ButtonListCard;
import com.belrazo.cards.card.TextCard;
import com.belrazo.cards.card.TitleLinesCard;
import com.belrazo.cards.card.TwoColumnCard;
import com.belrazo.cards.card.VariationCard;
import com.belrazo.cards.card.AmountCard;
import com.belrazo.cards.card.UnreadBadgeCard;
import com.belrazo.cards.card.AmountColorCard;
import com.belrazo.cards.card.CurrencyAmountCard;
import com.belrazo.cards.card.BrandAmountCard;
import com.belrazo.cards.card.SymbolCard;
import com.belrazo.cards.card.CardHA1;
import com.belrazo.cards.card.CardHB1;
import com.belrazo.cards.card.CardHC1;
import com.belrazo.cards.card.CardHD1;
import com.belrazo.cards.card.CardHE1;
import com.belrazo.cards.card.CardHF1;
import com.belrazo.cards.card.CardMA1;
import com.belrazo.cards.card.CardMB1;
import com.belrazo.cards.card.CardMC1;
import com.belrazo.cards.card.CardMD1;
import com.belrazo.cards.card.QuickRepliesView;
import com.belrazo.cards.entity.CLocalLinkMovementMethod;
import com.belrazo.cards.entity.CardsEntity;
import com.belrazo.cards.entity.ComponentEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 卡片视图构造:
 * 1. 传入json
 * 2. 输出卡片view
 */

public class CardViewFactory {
    /**
     * Static, so every caller in the process shares this value; it is read and written only
     * through getCurrentIndex and setCurrentIndex.
     */
    private static int currentIndex;
    /**
     * Expects a JSON object whose data list holds the components. Gson throws on malformed JSON,
     * and the list must be non-null because buildLayout iterates over it.
     */
    private static View createFromJson(Context context, String jsonString, String view, boolean fullScreen,
                                       CardActionListener listener) {
        CardsEntity cardsEntity = new Gson().fromJson(jsonString, CardsEntity.class);
        List<ComponentEntity> components = cardsEntity.getData();
        return buildLayout(context, view, fullScreen, listener, components);
    }

    /**
     * Builds a new list and never changes the list it is given. The result holds at most two cards
     * plus a footer in the feed, and every matching card in the detail view.
     */
    private static LinearLayout buildLayout(Context context, String view, boolean fullScreen, CardActionListener listener, List<ComponentEntity> components) {
        boolean showMore = false;
        LinearLayout cardsRoot = new LinearLayout(context);
        cardsRoot.setOrientation(LinearLayout.VERTICAL);
        // 只显示指定view下面的components
        List<ComponentEntity> showComponents = new ArrayList<>();
        ComponentEntity tempComponentEntity;
        for (final ComponentEntity componentEntity : components) {
            if (componentEntity == null) continue;

            tempComponentEntity = componentEntity;
            String forView = tempComponentEntity.getView();
            // A component is kept when its view field is null or empty, or when it equals the
            // requested view and that view is exactly "feed" or "detail". For example, with view
            // "feed", components tagged "", "detail" and "feed" keep only the first and the last.
            if (TextUtils.isEmpty(forView) || (TextUtils.equals(forView, "feed") && TextUtils.equals(view, "feed")) ||
                    (TextUtils.equals(forView, "detail") && TextUtils.equals(view, "detail"))) {
                showComponents.add(componentEntity);
            }
        }
        // The limit counts filtered entries, not the views they produce. If an entry in the first
        // two has an unknown id, it still uses a slot, so fewer than two cards appear next to the
        // footer.
        if (TextUtils.equals(view, "feed") && showComponents.size() > 2) {
            // 只显示前2个component
            showComponents = showComponents.subList(0, 2);
            showMore = true;
        }
        // A pixel value that is used both as the gap above each card after the first and as the
        // gap above the footer.
        int margin = context.getResources().getDimensionPixelSize(R.dimen.cards_margin_small);
        // Counts only the views that were actually added. The first card that is built gets no top
        // margin even if earlier entries produced no view.
        int loop = 0;
        for (ComponentEntity showComponent : showComponents) {
            if (showComponent == null) continue;
            View showView = null;
            // The id must be non-null, because a switch on a null String throws
            // NullPointerException. The M cards receive only the listener, the A cards also
            // receive the view name and the fullScreen flag, and AQ1, B and H cards receive no
            // listener. Unknown ids leave showView null, and that entry is skipped.
            switch (showComponent.getId()) {
                case "MA1":
                    showView = new CardMA1(context, showComponent, listener);
                    break;
                case "MB1":
                    showView = new CardMB1(context, showComponent, listener);
                    break;
                case "MC1":
                    showView = new CardMC1(context, showComponent, listener);
                    break;
                case "MD1":
                    showView = new CardMD1(context, showComponent, listener);
                    break;
                case "AA1":
                    showView = new CardAA1(context, showComponent, view, fullScreen, listener);
                    break;
                case "AD1":
                    showView = new CardAD1(context, showComponent, view, fullScreen, listener);
                    break;
                case "AE1":
                    showView = new CardAE1(context, showComponent, view, fullScreen, listener);
                    break;
                case "AF1":
                    showView = new CardAF1(context, showComponent, view, fullScreen, listener);
                    break;
                case "AG1":
                    showView = new CardAG1(context, showComponent, view, fullScreen, listener);
                    break;
                case "AH1":
                    showView = new ButtonCard(context, showComponent, view, fullScreen, listener);
                    break;
                case "AI1":
                    showView = new ButtonListCard(context, showComponent, view, fullScreen, listener);
                    break;
                case "AQ1":
                    showView = new QuickRepliesView(context, showComponent, view, fullScreen);
                    break;
                case "BA1":
                    showView = new TextCard(context, showComponent, view, fullScreen);
                    break;
                case "BB1":
                    showView = new TitleLinesCard(context, showComponent, view, fullScreen);
                    break;
                case "BC1":
                    showView = new TwoColumnCard(context, showComponent, view, fullScreen);
                    break;
                case "BD1":
                    showView = new VariationCard(context, showComponent, view, fullScreen);
                    break;
                case "BE1":
                    showView = new AmountCard(context, showComponent, view, fullScreen);
                    break;
                case "BE4":
                    showView = new UnreadBadgeCard(context, showComponent, view, fullScreen);
                    break;
                case "BF1":
                    showView = new AmountColorCard(context, showComponent, view, fullScreen);
                    break;
                case "BG1":
                    showView = new CurrencyAmountCard(context, showComponent, view, fullScreen);
                    break;
                case "BH1":
                    showView = new BrandAmountCard(context, showComponent, view, fullScreen);
                    break;
                case "BI1":
                    showView = new SymbolCard(context, showComponent, view, fullScreen);
                    break;
                case "HA1":
                    showView = new CardHA1(context, showComponent, view, fullScreen);
                    break;
                case "HB1":
                    showView = new CardHB1(context, showComponent, view, fullScreen);
                    break;
                case "HC1":
                    showView = new CardHC1(context, showComponent, view, fullScreen);
                    break;
                case "HD1":
                    showView = new CardHD1(context, showComponent, view, fullScreen);
                    break;
                case "HE1":
                    showView = new CardHE1(context, showComponent, view, fullScreen);
                    break;
                case "HF1":
                    showView = new CardHF1(context, showComponent, view, fullScreen);
                    break;
                default:
                    break;
            }
            if (showView != null) {
                LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                // Only the top card sits flush. Each later card gets a top margin, so the gaps
                // appear only between cards.
                if (loop == 0) {
                    ll.setMargins(0, 0, 0, 0);
                } else {
                    ll.setMargins(0, margin, 0, 0);
                }
                showView.setLayoutParams(ll);
                cardsRoot.addView(showView);
                loop++;
            }
        }
        if (showMore) {
            // Inflated with no parent, so the layout params set below are the only ones it has. No
            // click handler is attached here.
            View sub = LayoutInflater.from(context).inflate(R.layout.layout_ak_1, null, false);
            if (sub != null) {
                // The footer layout must contain R.id.text_view, otherwise setText throws on the
                // null result.
                TextView textView = sub.findViewById(R.id.text_view);
                textView.setText(context.getString(R.string.View_more));
                LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                ll.setMargins(0, margin, 0, 0);
                sub.setLayoutParams(ll);
                cardsRoot.addView(sub);
            }
        }
        return cardsRoot;
    }

    /**
     * Sets a URL link callback on the shared CLocalLinkMovementMethod instance and then builds the
     * "detail" layout. The callback forwards each clicked URL to the caller's listener, and a null
     * listener simply drops the click.
     */
    public static View createDetailView(Context context, String jsonString, boolean fullScreen, CardActionListener listener) {
        CLocalLinkMovementMethod.getInstance().setUrlLinkListener(new CLocalLinkMovementMethod.UrlLinkListener() {
            @Override
            public void onUrlLinkClick(String url) {
                if (listener != null) {
                    listener.onUrlLinkClick(url);
                }
            }
        });
        return createFromJson(context, jsonString, "detail", fullScreen, listener);
    }

    /**
     * Same JSON shape as createDetailView, but it passes "feed" and registers no URL link
     * callback.
     */
    public static View createFeedView(Context context, String jsonString, boolean fullScreen, CardActionListener listener) {
        return createFromJson(context, jsonString, "feed", fullScreen, listener);
    }

    /**
     * Unlike createFeedView, this expects a bare JSON array of components rather than an object
     * with a data list. getAsJsonArray throws IllegalStateException if the top-level value is not
     * an array. Each element is converted on its own, and buildLayout skips any null entries.
     */
    public static View createFeedFromJson(Context context, String jsonString, boolean fullScreen, CardActionListener listener) {
        JsonArray components = new JsonParser().parse(jsonString).getAsJsonArray();

        Gson gson = new Gson();
        ArrayList<ComponentEntity> componentEntities = new ArrayList<>();
        for (JsonElement element : components) {
            ComponentEntity componentEntity = gson.fromJson(element, ComponentEntity.class);
            componentEntities.add(componentEntity);
        }
        return buildLayout(context, "feed", fullScreen, listener, componentEntities);
    }

    /**
     * Takes components that were already parsed and builds the feed layout from them. buildLayout
     * filters into its own list, so the caller's list is left unchanged.
     */
    public static View createFeedFromList(Context context, ArrayList<ComponentEntity> componentEntities, boolean fullScreen, CardActionListener listener) {
        return buildLayout(context, "feed", fullScreen, listener, componentEntities);
    }

    public static int getCurrentIndex() {
        return currentIndex;
    }

    public static void setCurrentIndex(int currentIndex) {
        CardViewFactory.currentIndex = currentIndex;
    }

    /**
     * This class calls onUrlLinkClick directly from createDetailView. The listener is also passed
     * to the M and A card views built in buildLayout.
     */
    public interface CardActionListener {
        void onImageClick(ImageView imageView, String url);
        void onUrlLinkClick(String url);
        void onButtonClick(CardsDef.ButtonType clickType, String url);
        void onCardClick(View view, String url);
    }
}
