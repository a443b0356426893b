/*
 * Tracks photo attachments through download and shows their thumbnails. Three tables keyed by
 * download URL hold the state: resolveAssets fills pendingAssets with links the download manager
 * could not return at once, and enqueueDownloads fills queuedAssets, which processQueue drains
 * into cachedAssets. A listener registered on the session event bus by the constructor matches
 * download events against both tables and reports progress or completion to the AssetListener.
 * When the queue empties with something cached, cleanupCache hands the local files to the
 * attachment manager's shareFiles. Separately, loadAssetImage and loadCachedImage run an AsyncTask
 * that checks the bitmap cache and, on a miss, shows a placeholder and starts a Volley request
 * tracked in pendingViews.
 */
package com.garrobex.mobile.mail.stack;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.attachment.AttachmentDownloadManager;
import com.garrobex.mobile.mail.event.AttachmentDownloadEvent;
import com.garrobex.mobile.mail.image.PhotoStackThumbnailCache;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.models.MailServices;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.calendar.AttachmentLink;
import com.garrobex.mobile.mailcore.calendar.MailAttachment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class PhotoStackLoader 
{
	/**
	 * isAttached gates every image-task step. onProgress receives the number of links still queued
	 * or pending, and onAllLoaded fires when the relevant table empties.
	 */
	public interface AssetListener
	{
		public boolean isAttached();
		public void onAssetsReady();
		public void onProgress(int nPending);
		public void onAllLoaded();
		public void onDownloadEvent(AttachmentDownloadEvent evt);
	}
	
	public interface AssetImageCallback extends StackEventListener
	{
		public void onPreviewClick(MailAttachment asset);
		public void onPhotoClick(MailAttachment asset);
		public void bindImage(ImageView iv, MailAttachment asset);
	}
	
	/**
	 * Held weakly so the loader does not keep a context or UI listener alive. The getters return
	 * null once a referent is collected or after clear(), and most methods then do nothing.
	 */
	private WeakReference<Context> contextRef;
	private WeakReference<AssetListener> listenerRef;
	
	/**
	 * Links whose files are available, added by processQueue and by successful queued events;
	 * cleanupCache empties it.
	 */
	private Hashtable<String, AttachmentLink> cachedAssets = new Hashtable<String, AttachmentLink>();
	/**
	 * Links from enqueueDownloads that are still waiting. Assets sharing a download URL collapse
	 * to one entry because the URL is the key.
	 */
	private Hashtable<String, AttachmentLink> queuedAssets = new Hashtable<String, AttachmentLink>();
	/**
	 * Links from resolveAssets that the download manager did not return immediately; only the
	 * download listener removes them.
	 */
	private Hashtable<String, AttachmentLink> pendingAssets = new Hashtable<String, AttachmentLink>();
	/**
	 * Matches an event to a queued or pending link by URL key, equal account id and case-insensitive
	 * URL. Returns false when a non-empty table has no match; returns true if both tables are
	 * empty.
	 */
	EventListener<AttachmentDownloadEvent> downloadListener = new EventListener<AttachmentDownloadEvent>(AttachmentDownloadEvent.class)
	{
		@Override
		public boolean onEvent(AttachmentDownloadEvent evt)
		{
			final String stat = evt.getStatus();
			final String url = evt.getUrl();
			final AttachmentLink entry = evt.getAttachment();
			evt.getAttachment();
			boolean bDownloadEventMatched = true;
			
			AssetListener l = getListener();			
			// The queued branch runs only while queuedAssets has entries, so events arriving
			// before enqueueDownloads fall through.
			if( queuedAssets != null && !queuedAssets.isEmpty() && cachedAssets != null )
			{
				AttachmentLink matchLink = queuedAssets.get(url); 
				// The lookup is by exact URL key; the account id must also match that of the
				// event's link, and the stored download URL is compared ignoring case.
				if( (matchLink != null) && 
					(entry != null) &&
					(entry.getAccountId() == matchLink.getAccountId()) && 
					url.equalsIgnoreCase(matchLink.getDownloadUrl()) )
				{
					queuedAssets.remove(url);					
					// On the success status the event's own link, not the queued one, is
					// unselected and cached; with any other status the link is still removed from
					// the queue without being cached.
					if( stat == "DOWNLOAD_SUCCESSFUL" ) 
					{
						entry.setSelected(false);	
						cachedAssets.put(url, entry);
					}
					if(l != null)
					{
						l.onDownloadEvent(evt);
					}
					// Rechecks the rest of the queue, which may report onAllLoaded and run
					// cleanupCache once the queue is empty.
					processQueue(2);
				}
				else
				{
					bDownloadEventMatched = false;
				}
			}
			
			//Download require: download all the pending assets after being queued
			if( pendingAssets != null && !pendingAssets.isEmpty() )
			{
				AttachmentLink matchLink = pendingAssets.get(url);				
				if( (matchLink != null) &&
					(entry != null) &&
					(entry.getAccountId() == matchLink.getAccountId()) &&
					url.equalsIgnoreCase(matchLink.getDownloadUrl()) )
				{
					pendingAssets.remove(url);
					if( stat == "DOWNLOAD_SUCCESSFUL" )
					{
						entry.setSelected(false);
					}					
					if(l != null)
					{
						if( l != null )
						{
							l.onDownloadEvent(evt);
						}
						// For example, with 3 pending links one matching event leads to
						// onProgress(2), and the third match leads to onAllLoaded.
						if( pendingAssets.isEmpty() )
						{
							l.onAllLoaded();
						}
						else
						{
							l.onProgress(pendingAssets.size());
						}
					}
				}
				else
				{
					bDownloadEventMatched = false;
				}
			}			
			// The pending branch overwrites the flag, so a match in the queue followed by a miss
			// in a non-empty pending table still returns false.
			return bDownloadEventMatched;
		}
	};
	
	RequestQueue requestQueue = null;
	PhotoStackThumbnailCache bitmapCache = null;
	/**
	 * Maps an image key to the view waiting on an in-flight Volley request, so binding the same
	 * key again retargets the view instead of starting a second request.
	 */
	Hashtable<String, PendingImage> pendingViews = new Hashtable<String, PendingImage>();
	
	private class PendingImage
	{
		public PendingImage(String url, WeakReference<ImageView> viewRef)
		{
			this.url = url;
			this.viewRef = viewRef;
		}
		
		private String url;
		public ImageView getView() 
		{
			return viewRef != null ? viewRef.get() : null;
		}
		/**
		 * Replaces the target view, so the response is drawn into the view most recently bound to
		 * this key.
		 */
		public void setView(WeakReference<ImageView> viewRef) 
		{
			this.viewRef = viewRef;
		}
		private WeakReference<ImageView> viewRef;
	}
	
	public PhotoStackLoader(Context context, AssetListener listener)
	{
		contextRef = new WeakReference<Context>(context);
		listenerRef = new WeakReference<AssetListener>(listener);
		// Events can arrive from this point on; while the tables are empty they are ignored.
		AppGlobals.getSession().getEventBus().addListener(downloadListener);
	}
	
	public void clear()
	{
		// After this, requestQueue and bitmapCache are set again by the next AssetImageLoadTask
		// constructor, but the context and listener references are not restored.
		AppGlobals.getSession().getEventBus().removeListener(downloadListener);
		contextRef = null;
		listenerRef = null;
		cachedAssets.clear();
		queuedAssets.clear();	
		pendingAssets.clear();
		pendingViews.clear();
		requestQueue = null;
		bitmapCache = null;		
	}
	
	private Context getContext()
	{		
		return contextRef != null ? contextRef.get() : null; 
	}
	
	private AssetListener getListener()
	{		
		return listenerRef != null ? listenerRef.get() : null; 
	}
	
	/**
	 * Clears pendingAssets first, so links from an earlier call are dropped. Each asset becomes a
	 * link passed to the download manager with the caller's download flag. A non-null result is
	 * reported straight to the listener, and a null result is stored as pending.
	 */
	public void resolveAssets(ArrayList<MailAttachment> assets, boolean download)
	{		
		Context context = getContext();
		AssetListener l = getListener();
		pendingAssets.clear();
		if( context != null && l != null )
		{	
			AttachmentDownloadManager adm = AttachmentDownloadManager.getInstance();
			if( assets != null && !assets.isEmpty() )
			{			
				for( MailAttachment asset : assets )
				{	
					AttachmentLink entry = new AttachmentLink();
					entry.setLabel( asset.getFileName() );				
					entry.setPartId( asset.getSourcePart() );
					entry.setSize( asset.getGroupId() );
					// The link carries the account id; event matching and
					// AssetImageRequest.getAccountId read it back.
					entry.setAccountId( asset.getAccountId() );
					entry.setDownloadUrl( asset.getPartUrl() );
					// download image 			
					AttachmentLink backed = adm.downloadAttachment2(context, entry, entry.getAccountId(), download);
					// download succeeded
					if( backed != null)
					{
						// This event goes only to the listener and is not posted to the bus, so
						// downloadListener never sees it.
						AttachmentDownloadEvent downloadEvent = new AttachmentDownloadEvent("DOWNLOAD_SUCCESSFUL", asset.getPartUrl(), backed, "");						
						l.onDownloadEvent(downloadEvent);
					}
					else
					{
						pendingAssets.put(entry.getDownloadUrl(), entry);
					}
				}
			}
			
			// onAssetsReady is called only when at least one link is left pending.
			if( !pendingAssets.isEmpty() )
			{
				l.onAssetsReady();
			}
		}
	}
		
	/**
	 * Returns false only when the size limit is reached, with nothing queued and no listener call.
	 * It returns true for a null context or listener and for a null or empty list. cachedAssets
	 * and queuedAssets are cleared before any of these checks.
	 */
	public boolean enqueueDownloads(ArrayList<MailAttachment> assets) 
	{
		boolean bStatus = false;
		Context context = getContext();
		AssetListener l = getListener();
		cachedAssets.clear();
		queuedAssets.clear();		
		if( context != null && l != null )
		{
    		int accumulatedSize = 0;
			
			if( assets != null && !assets.isEmpty() )
			{				
				// give up once the encoded total size reaches 24 MB
				for( MailAttachment asset : assets )
				{
					// The limit is checked after each addition, so if the converted total of the
					// first two assets already reaches 24 * 1024 * 1024 = 25,165,824, later assets
					// are never examined.
					accumulatedSize += asset.getSize();
					// The conversion is applied to the raw running total, so each size is
					// converted only once.
					int encodedSize = (int) Utils.getBase64Length(accumulatedSize);
					if( Utils.isSizeAtLeast(encodedSize, 24 * 1024 * 1024)) 
					{
						// fallback
						return bStatus;
					}
				}
				
				// Called only after the whole list has passed the size check.
				l.onAssetsReady();
				
				// put assets to queue
				for( MailAttachment asset : assets )
				{
					AttachmentLink entry = new AttachmentLink();
					entry.setLabel( asset.getFileName());
					entry.setPartId( asset.getSourcePart());
					entry.setSize( asset.getGroupId());
					entry.setAccountId( asset.getAccountId());
					entry.setDownloadUrl( asset.getPartUrl());
					queuedAssets.put(entry.getDownloadUrl(), entry);
				}		
				
				// Runs synchronously in this call, so listener callbacks can fire before
				// enqueueDownloads returns.
				processQueue( 2 );
				bStatus = true;				
			}
			else
			{
				bStatus = true;
			}
		}
		else
		{
			bStatus = true;
		}
		return bStatus;
	}
	
	// queue should already be set --> 
	// stops after MAX_SIMULTANEOUS_DOWNLOADS queued assets still have to be fetched
	private synchronized void processQueue(int MAX_SIMULTANEOUS_DOWNLOADS) 
	{
		Context context = getContext();
		AssetListener l = getListener();		
		if( context != null && l != null && queuedAssets != null && !queuedAssets.isEmpty() )
		{
    		int downloadCount = 0;    		
			
			AttachmentDownloadManager adm = AttachmentDownloadManager.getInstance();
			Iterator<Map.Entry<String, AttachmentLink>> iter = queuedAssets.entrySet().iterator();
	        while (iter.hasNext()) 
	        {
	            Map.Entry<String, AttachmentLink> pairs = iter.next();
	            final AttachmentLink link = pairs.getValue();
	            // Selected links are skipped and do not count toward the limit.
	            if( link != null && !link.isSelected() ) 
	            {
	            	AttachmentLink backed = adm.downloadAttachment2(context, link, link.getAccountId(), false);
		    		if( backed != null ) 
		    		{
		    			// image is cached now
		    			backed.setSelected(false);
		    			cachedAssets.put(backed.getDownloadUrl(), backed);
		    			// Removing through the iterator keeps the walk valid; calling
		    			// queuedAssets.remove here would make the fail-fast iterator throw
		    			// ConcurrentModificationException.
		    			iter.remove(); // remove from queue
		    		}
		    		else
		    		{
		    			downloadCount += 1;
		                if( downloadCount >= MAX_SIMULTANEOUS_DOWNLOADS )
		                {
		                	break;
		                }
		    		}
	            }
	        } 	
		}
		
		// Reporting runs even when the context is gone. An empty queue with cached links gives
		// onAllLoaded and then cleanupCache, a non-empty queue gives onProgress, and both tables
		// empty gives onAllLoaded with no cleanup.
		if( l != null )
        {
			if( queuedAssets != null && queuedAssets.isEmpty() && cachedAssets != null && !cachedAssets.isEmpty() )
			{
        		l.onAllLoaded();    			
        		cleanupCache();
			}
			else if( queuedAssets != null && !queuedAssets.isEmpty() )
			{	        	
				l.onProgress(queuedAssets.size());
			}
			else
			{
				l.onAllLoaded();
			}
        }
	}
	
    /**
     * Asks the download manager again for each cached link and collects the existing file at the
     * alias path of each result. Links with no result, an empty path or a missing file are left
     * out. If an exception occurs before the clear, cachedAssets keeps its entries.
     */
    public void cleanupCache()
    {
    	Context context = getContext();
    	AssetListener l = getListener();
    	if( context != null && l != null )
    	{
    		try
	    	{
	    		ArrayList<File> files = new ArrayList<File>();
	    		
	    		AttachmentDownloadManager adm = AttachmentDownloadManager.getInstance();
	    		Enumeration<AttachmentLink> cachedEntries = cachedAssets.elements();
	    		while( cachedEntries.hasMoreElements() )
	    		{
	    			AttachmentLink entry = cachedEntries.nextElement();
	    			if( entry != null )
	    			{
	    				AttachmentLink backed = adm.downloadAttachment2(context, entry, entry.getAccountId(), false);
	    				if( backed != null )
	    				{
	    					String path = backed.getAlias();
	    					if( !TextUtils.isEmpty(path) )
	    					{
	    						File f = new File(path);
	    						if( f.exists() ) 
	    						{
	    							files.add(f);	    		    				
	    						}
	    					}
	    				}
	    			}
	    		}
    			
	    		cachedAssets.clear();
	    		
	    		// The file list may be empty.
	    		AppGlobals.getSession().getAttachmentManager().shareFiles(files, context);
	    	}
	    	catch(Exception ex)
	    	{
	    		ex.printStackTrace();
	    		Utils.logException(ex);
	    	}
    	}    	    	
    }
    
    /**
     * No tag is set here, so the caller must already have tagged the view with the attachment's
     * content id; otherwise the view counts as stale and the task does nothing.
     */
    public void loadAssetImage(ImageView imageView, MailAttachment asset, int placeholderRes, AssetListener listener)
    {
    	AssetImageRequest imageRequest = new AssetImageRequest(AssetImageRequest.TYPE_ATTACHMENT, asset, null);
    	AssetImageLoadTask loadTask = new AssetImageLoadTask(imageView, imageRequest, placeholderRes, listener);
    	loadTask.execute();
    }
    
    /**
     * Tags the view with the same key the task computes, so the staleness check passes for this
     * call.
     */
    public void loadCachedImage(ImageView imageView, AttachmentLink attachment, int placeholderRes, AssetListener listener)
    {
    	AssetImageRequest imageRequest = new AssetImageRequest(AssetImageRequest.TYPE_ATTACHMENT_DOWNLOAD, null, attachment);
    	imageView.setTag(imageRequest.getUrl());
    	AssetImageLoadTask loadTask = new AssetImageLoadTask(imageView, imageRequest, placeholderRes, listener);
    	loadTask.execute();
    }
    
    /**
     * Returns null on a miss, before the cache is set, or on any error. On OutOfMemoryError it
     * also disables sync and requests garbage collection.
     */
    public synchronized Bitmap getCachedBitmap(String url)
    {
    	Bitmap bm = null;
	    try 
	    {  
	    	if (bitmapCache != null) 
	    	{
	    		bm = bitmapCache.get(url);
	    	}
	    }
	    catch (OutOfMemoryError e) 
	    {
	    	Logger2.error("AssetDownloadHelper", e.toString());
    		MailServices.getInstance().disableSync();
    		System.gc();
	    }
	    catch(Exception ex)
	    {
	    	ex.printStackTrace();
	    	Utils.logException(ex);
	    }
	    return bm;
    }

    // Describes the image to show, taken from either an attachment or a download link
    private class AssetImageRequest
    {
    	private int kind = TYPE_ATTACHMENT;
    	private static final int TYPE_ATTACHMENT = 1;
    	private static final int TYPE_ATTACHMENT_DOWNLOAD = 2;
    	private MailAttachment asset;
    	private AttachmentLink entry;
    	
    	public AssetImageRequest(int kind, MailAttachment asset, AttachmentLink entry)
    	{
    		this.asset = asset;
    		this.entry = entry;
    		this.kind = kind;
    	}
    	
    	/**
    	 * The key is the content id for an attachment, or for a link the cache prefix, falling
    	 * back to the download URL. Otherwise it is the empty string, which isViewStale always
    	 * treats as stale.
    	 */
    	public String getUrl()
    	{
    		String url = "";
    		if( kind == TYPE_ATTACHMENT && asset != null )
    		{
    			url = asset.getContentId();
    		}
    		else if( kind == TYPE_ATTACHMENT_DOWNLOAD && entry != null )
    		{
    			url = entry.getCachePrefix();
    			if (TextUtils.isEmpty(url)) {
    				url = entry.getDownloadUrl();
				}
    		}
    		return url;
    	}
    	
    	/**
    	 * The asset's account wins when both are set, and 0 is returned when neither is.
    	 */
    	public int getAccountId()
    	{
    		int accountId = 0;
    		if(asset != null)
    		{
    			accountId = asset.getAccountId();
    		}
    		else if(entry != null)
    		{
    			accountId = entry.getAccountId();
    		}
    		return accountId;
    	}
    }
    
    /**
     * doInBackground only checks the cache off the UI thread; onPostExecute decides between
     * showing the bitmap and starting a network request.
     */
    private class AssetImageLoadTask extends AsyncTask<Void, Void, Bitmap>
    {
    	AssetImageRequest imageRequest;
    	int placeholderRes = R.drawable.icon_photo_stack_default;
    	/**
    	 * Each task creates its own lock, so it excludes nothing across tasks; cross-task
    	 * exclusion comes from getCachedBitmap being synchronized on the loader.
    	 */
    	Object lock;
    	WeakReference<AssetListener> listenerRef;
    	WeakReference<ImageView> viewRef;
    	
    	@Override
    	protected Bitmap doInBackground(Void... params) 
    	{
    		return loadBitmap(params);
    	}
    	
        @Override
        protected void onPostExecute(Bitmap bitmap) 
        {
        	showBitmap(bitmap);        	
        }
        
    	public AssetImageLoadTask(ImageView view, AssetImageRequest imageRequest, int placeholderRes, AssetListener listener )
    	{
    		lock = new Object();
    		listenerRef = new WeakReference<AssetListener>(listener);
    		viewRef = new WeakReference<ImageView>(view);
    		
    		this.imageRequest = imageRequest;
			this.placeholderRes = placeholderRes;
    		
			// The queue and cache are shared fields of the loader, fetched lazily by whichever
			// task is created first.
			if (requestQueue == null) 
			{
				requestQueue = MailServices.getRequestQueue();
			}
			if (bitmapCache == null) {
				bitmapCache = MailServices.getCacheStore();				
			}		
    	}
    	
    	/**
    	 * The view's tag must be a String or null. A collected view yields an empty tag and so
    	 * counts as stale.
    	 */
    	private boolean isViewStale()
    	{
	    	String url = imageRequest.getUrl();
	    	ImageView vw = viewRef.get();
	    	String tag = vw != null ? (String)vw.getTag() : "";
    		return TextUtils.isEmpty(tag) || !tag.equalsIgnoreCase(url);
    	}
    	
    	boolean isListenerAlive()
    	{
    		AssetListener l = listenerRef != null ? listenerRef.get() : null;
    		// Also requires bitmapCache, so after clear() tasks do nothing until another task
    		// constructor sets it again.
    		return l != null && l.isAttached() && bitmapCache != null;
    	}
    	
    	protected Bitmap loadBitmap(Void... params)
    	{
    		Bitmap bm = null;    		
    		if( isListenerAlive() )
    		{
    			if( !isViewStale() )
    			{
			    	String url = imageRequest.getUrl();
			    	
			    	synchronized(lock)
			    	{
				    	bm = getCachedBitmap(url);
			    	}
    			}
    		}
	    	
    		return bm;
	    }
    	
    	protected void showBitmap(Bitmap bitmap)
    	{
    		// Liveness and staleness are checked again on the UI thread because the view may have
    		// been rebound while the cache lookup ran.
    		if( isListenerAlive() )
    		{
		    	ImageView imageView = viewRef.get();    	
		    	if( imageView != null && !isViewStale() )
		    	{
		    		clearViewAnimation(imageView);
			    	// bitmap == null --> Download
			    	if ( bitmap != null )
			    	{
			    		imageView.setScaleType(ScaleType.CENTER_CROP);
			    		if(imageView.getVisibility() != View.VISIBLE)
						{
			    			imageView.setVisibility(View.VISIBLE);
						}						
			    		imageView.setImageBitmap(bitmap);
			    	}
			    	else
			    	{
				    	final String url = imageRequest.getUrl();	
				    	
				    	imageView.setScaleType(ScaleType.CENTER_INSIDE);
				    	imageView.setImageResource(placeholderRes);    	
	
		                WeakReference<ImageView> cachedViewRef = viewRef;
		                // An existing entry means a request for this key is already in flight, so
		                // only its target view changes.
		                PendingImage pendingImage = pendingViews.get(url);
		                // Since there is a valid download in place for this ImageView, just modify WeakRef:
		                if( pendingImage != null )
		                {
		                    pendingImage.setView(cachedViewRef);
		                }                
		                else
		                {	    
		                	final String userAgent = AppGlobals.getSession().getUserAgent();
		                	String targetUrl = Utils.getUrlIfTgIsNeeded(url, AppGlobals.getSession().getAccountManager().findAccountById(imageRequest.getAccountId()));

		                	try
		                	{
		                		if( !TextUtils.isEmpty(targetUrl) ) 
		                		{
				                	// Queue up a new download:
				                	ImageRequest request = new ImageRequest(targetUrl, 
				                			new Response.Listener<Bitmap>() 
				                	{
				                		@Override
				                		public void onResponse(Bitmap response) 
				                		{
				                			if( isListenerAlive() )
				                			{
					                            // The response looks up the pending entry by the
					                            // request's key and removes it. The tag is checked
					                            // again because the view may now show a different
					                            // key.
					                            final String urlKey = imageRequest.getUrl();
					                            PendingImage pendingImage = pendingViews.remove(urlKey);	                            
					                            if(response != null && pendingImage != null)
					                            {	                            		                            	
					                            	Bitmap cachedMap = bitmapCache.put(urlKey, response);
					                                ImageView iv = pendingImage.getView();
					                                String tag = iv != null ? (String)iv.getTag() : "";
					                                if(!TextUtils.isEmpty(tag) && tag.equalsIgnoreCase(urlKey))                                        
					                                {
					                                	iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
						                				// Hidden before fadeIn, whose end listener makes the
						                				// view visible again.
						                				iv.setVisibility(View.INVISIBLE);
					                                    iv.setImageBitmap(cachedMap);
					                                    fadeIn(iv);
					                                }
					                            }	
				                			}
				                		}
				                	}, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() 
				                	{
				                		@Override
				                		public void onErrorResponse(VolleyError error) 
				                		{
				                			if( isListenerAlive() )
				                			{				                			
					                            final String urlKey = imageRequest.getUrl();
					                            // Removing the entry lets a later bind for this key
					                            // start a new request; the placeholder stays.
					                            pendingViews.remove(urlKey);
					                            Logger2.error("asyncSetIamgeToView:onErrorResponse()," + error.getMessage() + 
						                            	", url:" + urlKey +
				                            			", cachedViewRef:" + String.valueOf(cachedViewRef),
				                            			"VolleyError:" + (error.networkResponse != null ? ("networkResponse:" + error.networkResponse.statusCode) : error.getMessage())
						                            	);
				                			}                    			
				                		}
				                	}) 	{
				                        @Override
				                        public Map<String, String> getHeaders() {
				                            Map<String, String> headers = new HashMap<String, String>();
				                            // Uses the headers of the account found by id, then
				                            // sets User-Agent when the session has one.
				                            headers.putAll(AppGlobals.getSession().getAccountManager().findAccountById(imageRequest.getAccountId()).getHeaders());
				                            
				                            if(!TextUtils.isEmpty(userAgent)) {
				                                headers.put("User-Agent", userAgent);
				                            }
				                                                         
				                            return headers;
				                        }
				                	};
				                	
				            		// Registered before the request is queued, so a bind for the
				            		// same key arriving meanwhile finds it and only retargets.
				            		PendingImage newPendingImage = new PendingImage(url, cachedViewRef);
				            		pendingViews.put(url, newPendingImage);
				            		requestQueue.add(request);
		                		}
		                	}
		                	catch(Exception e)
		                	{
		                		String cause = e.getMessage() + ", the url in use:" + targetUrl;
		                		Utils.logException(new Exception(cause, e));
		                	}
		                }
			    	}
		    	}
    		}
	    }
    	
        @Override
        public void onCancelled() {
        	super.onCancelled();
        }
        
        // stop any animation still running on the view
        void clearViewAnimation(ImageView view)
        {
        	// Cancels a fade left over from an earlier bind so that it does not keep running over
        	// the new image.
        	if (view.getAnimation() != null) {
        		view.clearAnimation();
			}
        }
        
        /**
         * Fades from 0 to 1 alpha over 300 ms and keeps the final state; when it ends, the
         * animation is cleared and the view is set visible.
         */
        void fadeIn(ImageView view)
        {
        	AlphaAnimation fadeIn = new AlphaAnimation(0f,1f);

        	fadeIn.setDuration(300L);
        	fadeIn.setFillAfter(true);

        	Interpolator fadeInInterpolator = new AccelerateDecelerateInterpolator();
        	fadeIn.setInterpolator(fadeInInterpolator);
        	
        	fadeIn.setAnimationListener(new Animation.AnimationListener() 
        	{
        		public void onAnimationStart(Animation animation) {}
        		public void onAnimationEnd(Animation animation) 
        		{
        			view.clearAnimation();
        			view.setVisibility(View.VISIBLE);
        		}				
        		public void onAnimationRepeat(Animation animation) {}				
        	});
        	
        	view.startAnimation(fadeIn);
        }
    }
}
