/*
 * Wraps one contact-like object of type T so list screens can sort, section and select it. Static
 * factories build an instance per source type, each setting a one-letter section label, a numeric
 * contact type and, for some types, a sort weight or position. The name, email, phone and id
 * getters then branch on the item's runtime class. For parceling, the item is copied into a
 * parcelable value object, wrapped with ParcelUtils and written first, followed for some types by
 * the position and always by the newly-invited flag. CREATOR reads these back in the same order
 * through the matching factory.
 */
package app.feed.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.BizGroupMemberVO;
import com.belrazo.binder.ui.vo.BizGroupUnitVO;
import com.belrazo.binder.ui.vo.GoogleContact;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;

import app.model.BizGroupMember;
import app.model.BoardUserGroup;
import app.model.EntityBase;
import app.model.NamedEntity;
import app.model.SessionRoster;
import app.model.User;
import app.model.UserTeam;
import app.model.WorkflowRole;

import app.image.UserNames;

import parcel.ParcelUtils;

/**
 * Wraps a contact item (user, team, group unit or device contact) for display in contact lists.
 */
@SuppressWarnings("unchecked")
public class ContactInfo<T> implements Parcelable {

  /**
   * The wrapped object; every getter below dispatches on its runtime class rather than on T.
   */
  private T item;
  private boolean selected;
  /**
   * Index letter for sectioned lists: an uppercase A–Z taken from the first character of the name,
   * "#" for empty or other names, and "" for group units.
   */
  private String sectionLabel;
  /**
   * Numeric kind set by the factories: 1 for LocalContact items, 2 for the other contact item
   * class, 3 for users, 4 for group members and workflow roles, 5 for group units and 7 for teams.
   */
  private int contactType;
  /**
   * Cache for getDisplayName; null means not yet computed, and once set it is returned by every
   * later call.
   */
  private String displayName;
  private boolean selectable = true;
  public int sortIndex = -1;
  private boolean hidden = false;
  /**
   * Stays Float.MAX_VALUE unless a factory replaces it; only the group-member and group-unit
   * factories do, using the source's sort or order number.
   */
  private float sortWeight = Float.MAX_VALUE;
  /**
   * -1 until set; createFromUserObject copies the user's sort order here, and the value travels
   * through the parcel for group members, board user groups and users.
   */
  private int position = -1;
  private boolean newlyInvited = false;

  public ContactInfo(T item) {
    this.setItem(item);
  }

  public static ContactInfo<GoogleContact> createFromGoogleContact(GoogleContact googleContact) {
    ContactInfo<GoogleContact> googleItem = new ContactInfo<GoogleContact>(googleContact);
    String name = googleContact.getName();
    if (TextUtils.isEmpty(name)) {
      googleItem.setSectionLabel("#");
    } else {
      // Only the first character is uppercased and must then match a single ASCII letter. So "bob"
      // gives "B", "42 Street" gives "#", and an accented initial such as "É" also falls into "#".
      String sectionTitle = name.substring(0, 1).toUpperCase();
      if (sectionTitle.matches("[A-Z]")) {
        googleItem.setSectionLabel(sectionTitle.toUpperCase());
      } else {
        googleItem.setSectionLabel("#");
      }
    }
    googleItem.setContactType(2);
    return googleItem;
  }

  /**
   * Same section rules as the previous factory, but with contact type 1.
   */
  public static ContactInfo<LocalContact> createFromLocalContact(LocalContact contact) {
    ContactInfo<LocalContact> contactItem = new ContactInfo<>(contact);
    String name = contact.getName();
    if (TextUtils.isEmpty(name)) {
      contactItem.setSectionLabel("#");
    } else {
      String sectionTitle = name.substring(0, 1).toUpperCase();
      if (sectionTitle.matches("[A-Z]")) {
        contactItem.setSectionLabel(sectionTitle.toUpperCase());
      } else {
        contactItem.setSectionLabel("#");
      }
    }
    contactItem.setContactType(1);
    return contactItem;
  }

  /**
   * Sections by the member's display name, uses contact type 4, and takes the member's sort order
   * as its sort weight.
   */
  public static ContactInfo<BizGroupMember> createFromBizGroupMember(BizGroupMember member) {
    ContactInfo<BizGroupMember> contactItem = new ContactInfo<>(member);
    String name = member.getDisplayName();
    if (TextUtils.isEmpty(name)) {
      contactItem.setSectionLabel("#");
    } else {
      String sectionTitle = name.substring(0, 1).toUpperCase();
      if (sectionTitle.matches("[A-Z]")) {
        contactItem.setSectionLabel(sectionTitle.toUpperCase());
      } else {
        contactItem.setSectionLabel("#");
      }
    }
    contactItem.setContactType(4);
    contactItem.setSortWeight(member.getSortOrder());
    return contactItem;
  }

  /**
   * Group units get no letter section ("") and sort by their order number, with contact type 5.
   */
  public static ContactInfo<NamedEntity> createFromBizGroupUnit(NamedEntity unit) {
    ContactInfo<NamedEntity> contactItem = new ContactInfo<>(unit);
    contactItem.setSectionLabel("");
    contactItem.setContactType(5);
    contactItem.setSortWeight(unit.getOrderNumber());
    return contactItem;
  }

  /**
   * Checks the runtime type in the order User, NamedEntity, UserTeam, so the first matching check
   * wins; null or any other type yields null.
   */
  public static ContactInfo createFromUser(EntityBase object) {
    if (object == null) return null;
    if (object instanceof User) {
      return createFromUserObject((User) object);
    } else if (object instanceof NamedEntity) {
      return createFromBizGroupUnit((NamedEntity) object);
    } else if (object instanceof UserTeam) {
      return createFromUserTeam((UserTeam) object);
    }
    return null;
  }

  public static ContactInfo<User> createFromUserObject(User user) {
    ContactInfo<User> contactItem = new ContactInfo<>(user);
    String name = user.getDisplayName();
    // Falls back to the email when the display name is empty, so an unnamed user whose email
    // starts with a letter is still filed under that letter.
    if (TextUtils.isEmpty(name)) name = user.getEmail();
    if (TextUtils.isEmpty(name)) {
      contactItem.setSectionLabel("#");
    } else {
      String sectionTitle = name.substring(0, 1).toUpperCase();
      if (sectionTitle.matches("[A-Z]")) {
        contactItem.setSectionLabel(sectionTitle.toUpperCase());
      } else {
        contactItem.setSectionLabel("#");
      }
    }
    contactItem.setContactType(3);
    // The user's sort order goes into position, not sortWeight, unlike the group-member factory.
    contactItem.setPosition(user.getSortOrder());
    return contactItem;
  }

  /**
   * Teams are sectioned by group name and get contact type 7.
   */
  public static ContactInfo<UserTeam> createFromUserTeam(UserTeam userTeam) {
    ContactInfo<UserTeam> contactItem = new ContactInfo<>(userTeam);
    String name = userTeam.getGroupName();
    if (TextUtils.isEmpty(name)) {
      contactItem.setSectionLabel("#");
    } else {
      String sectionTitle = name.substring(0, 1).toUpperCase();
      if (sectionTitle.matches("[A-Z]")) {
        contactItem.setSectionLabel(sectionTitle.toUpperCase());
      } else {
        contactItem.setSectionLabel("#");
      }
    }
    contactItem.setContactType(7);
    return contactItem;
  }

  /**
   * Workflow roles share contact type 4 with group members but keep the default sort weight.
   */
  public static ContactInfo<WorkflowRole> createFromBinderMember(WorkflowRole member) {
    ContactInfo<WorkflowRole> contactItem = new ContactInfo<>(member);
    String name = member.getDisplayName();
    if (TextUtils.isEmpty(name)) {
      contactItem.setSectionLabel("#");
    } else {

      String sectionTitle = name.substring(0, 1).toUpperCase();
      if (sectionTitle.matches("[A-Z]")) {
        contactItem.setSectionLabel(sectionTitle.toUpperCase());
      } else {
        contactItem.setSectionLabel("#");
      }
    }
    contactItem.setContactType(4);
    return contactItem;
  }

  /**
   * Returns whatever UserNames.buildInitials produces. If first and last names are both empty, the
   * display name is passed alone, or the email if the display name is also empty, always as the
   * first argument with a null second. Otherwise first and last are passed as they are, even when
   * one of them is empty. A null member gives null.
   */
  public static String buildDisplayName(SessionRoster member) {
    if (member != null) {
      String firstName = member.getFirstName();
      String lastName = member.getLastName();
      String displayName = member.getDisplayName();

      if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
        if (TextUtils.isEmpty(displayName)) {
          return combineNames(member.getEmail(), null);
        } else {
          return combineNames(displayName, null);
        }
      } else {
        return combineNames(firstName, lastName);
      }
    }
    return null;
  }

  /**
   * Passes both parts unchanged to UserNames.buildInitials and returns its result.
   */
  public static String combineNames(String firstName, String lastName) {
    return UserNames.buildInitials(firstName, lastName);
  }

  /**
   * True only when the item is a User whose isMyself2() returns true.
   */
  public boolean hasFlag() {
    if (item instanceof User) {
      User u = (User) item;
      if (u.isMyself2())
        return true;
    }
    return false;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * The first call picks the source by item class (plain contact name for users, group name for
   * teams, name for the other types) and stores it. Because the result is cached, a later setItem
   * does not change what this returns. A null item caches "".
   */
  public String getDisplayName() {

    if (displayName != null) {
      return displayName;
    }

    Object targetItem = this.item;
    if (targetItem == null) {
      displayName = "";
      return "";
    }
    if (targetItem instanceof User) {
      User profile = (User) targetItem;
      displayName = UserNames.getPlainContactName(profile);
    } else if (targetItem instanceof UserTeam) {
      UserTeam userTeam = (UserTeam) targetItem;
      displayName = userTeam.getGroupName();
    } else if (targetItem instanceof NamedEntity) {
      NamedEntity unit = (NamedEntity) targetItem;
      displayName = unit.getName();
    } else if (targetItem instanceof LocalContact) {
      LocalContact contact = (LocalContact) targetItem;
      displayName = contact.getName();
    } else if (targetItem instanceof GoogleContact) {
      GoogleContact contact = (GoogleContact) targetItem;
      displayName = contact.getName();
    } else {
      // Any other item class falls back to its toString().
      displayName = targetItem.toString();
    }

    return displayName;
  }

  /**
   * Item types without an email, such as teams and group units, yield "" rather than null.
   */
  public String getEmail() {
    Object targetItem = this.item;
    if (targetItem instanceof User) {
      return ((User) targetItem).getEmail();
    } else if (targetItem instanceof LocalContact) {
      return ((LocalContact) targetItem).getEmail();
    } else if (targetItem instanceof GoogleContact) {
      return ((GoogleContact) targetItem).getEmail();
    } else {
      return "";
    }
  }

  /**
   * Returns the team's member count for a UserTeam and 1 for every other item, including null.
   */
  public int getUserType() {
    Object targetItem = this.item;
    if (targetItem instanceof UserTeam) {
      return ((UserTeam) targetItem).getMembersCount();
    } else {
      return 1;
    }
  }

  /**
   * Only User and LocalContact carry a phone; every other item gives "".
   */
  public String getPhone() {
    Object targetItem = this.item;
    if (targetItem instanceof User) {
      return ((User) targetItem).getPhoneNumber();
    } else if (targetItem instanceof LocalContact) {
      return ((LocalContact) targetItem).getPhoneNum();
    } else {
      return "";
    }
  }

  public int getPosition() {
    return position;
  }

  /**
   * An org-type BoardUserGroup is checked first and returns its membership's group id. A
   * BoardUserGroup that is not org type goes on to the later checks, and unknown types give null.
   */
  public String getUserId2() {
    if (item == null) {
      return null;
    } else if (item instanceof BoardUserGroup && ((BoardUserGroup) item).isOrgType()) {
      return ((BoardUserGroup) item).getMembership().getGroupId();
    } else if (item instanceof User) {
      return ((User) item).getUserId();
    } else if (item instanceof UserTeam) {
      return ((UserTeam) item).getGroupId();
    } else if (item instanceof LocalContact) {
      return ((LocalContact) item).getUserId();
    } else {
      return null;
    }
  }

  public T getItem() {
    return item;
  }

  public boolean isSelected() {
    return selected;
  }

  public boolean isNewlyInvited() {
    return newlyInvited;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public void setNewlyInvited(boolean newlyInvited) {
    this.newlyInvited = newlyInvited;
  }

  public void setSortWeight(float sortWeight) {
    this.sortWeight = sortWeight;
  }

  @Override
  public String toString() {
    // Calling this fills the displayName cache as a side effect.
    return "ContactInfo{" + "displayName=" + getDisplayName() + ", newlyInvited=" + isNewlyInvited() + '}';
  }

  /**
   * The user's unique id, or null for any item that is not a User.
   */
  public String getSubtitle() {
    if (item instanceof User) {
      User u = (User) item;
      return u.getUniqueId();

    } else
      return null;
  }

  public void setPosition(int position) {
    this.position = position;
  }

  public void setSectionLabel(String sectionLabel) {
    this.sectionLabel = sectionLabel;
  }

  // region Parcelable
  public static final Creator<ContactInfo> CREATOR = new Creator<ContactInfo>() {
    @Override
    public ContactInfo createFromParcel(Parcel source) {
      // Reads must mirror writeToParcel. The wrapped value comes first, then a position int for
      // the board member, user and group member value objects, and finally the newly-invited int
      // for every recognised item.
      Parcelable parcelable = source.readParcelable(this.getClass().getClassLoader());
      Object obj = ParcelUtils.unwrap(parcelable);
      ContactInfo contactInfo = null;
      if (obj instanceof WorkflowRole) {
        contactInfo = createFromBinderMember((WorkflowRole) obj);
      } else if (obj instanceof BinderMemberVO) {
        // BinderMemberVO is what writeToParcel writes for a BoardUserGroup. It is rebuilt here as
        // a User-based contact, and its position is restored.
        contactInfo = createFromUserObject(((BinderMemberVO) obj).toBinderMember());
        ContactInfo info = contactInfo;
        info.setPosition(source.readInt());
      } else if (obj instanceof UserObjectVO) {
        contactInfo = createFromUserObject(((UserObjectVO) obj).toUserObject());
        ContactInfo info = contactInfo;
        info.setPosition(source.readInt());
      } else if (obj instanceof com.belrazo.binder.ui.vo.BizGroupUnitVO) {
        contactInfo = createFromBizGroupUnit(((com.belrazo.binder.ui.vo.BizGroupUnitVO) obj).toBizGroupUnit());
      } else if (obj instanceof BizGroupMemberVO) {
        contactInfo = createFromBizGroupMember(((BizGroupMemberVO) obj).toBizGroupMember());
        ContactInfo info = contactInfo;
        info.setPosition(source.readInt());
      } else if (obj instanceof GoogleContact) {
        contactInfo = createFromGoogleContact((GoogleContact) obj);
      } else if (obj instanceof LocalContact) {
        contactInfo = createFromLocalContact((LocalContact) obj);
      } else if (obj instanceof UserTeamVO) {
        contactInfo = createFromUserTeam(((UserTeamVO) obj).toUserTeam());
      }

      // When the unwrapped object matches no branch, null is returned and the trailing flag is
      // left unread.
      if (contactInfo != null) {
        contactInfo.newlyInvited = source.readInt() == 1;
      }
      return contactInfo;
    }

    @Override
    public ContactInfo[] newArray(int size) {
      return new ContactInfo[size];
    }
  };

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Branch order decides which value object is written: NamedEntity is checked before
    // BizGroupMember and BoardUserGroup before User, so an item matching several types is written
    // as the first match. Each branch that writes a position int has a CREATOR branch that reads
    // one back.
    if (item instanceof NamedEntity) {
      com.belrazo.binder.ui.vo.BizGroupUnitVO binderMembervo = new com.belrazo.binder.ui.vo.BizGroupUnitVO();
      binderMembervo.copyFrom((NamedEntity) item);
      Object object = ParcelUtils.wrap(binderMembervo);
      dest.writeParcelable((Parcelable) object, flags);
    } else if (item instanceof BizGroupMember) {
      BizGroupMemberVO binderMembervo = new BizGroupMemberVO();
      binderMembervo.copyFrom((BizGroupMember) item);
      Object object = ParcelUtils.wrap(binderMembervo);
      dest.writeParcelable((Parcelable) object, flags);
      dest.writeInt(position);
    } else if (item instanceof WorkflowRole) {
      Object object = ParcelUtils.wrap((WorkflowRole) item);
      dest.writeParcelable((Parcelable) object, flags);
    } else if (item instanceof BoardUserGroup) {
      BinderMemberVO binderMembervo = new BinderMemberVO();
      binderMembervo.copyFrom((BoardUserGroup) item);
      Object object = ParcelUtils.wrap(binderMembervo);
      dest.writeParcelable((Parcelable) object, flags);
      dest.writeInt(position);
    } else if (item instanceof User) {
      UserObjectVO contactInofVo = new UserObjectVO();
      contactInofVo.copyFrom((User) item);
      Object object = ParcelUtils.wrap(contactInofVo);
      dest.writeParcelable((Parcelable) object, flags);
      dest.writeInt(position);
    } else if (item instanceof GoogleContact) {
      Object object = ParcelUtils.wrap((GoogleContact) item);
      dest.writeParcelable((Parcelable) object, flags);
    } else if (item instanceof LocalContact) {
      Object object = ParcelUtils.wrap((LocalContact) item);
      dest.writeParcelable((Parcelable) object, flags);
    } else if (item instanceof UserTeam) {
      UserTeamVO usrTeamVo = new UserTeamVO();
      usrTeamVo.copyFrom((UserTeam) item);
      Object object = ParcelUtils.wrap(usrTeamVo);
      dest.writeParcelable((Parcelable) object, flags);
    }
    // Written as 1 or 0 after everything else, and read last by CREATOR.
    dest.writeInt(newlyInvited ? 1 : 0);
  }
  // endregion

  // region property
  public void setContactType(int contactType) {
    this.contactType = contactType;
  }

  /**
   * Does not clear the cached display name.
   */
  public void setItem(T item) {
    this.item = item;
  }

  // endregion

  public User getUserObject() {
    // Null when the item is not a User.
    if (item instanceof User) {
      return (User) item;
    }
    return null;
  }
}
