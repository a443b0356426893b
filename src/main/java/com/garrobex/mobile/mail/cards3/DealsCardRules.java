/*
 * Binds a deal offer into a card's views. The two public entry points, one for a group of deals
 * and one for a single deal, both call bindDealDetails to fill the text rows, star icons and
 * dividers, then bindDealActions to set the theme, action button label, click targets, dashboard
 * image, menu item and attribution. Each text row is shown only when its offer field is non-empty,
 * and most shown values are also recorded in the holder's issues list through addDealDetail. Image
 * URLs are built with a width and height held in static fields that initImageSize sets from the
 * screen; before that call they are zero.
 */
package com.garrobex.mobile.mail.cards3;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.View;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards.FolderGroup.FolderKey;
import com.garrobex.mobile.mail.cards2.CalendarItem;
import com.garrobex.mobile.mail.cards2.CardSummary;
import com.garrobex.mobile.mail.cards2.DealCard2;
import com.garrobex.mobile.mail.cards2.OfferInfo;
import com.garrobex.mobile.mail.cards2.ReservationGroupCard;
import com.garrobex.mobile.mail.ui.cards.CardMenuItem;
import com.garrobex.mobile.mail.utils.CardUtils;
import com.garrobex.mobile.mail.utils.ImageUrlSigner;
import com.garrobex.mobile.mail.utils.ImageUtils;
import com.garrobex.mobile.mail.utils.ThemeManager;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.widget.CardTableLayout;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.text.NumberFormat;
import java.util.ArrayList;

public class DealsCardRules
{
    
    /**
     * Pixel width passed to the image URL signer. It is set only by initImageSize and is shared by
     * every card bound after that; it is 0 until then.
     */
    private static int imageWidth = 0;
    private static int imageHeight = 0; 
    
    /**
     *  Bind multiple deals card CTA forward deals card details
     * 
     * @param context
     * @param holder
     * @param rows
     */
    public static void bindMultiDealCard( Context context, ReservationGroupCard dealGroup , CardTableLayout extraView, MessageRecord message , final CarRentalViewHolder holder, CarRentalRowViews rows, boolean clickDisabled )
    {
        // A null group binds nothing and leaves every view as it was.
        if( dealGroup != null )
        {
            // Only the selected deal's fields fill the rows. bindDealActions gets the whole group
            // so it can count the deals besides the selected one.
            DealCard2 selectedDeal = dealGroup.getSelected();
            bindDealDetails( selectedDeal, context, extraView, holder, rows );
            bindDealActions( context, dealGroup, message, holder, rows, clickDisabled );
        }
    }
    
    
    /**
     * Bind the single deals card CTA forward deals card details
     * 
     * @param context
     * @param holder
     * @param rows
     */
    public static void bindSingleDealCard( Context context, DealCard2 airline , CardTableLayout extraView, MessageRecord message, CarRentalViewHolder holder, CarRentalRowViews rows, boolean clickDisabled )
    {
        // The single deal is passed as the CalendarItem, so bindDealActions takes its non-group
        // branch and casts it back to DealCard2.
        bindDealDetails( airline, context, extraView, holder, rows );
        bindDealActions( context, airline, message, holder, rows, clickDisabled );
    }


    /**
     * Skips null or empty values, so callers can pass optional offer fields straight through.
     * Otherwise it records the value under the "Deal" type with the localized label for
     * fieldResId, through CardUtils.addFieldIfAbsent.
     */
    private static void addDealDetail(Context context, int fieldResId, CharSequence fieldValue, ArrayList<FolderKey> issues)
    {
        if( !TextUtils.isEmpty(fieldValue) )
            CardUtils.addFieldIfAbsent(issues , "Deal", context.getResources().getString( fieldResId ) , "fieldValue", fieldValue.toString());
        
    }
    
    
    private static void bindDealDetails( DealCard2 deal, Context context, CardTableLayout extraView,  final CarRentalViewHolder holder, CarRentalRowViews rows )
    {
        // A null deal, or a deal with a null offer, changes no view visibility, so the rows keep
        // whatever they showed before.
        if (null != deal)
        {
            OfferInfo offerInfo = deal.getOffer();

            if( offerInfo != null )
            {
                //Product Name 
                String productName = offerInfo.getName();
                if( !TextUtils.isEmpty( productName ) )
                {
                    rows.primaryText.setVisibility(View.VISIBLE);
                    rows.primaryText.setText( productName );
                    addDealDetail(context, R.string.deal_name_issue, productName, holder.issues);
                }
                else
                    rows.primaryText.setVisibility(View.GONE);

                String sellerName = offerInfo.getSellerName();
                if( !TextUtils.isEmpty(sellerName) )
                {
                    rows.secondaryText.setVisibility(View.VISIBLE);
                    rows.secondaryText.setText( sellerName );
                    addDealDetail(context, R.string.deal_seller_issue, sellerName, holder.issues);
                }
                else
                    rows.secondaryText.setVisibility(View.GONE);

                String discount = offerInfo.getDiscount();
                String discountCode = offerInfo.getDiscountCode();
                long validThrough = offerInfo.getValidThrough();
                // Stays "" when validThrough is 0 or negative. hasValidThrough is later derived
                // from this string, so a non-positive date drops the "ends" part of the bottom
                // line.
                String validToString = "";
                if (validThrough > 0)
                {
                    validToString = CardUtils.formatDealDate(validThrough);
                    addDealDetail(context, R.string.deal_expiration_issue, validToString, holder.issues); 
                }

                boolean hasDiscount = !TextUtils.isEmpty( discount );
                boolean hasDiscountCode = !TextUtils.isEmpty( discountCode );
                boolean isReviewPresent = false;

                Double rating = offerInfo.getRating();
                int ratingCount = offerInfo.getRatingCount();
                String inventoryLevel = offerInfo.getInventoryLevel();

                //Construct Review
                StringBuilder reviewText = new StringBuilder();
                if (ratingCount > 0)
                {
                    // The displayed count uses locale grouping, for example 1234 becomes "1,234"
                    // in an English locale. The issues entry below records the raw digits "1234".
                    String strCount = NumberFormat.getNumberInstance( AppGlobals.getLocale()).format(ratingCount);        
                    reviewText.append( context.getResources().getString( R.string.deal_card_num_of_reviews, strCount ) );
                    addDealDetail(context, R.string.deal_review_issue, ""+ratingCount, holder.issues); 
                }
                if( !TextUtils.isEmpty(inventoryLevel) )
                {
                    // The comma separator is added only when the review-count text is already
                    // present, giving "<count text>, <inventory>". Inventory alone appears without
                    // a leading comma.
                    if( reviewText!=null && reviewText.length()>0 )
                    {    reviewText.append(", ");
                    }
                    reviewText.append( inventoryLevel ) ;
                    addDealDetail(context, R.string.deal_inventory_issue, inventoryLevel, holder.issues); 
                }


                if( TextUtils.isEmpty(reviewText) )
                {
                    reviewText.append("");
                }

                // The tertiary row is shown when either the review count or the inventory level
                // produced text. isReviewPresent then feeds the first divider.
                if( !TextUtils.isEmpty(reviewText))
                {
                    isReviewPresent = true;
                    rows.tertiaryText.setVisibility(View.VISIBLE);
                    rows.tertiaryText.setText(  reviewText);
                }
                else
                    rows.tertiaryText.setVisibility(View.GONE);


                //Star Rating 
                int starRating = (int) Math.floor(rating);
                int [] ratingImages                 = new int[5];
                final int starEmpty                 = R.drawable.deal_star_empty;
                final int starFull                  = R.drawable.deal_star_full;

                boolean isRatingsPresent = false;
                // starRating is the floor of the rating. For 3.4 it is 3: slots 0 to 2 are full,
                // slot 3 comes from starImageFor(3.4, 3), which is half because 3.4 >= 3.35, and
                // slot 4 is empty. A rating of 3.2 makes slot 3 empty, and 5.0 fills all five.
                if( rating > 0 )
                {
                    switch (starRating)
                    {
                    case 0:
                        ratingImages[0] = starImageFor(rating, starRating) ;
                        ratingImages[1] = starEmpty;
                        ratingImages[2] = starEmpty;
                        ratingImages[3] = starEmpty;
                        ratingImages[4] = starEmpty;
                        break;

                    case 1:
                        ratingImages[0] = starFull;
                        ratingImages[1] = starImageFor(rating, starRating);
                        ratingImages[2] = starEmpty;
                        ratingImages[3] = starEmpty;
                        ratingImages[4] = starEmpty;
                        break;

                    case 2:
                        ratingImages[0] = starFull;
                        ratingImages[1] = starFull;
                        ratingImages[2] = starImageFor(rating, starRating);
                        ratingImages[3] = starEmpty;
                        ratingImages[4] = starEmpty;
                        break;

                    case 3:
                        ratingImages[0] = starFull;
                        ratingImages[1] = starFull;
                        ratingImages[2] = starFull;
                        ratingImages[3] = starImageFor(rating, starRating);
                        ratingImages[4] = starEmpty;
                        break;

                    case 4:
                        ratingImages[0] = starFull;
                        ratingImages[1] = starFull;
                        ratingImages[2] = starFull;
                        ratingImages[3] = starFull;
                        ratingImages[4] = starImageFor(rating, starRating);
                        break;

                    case 5:
                        ratingImages[0] = starFull;
                        ratingImages[1] = starFull;
                        ratingImages[2] = starFull;
                        ratingImages[3] = starFull;
                        ratingImages[4] = starFull;
                        break;
                        
                    default:
                        break;
                    }

                    //Update star rating
                    for (int i = 0; i < ratingImages.length; i++)
                    {
                        // rows.iconViews must hold at least five views, one for each array slot.
                        rows.iconViews[i].setImageResource(ratingImages[i]);
                    }
                    isRatingsPresent = true;
                    rows.secondDivider.setVisibility(View.VISIBLE);
                }
                else
                {
                    // With no positive rating the icons are not reset; only the second divider is
                    // hidden.
                    rows.secondDivider.setVisibility(View.GONE);
                }


                // The first divider shows when either the star row or the review text row is
                // present.
                if( isRatingsPresent || isReviewPresent)
                    rows.firstDivider.setVisibility(View.VISIBLE);
                else
                    rows.firstDivider.setVisibility(View.GONE);

                //Old Price
                String oldPrice = offerInfo.getMaxPrice();
                if( !TextUtils.isEmpty(oldPrice))
                {
                    SpannableString sString = new SpannableString(oldPrice);
                    // The strikethrough covers the whole old price string, so "$40" is drawn fully
                    // crossed out.
                    sString.setSpan(new StrikethroughSpan(), 0, oldPrice.length() , Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

                    rows.quinaryText.setVisibility(View.VISIBLE);
                    rows.quinaryText.setText(sString);
                    addDealDetail(context, R.string.deal_old_value_issue, oldPrice, holder.issues);
                }
                else
                    rows.quinaryText.setVisibility(View.GONE);


                //New Price
                String newPrice = offerInfo.getMinPrice();
                if( !TextUtils.isEmpty(newPrice))
                {
                    rows.quaternaryText.setVisibility(View.VISIBLE);
                    rows.quaternaryText.setText( newPrice  );
                    addDealDetail(context, R.string.deal_new_value_issue, newPrice, holder.issues);
                }
                else
                    rows.quaternaryText.setVisibility(View.GONE);

                // This flag is set from the presence of the new price alone; the two prices are
                // not compared.
                boolean hasPriceDifference = false;

                if( !TextUtils.isEmpty(newPrice) )
                {
                    hasPriceDifference = true;
                }

                boolean hasOldPrice = false;
                if( !TextUtils.isEmpty(oldPrice) )
                    hasOldPrice = true;

                boolean hasValidThrough = false;
                if( !TextUtils.isEmpty(validToString) )
                    hasValidThrough = true;

                //Create the end date and discount code
                {
                    StringBuilder endsText = new StringBuilder();
                    String endString = context.getResources().getString(R.string.deal_card_ends);

                    // When either price is shown, the bottom line holds only the discount and the
                    // expiry, and the discount code is neither shown nor recorded in issues. With
                    // discount "20% off" and date D this gives "20% off <ends> D". Without prices,
                    // parts are joined by two spaces: "20% off  <code label> SAVE  <ends> D".
                    if( hasPriceDifference || hasOldPrice )
                    {

                        if(hasDiscount)
                        {
                            endsText.append( discount );
                        }
                        if (hasValidThrough)
                        {
                            if( endsText.length() > 0 )
                                endsText.append(" ");

                            endsText.append( endString ).append(" ");
                            endsText.append(validToString);

                        }
                    }

                    else
                    {
                        if( hasDiscount)
                            endsText.append(discount);

                        if (hasDiscountCode )
                        {
                            String discountCodeText = context.getResources().getString(R.string.deal_card_code);

                            if( endsText.length() > 0 )
                                endsText.append("  ");

                            endsText.append(discountCodeText).append( " " + discountCode );
                            addDealDetail(context, R.string.deal_discount_issue, discountCode, holder.issues);

                        }

                        if( hasValidThrough)
                        {
                            if( endsText.length() > 0 )
                                endsText.append("  ");
                            endsText.append( endString ).append( " " + validToString );
                        }
                    }
                    
                    // An empty result, when there is no discount, code or expiry, hides the senary
                    // row.
                    if( !TextUtils.isEmpty(endsText) )
                    {
                        rows.senaryText.setVisibility(View.VISIBLE);
                        rows.senaryText.setText(endsText);
                    }
                    else
                        rows.senaryText.setVisibility(View.GONE);
                }
            }
        }
    }

    
    
    
    /**
     * Only picks the partial slot: it returns a half star when the rating exceeds its floor by at
     * least 0.35, otherwise an empty star. It never returns a full star. For example, (2.35, 2)
     * gives half and (2.34, 2) gives empty.
     */
    private static int starImageFor(double ratingValue, int ratingRound )
    {
        if( ratingValue >= (double) ratingRound + 0.35  )
        {
            //half filled star
            return R.drawable.deal_star_half;
        }
        else
        {
            //empty star
            return R.drawable.deal_star_empty;
        }

    }


    /**
     * Does nothing when holder is null. item must be a ReservationGroupCard or a DealCard2,
     * because any other type reaches the DealCard2 cast. message must be non-null wherever a
     * CardSummary is built.
     */
    public static void bindDealActions( Context context,  CalendarItem item , MessageRecord message , CarRentalViewHolder holder, CarRentalRowViews rowView, boolean clickDisabled )
    {
        if( holder != null )
        {
            // The same theme key is used for the card colour and icon and for the title accent
            // colour below.
            CardUtils.bindCardColorAndIcon( context, ThemeManager.getCardTitleColor(1001) , R.drawable.ic_card_deals , holder.rootView, holder.iconView );

            //Set Title text Color
            int deadlineCardTitleTextColorId = ThemeManager.getCardAccentColor(1001);
            holder.titleText.setTextColor( context.getResources().getColor(deadlineCardTitleTextColorId));

            //Dashboard mode or list view flag..
            boolean isDashboard = holder.mode == 2 ? true : false;

            int multipleDealCount = 0;
            int detailsActionsId  = R.string.card_action_view_details;
            OfferInfo offerInfo = null;

            if( item instanceof ReservationGroupCard )
            {
                ReservationGroupCard dealGroup = (ReservationGroupCard)item; 
                // Counts the deals besides the selected one, so a group of 4 gives 3. A group of 1
                // gives 0 and takes the single-deal branch, using the group's selected offer with
                // the "view all deals" label as fallback.
                multipleDealCount = dealGroup.getSize()-1;
                offerInfo = dealGroup.getSelected().getOffer();
                detailsActionsId = R.string.card_action_view_all_deals;
            }
            else
            {
                DealCard2 deal = (DealCard2)item;
                offerInfo = deal.getOffer();
            }

            String dealUrl = "";
            ArrayList<String> params = null;
            // In the single-deal case, a non-empty URL turns the button into "view deal" and makes
            // the whole card root open it. Without a URL, the button shows the details label and
            // the details click is disabled.
            if( multipleDealCount <= 0 )
            {
                //Single deal card
                //Launch the deal URL in views

                dealUrl = offerInfo!=null ? offerInfo.getUrl() : "";
                if( !TextUtils.isEmpty( dealUrl ) )
                {
                    holder.actionButton.setText( context.getResources().getString( R.string.card_action_view_deal ) );

                    if(offerInfo != null && !TextUtils.isEmpty(offerInfo.getOfferedBy()))
                    {
                        params= new ArrayList<String>();
                        params.add(offerInfo.getOfferedBy());
                    }

                    // The CardSummary carries the message aid, a label that tells dashboard from
                    // list, and the seller name list, which stays null when no offeredBy value
                    // exists. Here the root is bound whether or not clickDisabled is set.
                    CardUtils.bindDialOnClickWithAction( dealUrl, holder.rootView, context, holder.cardCallbacks, isDashboard , new CardSummary( message.getAid(), isDashboard ? "Deal Card in Dashboard - View Deal": "Deal Card in Message List - View Deal", params ) );
                }
                else
                {
                    holder.actionButton.setText( context.getResources().getString( detailsActionsId ) );
                    CardUtils.disableDetailsClick( detailsActionsId, holder.rootView);
                }

            }
            else
            {
                //Multiple deal card
                DealCard2 selectedDeal = ((ReservationGroupCard) item).getSelected();
                if( selectedDeal != null )
                {
                    OfferInfo offerInfo2 = selectedDeal.getOffer();
                    if( offerInfo2 != null )
                    {
                        dealUrl = offerInfo2.getUrl();
                        if(offerInfo2 != null && !TextUtils.isEmpty(offerInfo2.getOfferedBy()))
                        {
                            params= new ArrayList<String>();
                            params.add(offerInfo2.getOfferedBy());
                        }

                    }
                }

                // The dashboard shows a fixed label. The list shows a plural string built from the
                // extra-deal count, for example the quantity form for 3.
                if (isDashboard)
                {
                    holder.actionButton.setText( context.getResources().getString( R.string.card_action_view_all_deals ) );   
                }
                else
                {
                    holder.actionButton.setText( context.getResources().getQuantityString( R.plurals.deal_card_more_deals_text, multipleDealCount, multipleDealCount ) );                
                }

                // For groups, clickDisabled clears the root's listener and its click, focus and
                // long-click flags, so no handler set by an earlier bind remains.
                if( !clickDisabled )
                {
                    // Make View all deals clickable
                    CardUtils.bindClickWithAction( holder.shareHelper  , message,  holder.rootView, isDashboard, new CardSummary( message.getAid(), isDashboard ? "Deal Card in Dashboard - View More Deals": "Deal Card in Message List - View More Deals", params ) );
                }
                else
                {
                    holder.rootView.setOnClickListener(null);
                    holder.rootView.setClickable(false);
                    holder.rootView.setFocusable(false);
                    holder.rootView.setLongClickable(false);
                }
            }

            //Make view details clickable
            if(!clickDisabled && !TextUtils.isEmpty(dealUrl))
            {
                // The detail row opens the selected deal's URL. If clicks are disabled or there is
                // no URL, the row's listener and flags are cleared instead.
                CardUtils.bindDialOnClickWithAction( dealUrl, rowView.rootView, context, holder.cardCallbacks, isDashboard , new CardSummary( message.getAid(), isDashboard ? "Deal Card in Dashboard - View Deal": "Deal Card in Message List - View Deal", params ) );

            }
            else
            {
                rowView.rootView.setOnClickListener(null);
                rowView.rootView.setClickable(false);
                rowView.rootView.setFocusable(false);
                rowView.rootView.setLongClickable(false);

            }

            //Image
            if (holder.mode == 2)
            {
                // The image is loaded only in dashboard mode. A group uses its selected deal.
                DealCard2 deal = null;
                if( item instanceof ReservationGroupCard )
                {
                    deal = ((ReservationGroupCard)item).getSelected();
                }
                else
                {
                    deal = (DealCard2)item;
                }
                
                // The offer image is the primary URL and the deal's own image URL is the
                // lower-resolution fallback. Both pass through buildImageUrl, and the placeholder
                // drawable covers loading and failure.
                String cdnUrl = deal.getOffer().getImage();
                if(!TextUtils.isEmpty(cdnUrl))
                {
                    String mediumImageUrl = buildImageUrl(cdnUrl , context);
                    // buildImageUrl returns "" when signing throws, and in that case the image
                    // view is hidden rather than loaded.
                    if(!TextUtils.isEmpty(mediumImageUrl))
                    {
                        String lowResUrl = deal.getImageUrl();
                        String lowResImageUrl ="";
                        if(!TextUtils.isEmpty(lowResUrl))
                            lowResImageUrl = buildImageUrl(lowResUrl , context);
                        
                        ImageUtils.loadImageWithFallback(holder.mapView, mediumImageUrl , lowResImageUrl , R.drawable.ic_deals_placeholder);
                    }
                    else
                        holder.mapView.setVisibility(View.GONE);
                }
                else
                {
                    holder.mapView.setVisibility(View.GONE);
                }

            }
            else
            {
                holder.mapView.setVisibility(View.GONE);
            }
            
            // The menu item is appended on every call; this method does not clear the list.
            holder.menuItems.add(  new CardMenuItem(R.id.menu_action_open_message, context.getResources().getString( R.string.card_action_view_message )));
            // The status text is set only in list mode.
            if( !isDashboard )
                holder.statusText.setText(context.getResources().getString(R.string.deal_card_status_text));

            CardUtils.bindAttribution(item, holder.extraView);
        }
    }
    
    
    /**
     * Signs the URL with the static size from initImageSize. Any exception is caught and "" is
     * returned, which callers treat as "no image".
     */
    private static String buildImageUrl(String dealUrl, Context context)
    {
        Logger2.debug("DealsCardRules", "dealUrl "+dealUrl);
        ImageUrlSigner signer = new ImageUrlSigner();
        
        String imageUrlString = "";
        try
        {
            imageUrlString = signer.buildImageUrl(dealUrl, imageWidth, imageHeight );
            
            Logger2.error("DealsCardRules", "getDIMSNGUrl - width "+imageWidth+"height = "+imageHeight+" url "+imageUrlString);
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        
        return imageUrlString;
        
    }
    
    
    /**
     * Must run before images are bound, or the signer receives 0 by 0. A portrait phone uses the
     * full screen width in pixels and the portrait height dimension. Tablets and landscape use 600
     * dp, which is 1200 px at density 2, together with the landscape height dimension.
     */
    public static void initImageSize()
    {
        int rnImageWidth = 0;
        int rnImageHeight = 0;
        /** For portrait mode on phones, image width is screen width */
        if (Utils.isPortrait(AppGlobals.appContext) && !AppGlobals.isTabletDevice() )
        {
            rnImageWidth = Utils.getScreenSize(AppGlobals.appContext)[0];
            rnImageHeight = AppGlobals.appContext.getResources().getDimensionPixelSize(R.dimen.card_bing_image_height_port1);
                    
        }
        /** Otherwise, image width is 600dp, need to convert to pixels based on device dpi*/
        else
        {
            rnImageWidth = Utils.dpToPx(AppGlobals.appContext, 600);
            rnImageHeight =  AppGlobals.appContext.getResources().getDimensionPixelSize(R.dimen.card_bing_image_height_land);
        }
        // Both values are stored together, and every URL built after this call uses them until
        // initImageSize runs again.
        imageWidth = rnImageWidth;
        imageHeight = rnImageHeight;
        
    }


}
