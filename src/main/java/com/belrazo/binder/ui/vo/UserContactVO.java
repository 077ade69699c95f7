/*
 * Parcelable value holding only the item and object ids it inherits from EntityVO.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

@Parcel
public class UserContactVO extends EntityVO {
}
