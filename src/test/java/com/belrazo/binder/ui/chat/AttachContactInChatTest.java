/*
 * A Robolectric UI test attaches a device contact in a new chat and checks the posted vCard file.
 * DeviceContacts is registered under the contacts authority, so every query and file read the app
 * makes there gets one fixed row and one fixed vCard. The test opens the add panel's Contacts
 * entry, then answers the contact picker's intent with a contact URI. Finally it checks that the
 * board stores exactly one file with the .vcf name and that the chat shows the contact.
 */
package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;

import androidx.activity.result.contract.ActivityResultContracts;

import com.belrazo.mepwl.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;
import standin.core.Core;

/**
 * A contact of the device, attached from the chat's add panel (Contacts, picked in the contacts app),
 * is posted in the chat as the contact's vCard and stored as a file of the conversation.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AttachContactInChatTest {

    /** The device's contacts: one person, Rosa Pier, and her vCard. */
    public static class DeviceContacts extends ContentProvider {
        /**
         * Each vCard line ends in CRLF, as the vCard format requires.
         */
        static final String CARD = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Rosa Pier\r\nN:Pier;Rosa;;;\r\n"
                + "TEL;TYPE=CELL:+1 555 0100\r\nEND:VCARD\r\n";

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded, and it has no state to prepare.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Every query gets the same single row whatever its URI, projection or selection, so
            // the picked id 7 need not match anything.
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts.LOOKUP_KEY,
                    ContactsContract.Contacts.DISPLAY_NAME});
            c.addRow(new Object[]{"rosa-pier", "Rosa Pier"});
            return c;
        }

        @Override
        public AssetFileDescriptor openAssetFile(Uri uri, String mode) {
            try {
                // Each call writes a fresh temp file because a parcel file descriptor needs a real
                // file, and the descriptor spans the whole file, from offset 0 to its length.
                File card = File.createTempFile("rosa", ".vcf");
                Files.write(card.toPath(), CARD.getBytes(StandardCharsets.UTF_8));
                return new AssetFileDescriptor(ParcelFileDescriptor.open(card, ParcelFileDescriptor.MODE_READ_ONLY),
                        0, card.length());
            } catch (Exception e) {
                // The overridden method's throws clause allows only FileNotFoundException, so
                // other I/O failures are wrapped in an unchecked exception.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports the single-contact item type.
            return ContactsContract.Contacts.CONTENT_ITEM_TYPE;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: inserts return null, and delete and update report zero
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aPickedContactIsPostedAsItsCard() throws Exception {
        Host host = Host.signedIn(new File(System.getProperty("build.dir", "target"), "c07-contact-test"));
        // The provider is registered before the picker's result is delivered, so the app's contact
        // lookups for that result reach DeviceContacts.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        Activity chat = ChatSteps.addAllowingInNewConversation(host, host.top().getString(R.string.Contacts));

        // The intent is built as the PickContact contract builds it, so receiveResult can match it
        // to the request the app launched.
        Intent asked = new ActivityResultContracts.PickContact().createIntent(chat, null);
        // The result carries a contact URI with id 7 under the contacts content URI, and the
        // provider answers it like any other.
        shadowOf(chat).receiveResult(asked, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        host.waitFor(2);

        String board = ChatSteps.boardOf(chat);
        String[] files = Core.get().arrayValue(board, "", "files");
        // Exactly one stored file is expected, and the ids found are printed if the count differs.
        assertEquals(Arrays.toString(files), 1, files.length);
        assertEquals("Rosa Pier.vcf", Core.get().stringValue(board, files[0], "name"));
        assertEquals("ChatActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t -> t.contains("Rosa Pier")));
    }
}
