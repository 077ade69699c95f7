/*
 * Styles mentions inside a SpannableStringBuilder. The mentions are the current user's "@display
 * name" and "@group name" for each team held in a static cache keyed by team id. When
 * applyMentionSpans finds the cache empty, it loads the boards and adds a channel listener that
 * keeps entries in step with additions, renames and removals. Spans are applied using whatever the
 * cache holds at the moment of the call, and then the text is returned with its spans set in
 * place.
 */
package app.image;

import app.binder.ChannelInteractor;
import app.binder.MyProfileInteractorImpl;
import app.binder.ResultCallback2;
import app.binder.UserTeamsInteractorImpl;
import app.branding.BrandingManager;
import app.core2.ApplicationDelegate;
import app.model.User;
import app.model.UserTeam;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MentionMeUtil {
    private static final String TAG = "MentionMeUtil";
    /**
     * Shared by all callers. clearCache empties it, which makes the next applyMentionSpans load
     * the boards again.
     */
    private static HashMap<String, String> mentionCache = new HashMap<>();

    public static void clearCache() {
        mentionCache.clear();
    }

    public static SpannableStringBuilder applyMentionSpans(SpannableStringBuilder ssb, StyleType styleType) {
        // An empty cache is the only trigger. Each call that finds it empty creates a new
        // interactor and adds a new listener.
        if (mentionCache.isEmpty()) {
            UserTeamsInteractorImpl interactor = new UserTeamsInteractorImpl();
            interactor.addListener(new ChannelInteractor.ChannelListener() {
                @Override
                public void onChannelsAdded(Collection<UserTeam> collection) {
                    for (UserTeam board : collection) {
                        mentionCache.put(board.getId(), "@" + board.getGroupName());
                    }
                }
                @Override
                public void onChannelsUpdated(Collection<UserTeam> collection) {
                    for (UserTeam board : collection) {
                        // Updates only rename teams that are already cached; ids not in the cache
                        // are ignored here, and only onChannelsAdded adds them.
                        if (mentionCache.keySet().contains(board.getId())) {
                            mentionCache.remove(board.getId());
                            mentionCache.put(board.getId(), "@" + board.getGroupName());
                        }
                    }

                }
                @Override
                public void onChannelsRemoved(Collection<UserTeam> collection) {
                    for (UserTeam board : collection) {
                        mentionCache.remove(board.getId());
                    }
                }
            });
            interactor.loadBoards(new ResultCallback2<Collection<UserTeam>>() {
                @Override
                public void onResult(Collection<UserTeam> result) {
                    if (result != null) {
                        for (UserTeam team : result) {
                            mentionCache.put(team.getId(), "@" + team.getGroupName());
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "subscribe errorCode={}, message={}", errorCode, message);
                }
            });
        }
        // The values are copied into a list so the keyword loop doesn't iterate over the map
        // itself.
        return applySpansToMatches(ssb, styleType, new ArrayList<>(mentionCache.values()));
    }

    private static SpannableStringBuilder applySpansToMatches(SpannableStringBuilder ssb, StyleType styleType, List<String> keywords) {
        User me = MyProfileInteractorImpl.getInstance().getPermissions();
        List<String> allKeywords = new ArrayList<>(keywords);
        // The user's own name is added after the team names. getPermissions must return a non-null
        // user here.
        allKeywords.add("@" + me.getDisplayName());
        for (String keyword : allKeywords) {
            int index = 0;
            // setSpan never changes the characters, so the offsets found in this string stay valid
            // for ssb.
            String message = ssb.toString();
            // Pattern.quote makes the keyword literal, so characters such as '.' or '(' in a name
            // match only themselves. CASE_INSENSITIVE lets "@Sales" match "@sales".
            String patternStr = Pattern.quote(keyword);
            List<Integer> startList = new ArrayList<>();
            List<Integer> endList = new ArrayList<>();
            int count = 0;
            final Pattern pattern = Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE);
            final Matcher matcher = pattern.matcher(message);
            // All match ranges are collected first and styled afterwards. Example: "hi @Ann and
            // @ann" with keyword "@Ann" gives the ranges 3 to 7 and 12 to 16.
            while (matcher.find()) {
                startList.add(matcher.start());
                endList.add(matcher.end());
                count++;
            }
            while (index < count) {
                // BRANDING_BACKGROUND adds the branding background with white text, and BOLD adds
                // a bold sans-serif-medium typeface. Any other style leaves the text unstyled.
                // EXCLUSIVE_EXCLUSIVE keeps text typed at either edge of a match from taking the
                // style.
                if (styleType == StyleType.BRANDING_BACKGROUND) {
                    //highlight color for mention
                    ssb.setSpan(new BackgroundColorSpan(BrandingManager.getInstance().getBrandingColor2()),
                            startList.get(index), endList.get(index),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(new ForegroundColorSpan(ApplicationDelegate.getColor2(R.color.white)),
                            startList.get(index), endList.get(index),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (styleType == StyleType.BOLD) {
                    ssb.setSpan(new TypefaceSpan(Typeface.create("sans-serif-medium", Typeface.BOLD)),
                            startList.get(index), endList.get(index),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                index++;
            }
        }
        return ssb;
    }

}
