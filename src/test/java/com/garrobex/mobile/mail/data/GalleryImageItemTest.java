package com.garrobex.mobile.mail.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.garrobex.mobile.mail.cards.PhotoInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A gallery pick reaches the crop screen as a parcelled extra (ImageCropActivity reads it, and
 * CropImageFragment loads its path): path and title come through, the thumbnail details do not.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryImageItemTest {

    @Test
    public void pathAndTitleSurviveParcelling() {
        GalleryImageItem item = new GalleryImageItem("/sdcard/DCIM/Camera/a.jpg", "Camera", new PhotoInfo(7, 3, 90, 1));

        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        GalleryImageItem copy = GalleryImageItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("/sdcard/DCIM/Camera/a.jpg", copy.path);
        assertEquals("Camera", copy.title);
        assertNull(copy.details);
    }
}
