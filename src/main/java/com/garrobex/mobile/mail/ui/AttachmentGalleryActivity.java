/*
 * Shows a message's attachments one per page in a swipeable pager, with labels for name, size and
 * position and buttons to share or download the current one. On a fresh start the list and the
 * account and message ids come from the launching intent; after recreation they come from the
 * bundle onSaveInstanceState wrote. currentPosition is the shared state: the page listener updates
 * it, and the share, download, permission-result and label code read it. Each page fragment calls
 * back through the swipe and attach methods to slide the header and footer.
 */
package com.garrobex.mobile.mail.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.attachment.AttachmentDownloadManager;
import com.garrobex.mobile.mail.utils.ToolbarColors;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.calendar.AttachmentLink;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class AttachmentGalleryActivity extends BaseActivity implements AttachmentGalleryItemFragment.AttachmentCallback
{
    /**
     * assetId and messageGid pick the attachment to open first; they are matched against each
     * link's part id and size once the pager is set up.
     */
    String assetId;
    int accountId;
    int messageGid;
    int currentPosition;

    private ViewPager mViewPager;
    private ArrayList<AttachmentLink> mItems;

    ImageView shareButton;
    ImageView downloadButton;

    /**
     * Set while the header or footer slide runs, so a second call does not start an overlapping
     * animation on that view.
     */
    boolean headerAnimating = false;
    boolean footerAnimating = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        hideActionBar();

        // A fresh start reads the intent; after recreation the saved bundle supplies the same
        // fields, including the page last shown.
        if (savedInstanceState == null)
        {
            mItems = (ArrayList<AttachmentLink>) getIntent().getSerializableExtra("AttachmentListExtra");
            accountId = getIntent().getIntExtra("AccountId", -1);

            // start in position 0 initially
            currentPosition = 0;

            messageGid = getIntent().getIntExtra("MessageGid", -1);
            assetId = getIntent().getStringExtra("AssetId");
        }
        else
        {
            restoreState(savedInstanceState);
        }

        // Guard against a missing attachment list and report it.
        if (mItems == null) {
            Logger2.debug("AolMail - AttachmentGalleryActivity", "Items list is null");
            mItems = new ArrayList<>();
            Utils.logException(new Exception("AttachmentGalleryActivity: null mItems list"));
        }

        setContentView(R.layout.activity_attachment_gallery_layout);

        mViewPager = (ViewPager) findViewById(R.id.attachment_viewpager);
        // FragmentStatePagerAdapter adds its fragments to the container with this id.
        mViewPager.setId(R.id.gallery_viewpager);
        mViewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position)
            {
                // Every page change updates currentPosition before the labels are redrawn, so the
                // buttons act on the visible page.
                currentPosition = position;
                showAttachmentInfo(position);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2)
            {}

            @Override
            public void onPageScrollStateChanged(int arg0)
            {}

        });

        shareButton = (ImageView) findViewById(R.id.attachment_share_button);
        Utils.setLongClickToast(R.string.share_button_tooltip, 0, shareButton);
        shareButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // isDestroyed exists only from API 17, so older devices check isFinishing alone.
                if ((Build.VERSION.SDK_INT >= 17) && isDestroyed())
                {
                    return;
                }
                else if (isFinishing())
                {
                    return;
                }
                else
                {
                    // The link's size value serves as the message id in the saved-attachment
                    // lookup, the same way the starting page is matched against messageGid.
                    AttachmentLink attachmentLink = (currentPosition < mItems.size()) ? mItems.get(currentPosition) : null;
                    String partId = "";
                    int messageId = -1;
                    if(attachmentLink != null)
                    {
                        partId = attachmentLink.getPartId();
                        messageId = attachmentLink.getSize();
                    }
                    // An empty part id or a negative message or account id only logs an error;
                    // nothing is opened.
                    if (!TextUtils.isEmpty(partId) && messageId >= 0 && accountId >= 0)
                    {
                        AttachmentLink savedAttachment = AppGlobals.getSession().getAttachmentManager().findAttachment(partId, 0, messageId, accountId);

                        Utils.openAttachment(savedAttachment, AttachmentGalleryActivity.this);
                    }
                    else
                    {
                        Logger2.error("AolMail - AttachmentGalleryActivity", "Bad attachment data exception.");
                    }
                }
            }
        });

        downloadButton = (ImageView) findViewById(R.id.attachment_download_button);
        downloadButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int permissionCheck = ContextCompat.checkSelfPermission(AttachmentGalleryActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                // Without write permission the download waits. requestStoragePermission asks for the
                // permission, and onRequestPermissionsResult calls downloadCurrentAttachment once it is
                // granted.
                if (permissionCheck != PackageManager.PERMISSION_GRANTED)
                {
                    requestStoragePermission();
                }
                else
                {
                    downloadCurrentAttachment();
                }
            }
        });
        Utils.setLongClickToast(R.string.download_button_tooltip, 0, downloadButton);

        FragmentManager fm = getSupportFragmentManager();
        FragmentStatePagerAdapter adapt = new FragmentStatePagerAdapter(fm) {
            @Override
            public int getCount() {
                return (mItems != null) ? mItems.size() : 0;
            }

            @Override
            public Fragment getItem(int pos) {
                AttachmentGalleryItemFragment fragment = null;
                if (mItems != null && pos >=0 && pos < mItems.size()) {
                    // Each page gets the total count and its one-based number, so position 0 of 5
                    // shows as 1 of 5; positions outside the list get no fragment.
                    fragment = AttachmentGalleryItemFragment.newInstance(mItems.size(), pos + 1, mItems.get(pos), accountId, AttachmentGalleryActivity.this);
                }
                return fragment;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                super.destroyItem(container, position, object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Reads the fragment's saved-state bundle by reflection from a private support
                // library field and sets its class loader to the one that loaded Fragment, so the
                // values in it can be unmarshalled; any reflection failure is logged and the
                // fragment is returned as is.
                Object obj = super.instantiateItem(container, position);
                AttachmentGalleryItemFragment frag = (AttachmentGalleryItemFragment) obj;

                try
                {
                    Field fld = Fragment.class.getDeclaredField("mSavedFragmentState");
                    fld.setAccessible(true);
                    Bundle inst = (Bundle) fld.get(frag);
                    if (inst != null) {
                        inst.setClassLoader(Fragment.class.getClassLoader());
                    }
                }
                catch (Exception e)
                {
                    Logger2.error("!!!!! FragmentStatePagerAdapter:instantiateItem()", "Could not get mSavedFragmentState field: " + e);
                    Utils.logException(e);
                }
                return obj;
            }
        };
        mViewPager.setAdapter(adapt);
        // The first link whose part id equals assetId, ignoring case, and whose size equals
        // messageGid sets the starting page; with no match the page stays at 0 or at the restored
        // position.
        for (int i = 0; i < mItems.size(); i++)
        {
            AttachmentLink curr = mItems.get(i);
            if (curr.getPartId().equalsIgnoreCase(assetId))
            {
                if (curr.getSize() == messageGid)
                {
                    currentPosition = i;
                    break;
                }
            }
        }
        mViewPager.setCurrentItem(currentPosition);

        ToolbarColors.setStatusBarColorRes(this, R.color.black);
    }

    private void downloadCurrentAttachment()
    {
        // Positions past the end, such as 0 on an empty list, do nothing.
        if (currentPosition >= mItems.size())
        {
            return;
        }
        AttachmentLink attachment = mItems.get(currentPosition);

        // The toast is shown as soon as downloadAttachment2 returns.
        AttachmentDownloadManager.getInstance().downloadAttachment2(this, attachment, accountId, true);

        Toast toast = Toast.makeText(this, getResources().getString(R.string.attachment_has_been_downloaded), Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        String tag = "AttachmentGalleryActivity:onSaveInstanceState()";
        Utils.logIfEnabled(tag, Log.VERBOSE);

        outState.putParcelableArrayList("galleryContext.attachmentList", mItems);
        outState.putInt("galleryContext.currentPosition", currentPosition);
        outState.putInt("galleryContext.accountId", accountId);
        outState.putInt("galleryContext.messageGid", messageGid);
        outState.putString("galleryContext.assetId", assetId);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // onCreate already restores from a saved bundle, so this only fills the fields when the
        // list is still null or empty at this point.
        if ((mItems == null || mItems.isEmpty()) && savedInstanceState != null)
        {
            restoreState(savedInstanceState);
        }
    }

    /**
     * Reads back exactly the keys onSaveInstanceState writes; a missing list key leaves mItems
     * null, which the check in onCreate turns into an empty list when called from there.
     */
    private void restoreState(Bundle savedInstanceState)
    {
        mItems = savedInstanceState.getParcelableArrayList("galleryContext.attachmentList");
        currentPosition = savedInstanceState.getInt("galleryContext.currentPosition");
        accountId = savedInstanceState.getInt("galleryContext.accountId");
        messageGid = savedInstanceState.getInt("galleryContext.messageGid");
        assetId = savedInstanceState.getString("galleryContext.assetId");
    }

    /*
        View helper methods
     */

    void showAttachmentInfo(int position)
    {
        // Guard against a missing attachment list and report it.
        if (mItems == null || mItems.isEmpty()) {
            Logger2.debug("AolMail - AttachmentGalleryActivity", "Items list is null");
            mItems = new ArrayList<>();
            Utils.logException(new Exception("AttachmentGalleryActivity: null mItems list"));
            return;
        }

        AttachmentLink attachmentLink = mItems.get(position);

        TextView fileName = (TextView) findViewById(R.id.attachment_filename);
        if(fileName != null){
            fileName.setText(attachmentLink.getLabel());
        }

        String fileSize = Utils.formatFileSize(attachmentLink.getFileSize());

        TextView size = (TextView) findViewById(R.id.attachment_size);
        if(size != null) {
            size.setText(fileSize);
        }

        TextView total = (TextView) findViewById(R.id.attachment_total_count);
        if(total != null) {
            total.setText("" + mItems.size());
        }

        TextView number = (TextView) findViewById(R.id.attachment_number);
        if(number != null) {
            // Shown one-based, so position 2 reads 3.
            number.setText("" + (position + 1));
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Refreshes the labels on every resume, which also fills them for the starting page.
        showAttachmentInfo(currentPosition);
    }

    public void setChromeVisible(boolean visible)
    {
        final View header = findViewById(R.id.header);
        // Each flag is cleared in onAnimationEnd; a call made while that view's slide is running
        // leaves the view as it is.
        if (!headerAnimating && header != null)
        {
            headerAnimating = true;
            // Slide the header
            animateChrome(header, visible, true, new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    headerAnimating = false;
                }
            });
        }

        final View footer = findViewById(R.id.footer);
        if (!footerAnimating && header != null)
        {
            footerAnimating = true;
            // Slide the footer
            animateChrome(footer, visible, false, new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    footerAnimating = false;
                }
            });
        }
    }

    public void animateChrome(View view, boolean visible, boolean header, AnimatorListenerAdapter l)
    {
        if (view != null)
        {
            // With visible true the view moves its height plus 36 away: a 120 pixel header goes to
            // -156 and a footer to 156; with visible false both return to translation 0.
            int animateToHeight = view.getHeight() + 36;
            if (!visible)
                animateToHeight = 0;
            else if (header)
                animateToHeight = -animateToHeight;

            view.animate().translationY(animateToHeight).setDuration(300).setListener(l);
        }
    }

    /**
     * Left swipes and a newly attached fragment call setChromeVisible(false); right swipes call it
     * with true.
     */
    @Override
    public void onSwipeLeft()
    {
        setChromeVisible(false);
    }

    @Override
    public void onFragmentAttached()
    {
        setChromeVisible(false);
    }

    @Override
    public void onSwipeRight()
    {
        setChromeVisible(true);
    }

    public void requestStoragePermission()
    {
        // Asks only when the permission is not already held; the answer arrives in
        // onRequestPermissionsResult.
        if (!PermissionHelper.hasPermission((Context) this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            PermissionHelper.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        switch (requestCode)
        {
            // Only request code 5 is handled; when granted, the download runs for the page current
            // at that moment, which may differ from the page where the button was tapped.
            case 5:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    downloadCurrentAttachment();
                }
                break;
            default:
                break;
        }
    }
}
