/*
 * Wraps a Feed2 and, on construction, maps its numeric feed code to a row view type kept in the
 * public feedType field, which getType, getFeedType and getViewType all return. resolveType also
 * marks some attachment rows downloadable. The document checks combine that flag with the
 * resource's status, title and id to answer needsAction, isPreparing and hasUnsupportedExtension.
 * Row UI state (pending, highlighted, expanded, selection mode, audio and preview) sits alongside
 * the feed and is left out of equality, which depends only on the wrapped feed.
 */
package app.feed.model;

import app.mvp.PlaybackState;

import app.model.BinderPage;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.Feed;
import app.model.Feed2;
import app.model.Resource;
import app.model.SignatureFile;
import app.model.UserBinder;

import app.config.FeatureFlags;

import app.image.ActivityTextFormatter;
import app.image.DateChecks;


import android.text.TextUtils;

import com.belrazo.mepsdk.R;

import ezvcard.VCard;

import java.util.List;

public class DecoratedFeed {

  private VCard vCard;
  private PlaybackState preview;
  /**
   * -1 when the feed is null or its code maps to no row type; set by resolveType and overwritten
   * by createWithType.
   */
  public int feedType;
  private int cachedType = -1;
  private Object extra = null;
  private boolean pending = false;
  private Feed2 feed;

  private boolean downloadable = false;
  private boolean highlighted = false;
  private boolean expanded = false;

  public DecoratedFeed(Feed2 feed2) {
    this.feed = feed2;
    this.resolveType();
  }

  public static DecoratedFeed create(Feed2 feed2) {
    return new DecoratedFeed(feed2);
  }

  /**
   * The constructor runs resolveType first, so any downloadable flag it set stays in place even
   * though the type is then replaced.
   */
  public static DecoratedFeed createWithType(Feed2 feed2, int feedType) {
    DecoratedFeed feed = new DecoratedFeed(feed2);
    feed.feedType = feedType;
    return feed;
  }

  /**
   * Only feed codes 200 and 240 look at the first page's type; every other code, a null feed or a
   * missing page gives 1. For code 201 the subtype checks in resolveType therefore always see 1
   * and fall through to type 7.
   */
  private int resolveSubType(Feed2 feed2) {
    if (feed2 == null) {
      return 1;
    }
    if (200 == feed2.getFeedType() || 240 == feed2.getFeedType()) {
      BinderPage page = feed2.getFirstPage();
      if (page != null) {
        return page.getPageType();
      }
    }
    return 1;
  }

  /**
   * Called only by needsAction after a valid document is confirmed. There it is true for status
   * 40, 30 or 50, or for a title containing ".zip" in any letter case.
   */
  private boolean needsConversion() {
    return isTypeForty() || isNotPlayable() || isArchive();
  }

  private boolean isTypeForty() {
    if (!hasValidDocument()) return false;
    return getFeed().getResource().getStatus() == 40;
  }

  private boolean isNotPlayable() {
    if (!hasValidDocument()) return true;
    return getFeed().getResource().getStatus() == 30;
  }

  /**
   * True only for a meet feed whose actor is not enabled, with code 803 and a meeting whose RSVP
   * status is not 20. The meeting must also have a member entry for the current user, not
   * inherited, with status 10. The first such entry returns at once.
   */
  public static boolean hasCompletedAttachment(Feed2 feed2) {
    if (feed2.isMeetFeed() && !feed2.isActorEnabled()) {
      if (803 == feed2.getFeedType()) {
        UserBinder meeting = feed2.getMeet();
        if (meeting != null && meeting.getRsvpStatus() != 20) {
          List<BoardUserGroup> users = meeting.getBoardBinder().getMembers();
          for (BoardUserGroup user : users) {
            if (!user.isMyself2() || user.isInheritedAccess()) {
              continue;
            }
            if (user.getStatus() == 10) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  private boolean isArchive() {
    if (!hasValidDocument()) return true;
    // The match is a substring test, so "Backup.ZIP.pdf" lowercases to contain ".zip" and counts
    // as an archive despite its final extension.
    if (getFeed().getResource().getTitle().toLowerCase().indexOf(".zip") != -1) {
      return true;
    } else {
      return getFeed().getResource().getStatus() == 50;
    }
  }

  /**
   * With no valid document, the answer is the inverse of isDownloadable(). Otherwise statuses 10,
   * 20, 30 and 40 are allowed.
   */
  private boolean isStatusAllowed() {
    if (!hasValidDocument()) return !isDownloadable();
    int status = getFeed().getResource().getStatus();
    if (status == 10
        || status == 20
        || status == 30
        || status == 40) return true;
    return false;
  }

  /**
   * A server-side feed counts as inactive, which turns isDownloadable off.
   */
  private boolean hasActiveFeed() {
    return feed != null && !feed.isServerFeed();
  }

  private boolean isSubTypeTwenty(Feed2 feed2) {
    return resolveSubType(feed2) == 20;
  }

  private boolean isSubTypeSixty(Feed2 feed2) {
    return resolveSubType(feed2) == 60;
  }

  public void setVCard(VCard vCard) {
    this.vCard = vCard;
  }

  public void setExpanded(boolean expanded) {
    this.expanded = expanded;
  }

  /**
   * Resets feedType to -1 before switching on the code, so a null feed or an unmatched code leaves
   * -1. downloadable is only ever set to true here and never back to false.
   */
  public void resolveType() {

    feedType = -1;

    if (feed == null) return;

    int feedCode = feed.getFeedType();

    switch (feedCode) {
      case 100:
        // The feature flag picks between type 12 and the generic type 3 for code 100.
        if (FeatureFlags.getInstance().getBoolean(R.bool.enable_chat_beginning)) {
          feedType = 12;
        } else {
          feedType = 3;
        }
        return;
      case 101:
      case 104:
      case 500:
      case 501:
      case 502:
      case 503:
      case 504:
      case 505:
      case 506:
      case 701:
      case 703:
      case 1121:
      case 1122:
      case 1202:
      case 1502:
      case 1550:
      case 1551:
        feedType = 3;
        return;
      case 102:
        // Checked in order, so actionable wins over trashed. Only a plain message gets type 1,
        // which isDirectType and isChat report.
        if (ActivityTextFormatter.isActionable(feed)) {
          feedType = 21;
        } else if (ActivityTextFormatter.isTrashed(feed)) {
          feedType = 0;
        } else {
          feedType = 1;
        }
        return;
      case 107:
      case 108:
      case 1310:
      case 1320:
      case 1321:
        feedType = 33;
        return;
      case 200:
      case 201:
        // Permission level 6 overrides everything and shows type 3. Otherwise the order is: a
        // signature page gives 4, a file attachment 24, page subtype 60 gives 6, subtype 20 gives
        // 11, and anything else 7. The 4, 24 and 7 outcomes are downloadable.
        if (ActivityTextFormatter.getPermissionLevel(feed) == 6) {
          feedType = 3;
        } else {
          BinderPage page = feed.getFirstPage();
          if (page != null && page.isSignatureType()) {
            feedType = 4;
            downloadable = true;
          } else if (ActivityTextFormatter.isFileAttachment(feed)) {
            feedType = 24;
            downloadable = true;
          } else if (isSubTypeSixty(feed)) {
            feedType = 6;
          } else if (isSubTypeTwenty(feed)) {
            feedType = 11;
          } else {
            feedType = 7;
            downloadable = true;
          }
        }
        return;
      case 230:
        feedType = 5;
        return;
      case 240:
      case 250:
      case 270:
        feedType = 35;
        return;
      case 260:
        // An external meet takes precedence over a favorite.
        if (feed.isExternalMeet()) {
          feedType = 13;
        } else if (feed.isFavorite()) {
          feedType = 21;
        } else {
          feedType = 2;
        }
        return;
      case 271:
      case 272:
      case 700:
      case 702:
        feedType = 15;
        return;
      case 300:
        feedType = 9;
        return;
      case 600:
        {
          if (feed.getTodo().getAssignee() != null) {
            feedType = 30;
          } else {
            feedType = 10;
          }
          return;
        }
      case 601:
      case 602:
        feedType = 28;
        return;
      case 603:
      case 608:
      case 609:
      case 610:
      case 612:
        feedType = 30;
        return;
      case 604:
        {
          if (feed.getTodo().getAssignee() != null) {
            feedType = 30;
          } else {
            if (feed.getSequence() == feed.getTodo().getSequence()) {
              feedType = 10;
            } else {
              feedType = 30;
            }
          }
          return;
        }
      case 605:
        feedType = 22;
        return;
      case 606:
        // Summary-only feeds fall back to the generic type 3.
        if (feed.isSummaryOnly()) {
          feedType = 3;
        } else {
          feedType = 22;
        }
        return;
      case 805:
        feedType = 32;
        return;
      case 1000:
      case 1010:
        feedType = 16;
        return;
      case 1100:
        feedType = 17;
        return;
      case 1110:
        feedType = 18;
        return;
      case 1200:
        {
          // Outcomes: no signature file gives 29, and status 20 acted on by the current user gives
          // 29. Status 20 by someone else gives 19, and status 30 with action required also gives
          // 19. Any other status gives 29.
          SignatureFile signatureFile = feed.getSignatureFile();
          if (signatureFile != null) {
            if (signatureFile.getStatus() == 20 && feed.getActor().isCurrentUser()) {
              feedType = 29;
              return;
            }
            if (signatureFile.getStatus() != 20
                && (signatureFile.getStatus() != 30 || !feed.isActionRequired())) {
              feedType = 29;
              return;
            }
            feedType = 19;
            return;
          }
          feedType = 29;
          return;
        }
      case 1201:
      case 1205:
      case 1208:
      case 1209:
      case 1213:
      case 1214:
      case 1215:
        feedType = 29;
        return;
      case 1206:
      case 1231:
        feedType = 21;
        return;
      case 1210:
      case 1211:
        feedType = 20;
        return;
      case 1220:
        // A non-zero transaction type splits on whether the current user created the feed; type 0
        // always maps to 25.
        if (feed.getTransaction().getType() != 0) {
          if (feed.getCreator().isCurrentUser()) {
            feedType = 31;
          } else {
            feedType = 27;
          }
        } else {
          feedType = 25;
        }
        return;
      case 1221:
      case 1222:
      case 1223:
      case 1225:
      case 1227:
      case 1229:
      case 1232:
      case 1235:
      case 1236:
      case 1237:
        feedType = 31;
        return;
      case 1331:
        feedType = 34;
        return;
      default:
        // Codes not listed land here. Only meet feeds get a type (26 when hasCompletedAttachment,
        // else 8); all others keep -1.
        if (feed.isMeetFeed()) {
          if (hasCompletedAttachment(feed)) {
            feedType = 26;
          } else {
            feedType = 8;
          }
        }
        return;
    }
  }

  public void setPending(boolean pending) {
    // Pending is only recorded for type 9 rows (code 300); any other type forces it to false.
    if (feedType == 9) {
      this.pending = pending;
    } else {
      this.pending = false;
    }
  }

  public void setHighlighted(boolean highlighted) {
    this.highlighted = highlighted;
  }

  public VCard getVCard() {
    return vCard;
  }

  public int getType() {
    return feedType;
  }

  public Feed2 getFeed() {
    return feed;
  }

  public int getFeedCode() {
    // Returns 0 for a missing feed, unlike feedType, which uses -1.
    if (feed == null) {
      return 0;
    }
    return feed.getFeedType();
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    DecoratedFeed that = (DecoratedFeed) o;

    if (!feed.equals(that.feed)) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    return feed.hashCode();
  }

  public Object getExtra() {
    return extra;
  }

  public PlaybackState getPreview() {
    Feed target = ActivityTextFormatter.getTargetFolder(getFeed());
    if (target != null && target.hasMedia()) {
      // The playback state is created once and reused while the target has media, and dropped once it
      // no longer does.
      if (preview == null) {
        preview = PlaybackState.create(target);
      }
    } else {
      preview = null;
    }
    return preview;
  }

  public boolean hasValidDocument() {
    // Requires a non-null feed; a resource with an empty id does not count as a document.
    EntityBase doc = getFeed().getResource();
    return doc != null && !TextUtils.isEmpty(doc.getId());
  }

  public boolean isDirectType() {
    return feedType == 1;
  }

  public boolean isEmptyOrClosed() {
    return feed == null || feed.getFeedType() == 603;
  }

  public boolean isExpanded() {
    return expanded;
  }

  /**
   * Returns false when there is no resource. With a resource, an empty title or an extension that
   * DateChecks rejects gives true. The extension is lowercased first, so "Scan.PNG" is checked as
   * "png".
   */
  public boolean hasUnsupportedExtension() {

    final Resource document = feed.getResource();
    String targetExt = null;

    if (document != null) {
      final String title = document.getTitle();
      if (!TextUtils.isEmpty(title)) {
        targetExt = DateChecks.getExtension(title).toLowerCase();
      }
      if (targetExt == null || !DateChecks.isSupported(targetExt)) {
        return true;
      }
    }
    return false;
  }

  /**
   * True only when resolveType marked the row downloadable and the feed is not a server feed.
   */
  public boolean isDownloadable() {
    return downloadable && hasActiveFeed();
  }

  public boolean isRestricted() {
    return feed != null && feed.isActorEnabled();
  }

  /**
   * Server feeds always need action. With a document, the conversion checks decide; without one,
   * the result is !isDownloadable() via isStatusAllowed.
   */
  public boolean needsAction() {
    if (getFeed().isServerFeed()) return true;
    if (hasValidDocument()) {
      return needsConversion();
    } else {
      return isStatusAllowed();
    }
  }

  /**
   * Statuses 10 and 20 mean preparing, and a missing resource gives false.
   */
  public boolean isPreparing() {
    Resource doc = getFeed().getResource();
    if (doc == null) return false;
    int status = getFeed().getResource().getStatus();
    return (status == 20 || status == 10);
  }

  @Override
  public String toString() {
    final StringBuffer sb = new StringBuffer("DecoratedFeed{");
    sb.append("mFeed=").append(feed);
    sb.append(", mType=").append(feedType);
    sb.append('}');
    return sb.toString();
  }

  public boolean isHighlighted() {
    return highlighted;
  }

  /**
   * The playback state of a voice message row (NORMAL until the player or the recorder changes it).
   */
  public static class AudioState {
    private PlaybackMode playbackMode = PlaybackMode.NORMAL;

    public PlaybackMode getPlaybackMode() {
      return playbackMode;
    }

    public void setPlaybackMode(PlaybackMode playbackMode) {
      this.playbackMode = playbackMode;
    }
  }

  private AudioState audioState;
  private boolean selectionMode = false;

  /** The wrapped feed (same as getFeed()). */
  public Feed2 getOriginalFeed() {
    return feed;
  }

  /** The row (view) type resolved for the feed (same as getType()). */
  public int getFeedType() {
    return feedType;
  }

  public int getViewType() {
    return feedType;
  }

  public boolean isCollapsed() {
    return !expanded;
  }

  public boolean isValid() {
    return feed != null;
  }

  /** Sent by the current user. */
  public boolean isOutgoing() {
    return feed != null && feed.isSentFromMyself();
  }

  public boolean isMyFeed() {
    return isOutgoing();
  }

  /** A plain chat message row. */
  public boolean isChat() {
    return isDirectType();
  }

  /** The feed carries a document (resource) to open. */
  public boolean isResource() {
    return hasValidDocument();
  }

  /** A row still being prepared or sent: it offers no actions on its content yet. */
  public boolean isPending() {
    return pending;
  }

  public boolean isSelectionMode() {
    return selectionMode;
  }

  public void setSelectionMode(boolean selectionMode) {
    this.selectionMode = selectionMode;
  }

  public AudioState getAudioState() {
    // Created on the first call and reused afterwards, so a playback mode set on this row
    // persists.
    if (audioState == null) {
      audioState = new AudioState();
    }
    return audioState;
  }
}
