/*
 * Static helpers with no shared state, each working alone: resolving a user against a board's
 * members, checking an allowed size value, forcing a .png file suffix, testing whether a signing
 * task's actor is the current user or their team, checking a board's workflow for an unresolved
 * ${...} placeholder, and picking display text for a feed's signature file. The board-based
 * helpers build a new Board from the given text on each call.
 */
package app.media;

import android.text.TextUtils;

import app.model.Board;
import app.model.Feed2;
import app.model.SignatureFile;
import app.model.SigningTask;
import app.model.User;
import app.model.Workflow;
import app.model.WorkflowRole;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaUtils {
    /**
     * Looks up the board member matching the given user, falling back to the given user.
     */
    public static User findContactByName(String board, User user) {
        if (user == null) {
            return null;
        }
        if (TextUtils.isEmpty(board)) {
            return user; // return the default user
        }
        Board b = new Board(board);
        User t = null;
        String userId = user.getUserId();
        // A user without a user id is looked up by group id instead, so a group entry on the board
        // can still match.
        if (TextUtils.isEmpty(userId)) {
            userId = user.getGroupId();
        }
        t = b.getBoardUser(userId);
        // No board member matched, so the caller gets the given user back unchanged.
        if (t == null) {
            t = user;
        }

        return t;
    }

    /**
     * Accepts only the eleven multiples of ten from 60 to 160; for example 60 and 130 pass, while
     * 65 and 170 fail.
     */
    public static boolean isSupportedSize(int size) {
    /* Resp 60,70,80,90,100,110, 120,130, 140, 150,160 */
        return (size == 60 || size == 70 || size == 120 || size == 80
                || size == 90 || size == 110 || size == 140 || size == 150 || (size == 160)
                || size == 130 || size == 100);
    }

    public static String ensurePngSuffix(final String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return fileName;
        }
        // The suffix test ignores case, so "logo.PNG" is returned as is while "logo.jpg" becomes
        // "logo.jpg.png".
        if (fileName.toLowerCase().endsWith(".png")) {
            return fileName;
        }
        return fileName + ".png";
    }

    public static boolean hasContact(app.model.SigningTask task) {
        if (task == null) {
            return false;
        }
        User user = task.getActor();
        if (user == null) {
            return false;
        }
        return user.isMyself2() || user.isMyTeam();
    }

    // Returns false only when the first ${...} placeholder names an existing workflow role.
    public static boolean hasUnresolvedPlaceholder(String board, String feed) {
        // Empty board text, or a board that is not of board type, also yields false before any
        // placeholder is read.
        if (TextUtils.isEmpty(board)) {
            return false;
        }
        Board b = new Board(board);
        if (!b.isBoardType()) {
            return false;
        }
        Workflow workflow = b.getWorkflow();
        Matcher mc = Pattern.compile("\\$\\{(.*?)\\}").matcher(feed == null ? "" : feed);
        // Only the first placeholder is checked: for "${A} and ${B}" the result depends on A
        // alone. Text with no placeholder returns true, and so does a placeholder when the board
        // has no workflow.
        if (mc.find()) {
            String r = mc.group(1);
            if (workflow != null) {
                for (WorkflowRole wr : workflow.getRoles()) {
                    if (TextUtils.equals(wr.getRoleName(), r)) {
                        return false;
                    }
                }
            }
            return true;
        }
        return true;
    }

    public static String getDisplayName(app.model.Feed2 feed) {
        if (feed == null) {
            return "";
        }
        SignatureFile f = feed.getFeedSignatureFile();
        if (f == null) {
            return "";
        }
        String s = f.getName();
        // A blank name falls back to the original file's first page, whose updated time becomes
        // decimal text; if there is no such file or page, the result is the empty string.
        if (TextUtils.isEmpty(s)) {
            f = feed.getFeedOriginalSignatureFile();
            if (f != null) {
                if (f.getFirstPage() != null) {
                    s = String.valueOf(f.getFirstPage().getUpdatedTime());
                }
            }
        }
        return s != null ? s : "";
    }
}
