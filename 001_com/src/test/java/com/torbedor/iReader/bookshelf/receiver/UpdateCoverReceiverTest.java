package com.torbedor.iReader.bookshelf.receiver;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Parcel;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J20: a cover picked from the gallery becomes the shelf book's cover; an empty pick changes nothing. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCoverReceiverTest {

    /** The broadcast as another process delivers it: marshalled and read back. */
    private static Intent delivered(String cover) {
        Intent sent = new Intent(UpdateCoverReceiver.ACTION_UPDATE_COVER);
        if (cover != null) sent.putExtra("key_cover_path", cover);
        Parcel p = Parcel.obtain();
        sent.writeToParcel(p, 0);
        p.setDataPosition(0);
        Intent got = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        return got;
    }

    @Test
    public void pickedCoverIsStoredOnTheBook() {
        String path = "/sdcard/books/cover test.txt";
        DBAdapter.getInstance().insertBook(new BookItem(path));
        UpdateCoverReceiver receiver = new UpdateCoverReceiver(APP.getAppContext(), path);
        final List<String> told = new ArrayList<>();
        receiver.setCoverListener(new UpdateCoverReceiver.CoverListener() {
            @Override
            public void onCoverChanged(String cover) {
                told.add(cover);
            }
        });

        receiver.onReceive(APP.getAppContext(), delivered(""));
        receiver.onReceive(APP.getAppContext(), delivered(null));
        receiver.onReceive(APP.getAppContext(), new Intent("other").putExtra("key_cover_path", "/x.jpg"));
        assertEquals(0, told.size());

        receiver.onReceive(APP.getAppContext(), delivered("/sdcard/DCIM/pick.jpg"));
        assertEquals("[/sdcard/DCIM/pick.jpg]", told.toString());
        assertEquals("/sdcard/DCIM/pick.jpg", DBAdapter.getInstance().queryBook(path).mCoverPath);
    }
}
