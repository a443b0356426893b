/*
 * Screen that hosts the image crop fragment, built from two parcelable intent extras: the
 * attachment record and the gallery source item. The fragment is added only on first creation,
 * since the fragment manager restores it when the activity is recreated. Without extras the
 * problem is logged and reported, and the activity closes.
 */
package com.garrobex.mobile.mail.widget;

import android.os.Bundle;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.data.GalleryImageItem;
import com.garrobex.mobile.mail.ui.BaseActivity;
import com.garrobex.mobile.mail.utils.ThemeManager;
import com.garrobex.mobile.mail.utils.ToolbarColors;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.calendar.MailAttachment;

public class ImageCropActivity  extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_crop_activity_layout);
		// The status bar takes the theme's color derived from black, to match the dark crop
		// screen.
		ToolbarColors.applyStatusBarColor(this, ThemeManager.getStatusBarColor(getResources().getColor(R.color.black)));

        Bundle b = getIntent().getExtras();

        if(b != null) {
            // Capture intent args
            MailAttachment assetRecord = b.getParcelable("ImageCropActivity.assetRecord");
            GalleryImageItem sourceFileItem = b.getParcelable("ImageCropActivity.sourceFileItem");

            // Default activity fragment
            CropImageFragment f = CropImageFragment.newInstance("", assetRecord, sourceFileItem);
            // The fragment is built every time but added only when there is no saved state;
            // otherwise a second copy would stack on the restored one.
            if(savedInstanceState == null)
                getSupportFragmentManager().beginTransaction().add(android.support.design.R.id.container, f).commit();
        } else {
            // No intent args: report the problem and close
            String msg = "Bundle is null and savedInstanceState == null:" + (savedInstanceState == null);
            Logger2.error("ImageCropActivity", msg);
            Utils.logException(new Exception(msg));
            finish();
        }
    }
}
