/*
 * Writes contact data as .vcf files into the application's log directory and opens them for
 * viewing. saveContactVCard reads the platform-generated vCard for a contact Uri, parses it with
 * ez-vcard, shrinks a large first photo, and writes it under the contact's formatted name. If any
 * step of that throws, buildContactVCard assembles a vCard from the same contact's name, photo,
 * organization, phone, email and postal rows instead. shareVCard writes a given VCard and starts a
 * view intent on the file. File names come from toFileName, so contacts with the same name
 * overwrite each other's file.
 */
package app.image;

import app.core2.ApplicationDelegate;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import com.belrazo.util.IOUtilsCompat;
import com.belrazo.util.Log;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.ImageType;
import ezvcard.parameter.TelephoneType;
import ezvcard.parameter.VCardParameter;
import ezvcard.parameter.VCardParameters;
import ezvcard.property.Address;
import ezvcard.property.FormattedName;
import ezvcard.property.Organization;
import ezvcard.property.Photo;
import ezvcard.property.Role;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class VCardExporter {
    private static String TAG = "l9.W";

    /**
     * Replaces '/' and '\\' with '_' so a name cannot add directory levels; for example "A/B"
     * becomes "A_B". String.valueOf turns a null name into "null", which gives "null.vcf".
     */
    private static String toFileName(String name) {
        return String.valueOf(name).replace('/', '_').replace('\\', '_');
    }

    /**
     * Returns the path of the written file. It returns null when the query yields no cursor or no
     * rows, and the fallback's path when the read-and-parse step fails.
     */
    public static String saveContactVCard(Context context, Uri uri) {
        String vCardPath = null;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(uri, null, null, null, null);
        AssetFileDescriptor fd = null;
        FileInputStream fis = null;
        try {
            if ((cursor != null) && cursor.moveToFirst()) {
                // The lookup key is read from the cursor's first row and then used to build the
                // platform vCard Uri for that contact.
                int lookupIndex = cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
                String contactLookupKey = null;
                if (lookupIndex >= 0) {
                    contactLookupKey = cursor.getString(lookupIndex);
                }
                Uri vCardUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI,
                        contactLookupKey);
                try {
                    fd = cr.openAssetFileDescriptor(vCardUri, "r");
                    // The whole stream is copied into memory before parsing.
                    fis = fd.createInputStream();
                    // The stream is read until its end, as the declared length may be unknown.
                    ByteArrayOutputStream vCardBuffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    int n;
                    while ((n = fis.read(chunk)) != -1) {
                        vCardBuffer.write(chunk, 0, n);
                    }
                    Log.d(TAG, "read size ={}", vCardBuffer.size());
                    // The stream is closed and set to null here so that the finally block has
                    // nothing left to close. fd stays open until finally.
                    fis.close();
                    fis = null;
                    // ByteArrayOutputStream.toString() decodes the bytes with the platform default
                    // charset. A vCard without a formatted name throws in the next lines and so
                    // also ends in the fallback.
                    String vCardText = vCardBuffer.toString();
                    VCard vCard = Ezvcard.parse(vCardText).first();
                    /** Photo compress to 360*360**/
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(toFileName(vCard.getFormattedName().getValue()));
                    stringBuilder.append(".vcf");
                    String outputPath = ApplicationDelegate.getLogDirectory() + File.separator + stringBuilder.toString();
                    vCardPath = outputPath;
                    List<Photo> photoList = vCard.getPhotos();
                    if (photoList != null && !photoList.isEmpty()) {
                        Photo photo = photoList.get(0);
                        byte[] imageData = photo.getData();
                        // BitmapFactory returns null for bytes it can't decode; the following
                        // getWidth call then throws, and the fallback is used.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                        // Photos larger than 360 pixels on either side are shrunk to fit 360x360
                        // and re-encoded as PNG bytes, labelled with the PNG content type.
                        if (bitmap.getWidth() > 360 || bitmap.getHeight() > 360) {
                            Bitmap b24 = BitmapLoader.resizeBitmap(bitmap, 360, 360);
                            byte[] imageBytes = BitmapLoader.toPngBytes(b24);
                            photo.setData(imageBytes, ImageType.PNG);
                            if (b24 != null) {
                                b24.recycle();
                            }
                        }
                        // The decoded original is recycled whether or not it was resized. The
                        // resized copy is recycled once its PNG bytes have been taken.
                        bitmap.recycle();
                    }
                    // The false argument means an existing file with the same name is replaced,
                    // not appended to.
                    try (FileOutputStream fos = new FileOutputStream(outputPath, false)) {
                        vCard.write(fos);
                    }
                    Log.d(TAG, vCardText);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "Upload contact error:", e);
                    vCardPath = buildContactVCard(context, cursor);
                }
            }
        } finally {
            // fis is null here if it was already closed above; the cursor is closed only after the
            // fallback has used it.
            IOUtilsCompat.closeQuietly(fd);
            IOUtilsCompat.closeQuietly(fis);
            if (cursor != null) {
                cursor.close();
            }
        }
        return vCardPath;
    }

    /**
     * Does nothing for a null vCard. If the vCard has no formatted name, the file is written as
     * "null.vcf". Write failures are only printed, and the intent is still started on the file
     * path.
     */
    public static void shareVCard(Activity activity, VCard vCard) {
        if (vCard == null) {
            return;
        }
        String filePath = toFileName(vCard.getFormattedName() != null ? vCard.getFormattedName().getValue() : null) + ".vcf";
        String outputPath = ApplicationDelegate.getLogDirectory() + File.separator + filePath;
        File outputVCardFile = new File(outputPath);
        try (FileOutputStream fos = new FileOutputStream(outputVCardFile)) {
            vCard.write(fos);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FilePathUtil.getFileUri(activity, outputVCardFile), "text/x-vcard");
        // The read and write grant flags are set only from API 24 on.
        if (Build.VERSION.SDK_INT >= 24) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        activity.startActivity(intent);
    }

    /**
     * The cursor must already be on a contact row that has the _ID and display-name columns, since
     * this method never moves it. The method returns the output path even when writing fails.
     */
    public static String buildContactVCard(Context context, Cursor cursor) {
        ContentResolver cr = context.getContentResolver();
        int nameIndex = 0;
        int idIndex = 0;
        if (cursor.getCount() > 0) {
            idIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
            nameIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
        }
        VCard vCard = new VCard();
        String id = cursor.getString(idIndex);
        String displayName = cursor.getString(nameIndex);
        StructuredName structuredName = new StructuredName();
        // The display name fills both the given name and the formatted name; no family name is
        // set.
        structuredName.setGiven(displayName); // 名
        vCard.setStructuredName(structuredName);
        FormattedName formattedName = new FormattedName(displayName);
        /** 添加姓名 **/
        vCard.addFormattedName(formattedName);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(toFileName(displayName));
        stringBuilder.append(".vcf");
        String outputPath = ApplicationDelegate.getLogDirectory() + File.separator + stringBuilder.toString();
        /** 照片设置**/
        Cursor idPhotoCursor = cr.query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO}, ContactsContract.Data.CONTACT_ID + "=?" +
                        " AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'", new String[]{String.valueOf(id)}, null);
        // The query matches rows by contact id and the photo MIME type. Only the first row's blob
        // is used, and it is added labelled as JPEG.
        if (idPhotoCursor != null) {
            if (idPhotoCursor.getCount() > 0) {
                idPhotoCursor.moveToFirst();
                int idColumn = idPhotoCursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO);
                if (idColumn >= 0) {
                    final byte[] bytes = idPhotoCursor.getBlob(idColumn);
                    vCard.addPhoto(new Photo(bytes, ImageType.JPEG));
                }
            }
            idPhotoCursor.close();
        }
        /** 组织设置 job and company **/
        Cursor organizationCursor = cr.query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{id, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE}, null);
        // Only the first organization row is used. The company becomes the organization's single
        // value and the job title a Role, and either may be null.
        if (organizationCursor.moveToFirst()) {
            int indexCompany = organizationCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY);
            String orgName = null;
            if (indexCompany >= 0) {
                orgName = organizationCursor.getString(indexCompany);
            }
            int indexJobTitle = organizationCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE);
            String title = null;
            if (indexJobTitle >= 0) {
                title = organizationCursor.getString(indexJobTitle);
            }
            // *************************************公司名**********************************************************
            Organization org = new Organization();
            List<String> values = org.getValues();
            values.add(orgName);//公司名字

            vCard.addOrganization(org);
            // ************************************职位*********************************************************************
            vCard.addRole(new Role(title));
        }
        organizationCursor.close();

        /** 电话设置 **/
        Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + id, null, null);
        // The indices stay 0 when there are no rows, but the loop then doesn't run. These same
        // variables are reused for the email columns below.
        int typeIndex = 0;
        int numberIndex = 0;
        if (phones.getCount() > 0) {
            numberIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            typeIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
        }
        String address;
        while (phones.moveToNext()) {
            // 手机号码
            address = phones.getString(numberIndex);
            int phoneType = phones.getInt(typeIndex);
            // 电话类型
            // 辨别该电话是属于哪一种类型
            VCardParameter type = TelephoneType.CELL;
            // These are the platform Phone.TYPE values: 1 is TYPE_HOME, 2 is TYPE_MOBILE and 3 is
            // TYPE_WORK. Every other type, including custom ones, stays CELL.
            switch (phoneType) {

                case 1:
                    type = TelephoneType.HOME;
                    break;
                case 2:
                    type = TelephoneType.CELL;
                    break;
                case 3:
                    type = TelephoneType.WORK;
                    break;
                default:
                    break;
            }
            VCardParameters parameter = new VCardParameters();
            parameter.setType(type.getValue());
            Telephone telephone = new Telephone(address);
            telephone.setParameters(parameter);
            vCard.addTelephoneNumber(telephone);
        }
        phones.close();
        /** 设置邮箱 **/
        Cursor emails = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=" + id, null, null);
        // When there are no email rows, the indices still point at phone columns, but the loop
        // doesn't run.
        if (emails.getCount() > 0) {
            numberIndex = emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
            typeIndex = emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE);
        }
        while (emails.moveToNext()) {
            address = emails.getString(numberIndex);
            int emailType = emails.getInt(typeIndex);
            // 电子邮箱
            EmailType type = EmailType.WORK;
            // 1 is Email.TYPE_HOME; every other email type is written as WORK.
            if (emailType == 1) {
                type = EmailType.HOME;
            }
            vCard.addEmail(address, type);
        }
        emails.close();
        /** 设置地址 **/
        Cursor address_cursor = cr.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + "="
                        + id, null, null);
        int address_Index = 0;
        int address_typeIndex = 0;
        if (address_cursor.getCount() > 0) {
            address_Index = address_cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS);
            address_typeIndex = address_cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE);
        }
        while (address_cursor.moveToNext()) {
            String endAddress = address_cursor.getString(address_Index);
            int address_type = address_cursor.getInt(address_typeIndex);
            VCardParameter type = AddressType.WORK;
            // 1 is StructuredPostal.TYPE_HOME, and every other type becomes WORK. The whole
            // formatted address goes into the street field instead of being split into parts.
            if (address_type == 1) {
                type = AddressType.HOME;
            }
            // androidd 通讯录上地址信息比较详细一些 这里简单处理
            VCardParameters parameter = new VCardParameters();
            parameter.setType(type.getValue());
            Address vAddress = new Address();  //设置地址
            vAddress.setParameters(parameter);
            vAddress.setStreetAddress(endAddress);
            vCard.addAddress(vAddress);
        }
        address_cursor.close();
        // Write errors are only printed, and outputPath is returned whether or not a file was
        // written.
        try (FileOutputStream fos = new FileOutputStream(outputPath, false)) {
            vCard.write(fos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return outputPath;
    }

}
