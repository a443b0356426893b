/*
 * Holds one user-defined stack: a name, three filter lists (from, to, keyword), a cover image, a
 * color, an icon, a folder count and a few identifiers. It can be built from a database cursor
 * row, where the lists are parsed from JSON text columns; from explicit values, where the lists
 * are turned into JSON through listToJson; or from a Parcel. Each list is kept both as an
 * ArrayList and as JSON text. Icons are held as drawable resource ids and map to and from stored
 * names through iconResourceFor and iconNameFor. Parcel reads and writes must follow the same
 * field order, and the cover is restored from the session by stackId instead of being parcelled.
 */
package com.garrobex.mobile.mail.data;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CustomStackData implements Parcelable
{
	public static final Parcelable.Creator<CustomStackData> CREATOR = new CustomStackDataCreator();
	/**
	 * Set only by the cursor constructor, the Parcel constructor or setStackId. The Parcel
	 * constructor needs it to look the cover up again.
	 */
	String stackId; 
	String name;
	int viewType;
	ArrayList<String> fromList;
	ArrayList<String> toList;
	ArrayList<String> keywordList;
    /**
     * JSON array text of fromList, as kept in the "froms" column. tosJson and keywordJson do the
     * same for the "tos" and "keyword" columns.
     */
    String fromsJson;
    String tosJson;
    String keywordJson;
    /**
     * Encoded image text. coverImage is the Bitmap decoded from it and is kept in step by
     * setCover.
     */
    String cover;
    Bitmap coverImage;
    int color;
    /**
     * Drawable resource id, or 0 for no icon.
     */
    int icon;
    int folderCount;
    public int sortOrder = 0;
    String assetId;
    String query;
    long updated;
    
    /**
     * Leaves stackId, the JSON strings and cover null. Because the second assignment to viewType
     * wins, it ends as 7.
     */
    public CustomStackData()
    {
    	super();
    	name = "";
    	viewType = -1;
    	fromList = new ArrayList<String>();
    	toList = new ArrayList<String>();
    	keywordList = new ArrayList<String>();
    	color = Color.parseColor("#3f72d0");
    	icon = 0;
    	folderCount = 0;
    	viewType = 7;
    }
    public CustomStackData(Cursor cursor)
    {
    	// If any column read throws, for example when Color.parseColor rejects the stored color
    	// text, the exception is printed and the rest of this block is skipped. The fields that
    	// were not reached keep their defaults (null or 0), and the list parsing below still runs
    	// on whatever JSON was read.
    	try
    	{
			this.stackId = cursor.getString(cursor.getColumnIndex("stack_id"));
			this.name =  cursor.getString(cursor.getColumnIndex("name"));	
			this.fromsJson =  cursor.getString(cursor.getColumnIndex("froms"));
			this.tosJson =  cursor.getString(cursor.getColumnIndex("tos"));
			this.keywordJson =  cursor.getString(cursor.getColumnIndex("keyword"));	
			this.viewType =  cursor.getInt(cursor.getColumnIndex("view_type"));		
			this.cover = cursor.getString(cursor.getColumnIndex("cover"));	
			this.updated = cursor.getLong(cursor.getColumnIndex("updated"));	
			this.assetId = cursor.getString(cursor.getColumnIndex("asset_id"));	
			
			// The cursor path crops the decoded cover to a circle. The other paths use
			// Utils.decodeCircularBitmap instead.
			if(!TextUtils.isEmpty(cover))
				this.coverImage = Utils.toCircleBitmap(Utils.decodeBase64Bitmap(cover));
			
			String colorStr =  cursor.getString(cursor.getColumnIndex("color"));	
			
			if(TextUtils.isEmpty(colorStr))
				this.color=Color.parseColor("#3f72d0");
			else
				this.color=Color.parseColor(colorStr);
			
	        // The column holds an icon name such as "art". iconResourceFor maps an empty name to 0
	        // and an unknown name to the smile drawable.
	        this.icon = iconResourceFor(cursor.getString(cursor.getColumnIndex("icon")));
	        this.query = cursor.getString(cursor.getColumnIndex("query"));
	        this.folderCount = cursor.getInt(cursor.getColumnIndex("folders"));
	        if(folderCount==0)
	        	folderCount=0;
		} 
    	catch (Exception e)
    	{
			e.printStackTrace();
		}
    	
    	
    	// Each list is rebuilt from its JSON. A parse error is logged, and the list keeps only the
    	// entries added before the failure. An empty or null JSON value is replaced by "[]", so
    	// after this constructor the JSON getters return "[]" instead of null.
    	this.fromList = new ArrayList<String>();
		
		if(!TextUtils.isEmpty(fromsJson))
		{
			 org.json.JSONArray array;
			 try
			 {
				array = new org.json.JSONArray(fromsJson);
				for(int i=0; i<array.length(); ++i)
				{
				     String rec = array.getString(i);
				     this.fromList.add(rec);
				}
			 } 
			 catch (JSONException e)
			 {
				Logger2.error("CustomStackData", "Error parsing from json "+fromsJson);
			 }
		}
		else
		{
			fromsJson = (new org.json.JSONArray()).toString();
		}
		
		// Same pattern as the from list, applied to the "tos" column.
		this.toList = new ArrayList<String>();
		
		if(!TextUtils.isEmpty(tosJson))
		{
			 org.json.JSONArray array;
			 try
			 {
				array = new org.json.JSONArray(tosJson);
				for(int i=0; i<array.length(); ++i)
				{
				     String rec = array.getString(i);
				     this.toList.add(rec);
				}
			 } 
			 catch (JSONException e)
			 {
				Logger2.error("CustomStackData", "Error parsing from json "+tosJson);
			 }
		}
		else
		{
			tosJson = (new org.json.JSONArray()).toString();
		}
		
		// Same pattern again, applied to the "keyword" column.
		this.keywordList = new ArrayList<String>();
		
		if(!TextUtils.isEmpty(keywordJson))
		{
			 org.json.JSONArray array;
			 try
			 {
				array = new org.json.JSONArray(keywordJson);
				for(int i=0; i<array.length(); ++i)
				{
				     String rec = array.getString(i);
				     this.keywordList.add(rec);
				}
			 } 
			 catch (JSONException e)
			 {
				Logger2.error("CustomStackData", "Error parsing from json "+keywordJson);
			 }
		}
		else
		{
			keywordJson = (new org.json.JSONArray()).toString();
		}
    	
    }
    
    /**
     * Reads fields in exactly the order writeToParcel writes them, with query first. Adding or
     * moving a field on one side only shifts every later read.
     */
    private CustomStackData(Parcel in)
    {
    	this.query = in.readString();
    	this.stackId = in.readString();
		this.name = in.readString();
		this.fromsJson = in.readString();
		this.tosJson = in.readString();
		this.keywordJson = in.readString();
		this.viewType= in.readInt();
		this.assetId = in.readString();
		// readStringList fills the list passed to it, so the list must exist before the call.
		this.fromList = new ArrayList<String>();
		in.readStringList(this.fromList);
		this.toList = new ArrayList<String>();
		in.readStringList(this.toList);
		this.keywordList = new ArrayList<String>();
		in.readStringList(this.keywordList);
		this.color = in.readInt();
		this.icon = in.readInt();
		this.folderCount = in.readInt();
		this.updated = in.readLong();
	
		// the cover is not parcelled; restore it from the stored stack
		if(!TextUtils.isEmpty(stackId))
		{
			// If the session holds no stack with this id, cover and coverImage stay null. setCover
			// also decodes coverImage.
			com.garrobex.mobile.mail.cards.CustomStackData internalStack = AppGlobals.getSession().getCustomStack(stackId);
			if(internalStack!=null)
			{
				this.setCover(internalStack.getCover());
			}
		}
    }
    
    
    /**
     * listToJson sorts each list it is given in place, so the caller's lists come back sorted. The
     * copies made below are taken after that sort. For example, fromList ["b","a"] becomes
     * ["a","b"] and fromsJson becomes ["a","b"]. Null lists give "[]" and empty copies. stackId,
     * query and updated are left unset.
     */
    public CustomStackData(String name,int viewType,ArrayList<String> fromList,ArrayList<String>toList,ArrayList<String> keywordList,String cover,String assetId,int color,int icon,int folderCount)
    {
    	this.name = name;
    	this.viewType = viewType;
		this.fromList = fromList;
		this.color = color;
		this.icon = icon;
		this.fromsJson= listToJson(fromList);
		this.tosJson= listToJson(toList);
		this.keywordJson= listToJson(keywordList);
		this.cover=cover;
		if(!TextUtils.isEmpty(this.cover))			
			coverImage = Utils.decodeCircularBitmap(this.cover); 
		
		this.assetId = assetId;
		this.fromList = fromList!=null?new ArrayList<String>(fromList):new ArrayList<String>();
		this.toList = toList!=null?new ArrayList<String>(toList):new ArrayList<String>();
		this.keywordList = keywordList!=null?new ArrayList<String>(keywordList):new ArrayList<String>();
		this.folderCount = folderCount;
    }
    
    public String getStackId(){
		return stackId;
	}
    public String getName(){
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getFromsJson() {
		return fromsJson;
	}
	public String getTosJson() {
		return tosJson;
	}
	public String getKeywordJson() {
		return keywordJson;
	}
	public String getCover() {
		return cover;
	}	
	/**
	 * Decodes cover again on every call and does not crop it, unlike the cached coverImage.
	 */
	public Bitmap getCoverBitmap(){
		return Utils.decodeBase64Bitmap(cover);
	}	
	public Bitmap getCoverImage() {
		return coverImage;
	}
	
	public int getViewType() {
		return viewType;
	}
	public int getColor() {
		return color;
	}
	public int getIcon() {
		return icon;
	}
	
	
	public String getQuery() {
		return query;
	}
	
	public void setViewType(int viewType) {
		this.viewType = viewType;
	}
	public ArrayList<String> getFromList() {
		return fromList;
	}
	
	/**
	 * Stores the given list itself, not a copy, and leaves fromsJson as it was. The same holds for
	 * setToList and setKeywordList.
	 */
	public void setFromList(ArrayList<String> fromList) {
		this.fromList = fromList;
	}
	public ArrayList<String> getToList() {
		return toList;
	}
	public void setToList(ArrayList<String> toList) {
		this.toList = toList;
	}
	public ArrayList<String> getKeywordList() {
		return keywordList;
	}
	public void setKeywordList(ArrayList<String> keywordList) {
		this.keywordList = keywordList;
	}
	
	public void setIcon(int icon) {
		this.icon = icon;
	}
	/**
	 * A null or empty cover clears coverImage, so the two fields cannot disagree after this call.
	 */
	public void setCover(String cover) {
		this.cover = cover;
		
		if(!TextUtils.isEmpty(this.cover))
			coverImage = Utils.decodeCircularBitmap(this.cover); 
		else
			coverImage = null;
		
	}
	/**
	 * Replaces only the bitmap. The cover text, which getCoverBitmap and the Parcel constructor
	 * rely on, is not changed.
	 */
	public void setCoverImage(Bitmap coverImage) {
		this.coverImage = coverImage;
	}
	
	public void setFolderCount(int folderCount) {
		this.folderCount = folderCount;
	}
	
	public int getFolderCount() {
		return folderCount;
	}
	
	public void setColor(int color) {
		this.color = color;
	}
	
	public String getAssetId() {
		return assetId;
	}

	public void setAssetId(String assetId) {
		this.assetId = assetId;
	}
	
	public void setStackId(String stackId)
	{
		this.stackId= stackId;
	}
	

	/**
	 * Sorts the caller's list in place before converting it. For example, ["zed","amy"] is left as
	 * ["amy","zed"] and returns ["amy","zed"]. A null list returns "[]".
	 */
	public static String listToJson(List<String> list)
	{
		if(list!=null)
			Collections.sort(list);
		
		JSONArray array = list!=null? new JSONArray(list):new JSONArray();
		return array.toString();		
	}
	
	public long getUpdated() 
	{
		return updated;
	}
	
	/**
	 * True when at least one of the three lists has an entry. Null lists count as empty.
	 */
	public boolean hasItems()
	{
		boolean fromListEmpty = fromList==null || fromList.isEmpty();
		boolean toListEmpty = toList==null || toList.isEmpty();
		boolean keywordListEmpty = keywordList==null || keywordList.isEmpty();
		
		return !(fromListEmpty && toListEmpty && keywordListEmpty);
	}

	/**
	 * Reverse of iconResourceFor for the names it knows, so a name and its id survive a round
	 * trip. 0 gives null, and any other unknown id gives "smile".
	 */
	public static String iconNameFor(int iconResource)
	{
		String iconStr = null;
		
		if(iconResource==0)
			iconStr = null;
		else if(iconResource==R.drawable.icon_stack_smile)
			iconStr = "smile";
		else if(iconResource==R.drawable.icon_stack_art)
			iconStr = "art";
		else if(iconResource==R.drawable.icon_stack_flower)
			iconStr = "flower";
		else if(iconResource==R.drawable.icon_stack_heart)
			iconStr = "heart";
		else if(iconResource==R.drawable.icon_stack_house)
			iconStr = "house";
		else if(iconResource==R.drawable.icon_stack_girl)
			iconStr = "girl";
		else if(iconResource==R.drawable.icon_stack_boy)
			iconStr = "boy";
		else if(iconResource==R.drawable.icon_stack_work)
			iconStr = "work";
		else if(iconResource==R.drawable.icon_stack_family)
			iconStr = "family";
		else if(iconResource==R.drawable.icon_stack_friends)
			iconStr = "friends";
		else if(iconResource==R.drawable.icon_stack_cat)
			iconStr = "cat";
		else if(iconResource==R.drawable.icon_stack_dog)
			iconStr = "dog";
		else if(iconResource==R.drawable.icon_stack_paws)
			iconStr = "paws";
		else if(iconResource==R.drawable.icon_stack_cake)
			iconStr = "cake";
		else if(iconResource==R.drawable.icon_stack_ticket)
			iconStr = "ticket";
		else if(iconResource==R.drawable.icon_stack_game)
			iconStr = "game";
		else if(iconResource==R.drawable.icon_stack_baseball)
			iconStr = "baseball";
		else if(iconResource==R.drawable.icon_stack_basketball)
			iconStr = "basketball";
		else if(iconResource==R.drawable.icon_stack_football)
			iconStr = "football";
		else if(iconResource==R.drawable.icon_stack_cafe)
			iconStr = "cafe";
		else if(iconResource==R.drawable.icon_stack_bar)
			iconStr = "bar";
		else if(iconResource==R.drawable.icon_stack_music)
			iconStr = "music";
		else if(iconResource==R.drawable.icon_stack_facebook)
			iconStr = "facebook";
		else if(iconResource==R.drawable.icon_stack_twitter)
			iconStr = "twitter";
		else if(iconResource==R.drawable.icon_stack_linkedin)
			iconStr = "linkedin";
		else 
			iconStr = "smile";
		
		return iconStr;
	}
	
	/**
	 * Starts from the smile drawable, so a name that matches no branch still gets that icon. Only
	 * a null or empty name gives 0, meaning no icon.
	 */
	public static int iconResourceFor(String stackIcon)
	{
		int iconResourceId = R.drawable.icon_stack_smile;
		
		if(TextUtils.isEmpty(stackIcon))
			iconResourceId=0;
		else if(stackIcon.equals("art"))
			iconResourceId = R.drawable.icon_stack_art;
		else if(stackIcon.equals("flower"))
			iconResourceId = R.drawable.icon_stack_flower;
		else if(stackIcon.equals("smile"))
			iconResourceId = R.drawable.icon_stack_smile;
		else if(stackIcon.equals("heart"))
			iconResourceId = R.drawable.icon_stack_heart;
		else if(stackIcon.equals("house"))
			iconResourceId = R.drawable.icon_stack_house;
		else if(stackIcon.equals("girl"))
			iconResourceId = R.drawable.icon_stack_girl;
		else if(stackIcon.equals("boy"))
			iconResourceId = R.drawable.icon_stack_boy;
		else if(stackIcon.equals("work"))
			iconResourceId = R.drawable.icon_stack_work;
		else if(stackIcon.equals("family"))
			iconResourceId = R.drawable.icon_stack_family;
		else if(stackIcon.equals("friends"))
			iconResourceId = R.drawable.icon_stack_friends;
		else if(stackIcon.equals("cat"))
			iconResourceId = R.drawable.icon_stack_cat;
		else if(stackIcon.equals("dog"))
			iconResourceId = R.drawable.icon_stack_dog;
		else if(stackIcon.equals("paws"))
			iconResourceId = R.drawable.icon_stack_paws;
		else if(stackIcon.equals("cake"))
			iconResourceId = R.drawable.icon_stack_cake;
		else if(stackIcon.equals("ticket"))
			iconResourceId = R.drawable.icon_stack_ticket;
		else if(stackIcon.equals("game"))
			iconResourceId = R.drawable.icon_stack_game;
		else if(stackIcon.equals("baseball"))
			iconResourceId = R.drawable.icon_stack_baseball;
		else if(stackIcon.equals("basketball"))
			iconResourceId = R.drawable.icon_stack_basketball;
		else if(stackIcon.equals("football"))
			iconResourceId = R.drawable.icon_stack_football;
		else if(stackIcon.equals("cafe"))
			iconResourceId = R.drawable.icon_stack_cafe;
		else if(stackIcon.equals("bar"))
			iconResourceId = R.drawable.icon_stack_bar;
		else if(stackIcon.equals("music"))
			iconResourceId = R.drawable.icon_stack_music;
		else if(stackIcon.equals("facebook"))
			iconResourceId = R.drawable.icon_stack_facebook;
		else if(stackIcon.equals("twitter"))
			iconResourceId = R.drawable.icon_stack_twitter;
		else if(stackIcon.equals("linkedin"))
			iconResourceId = R.drawable.icon_stack_linkedin;
		
		return iconResourceId;
	}


	@Override
	public int describeContents()
	{
		return 0;
	}


	/**
	 * Neither cover nor coverImage is written. A stack without a stackId, or one the session does
	 * not hold, arrives without a cover.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(this.query);
		out.writeString(this.stackId);
		out.writeString(this.name);
		out.writeString(this.fromsJson);
		out.writeString(this.tosJson);
		out.writeString(this.keywordJson);
		out.writeInt(this.viewType);
		out.writeString(this.assetId);
		out.writeStringList(this.fromList);
		out.writeStringList(this.toList);
		out.writeStringList(this.keywordList);
		out.writeInt(this.color);
		out.writeInt(this.icon);
		out.writeInt(this.folderCount);
		out.writeLong(updated);
	}

	static class CustomStackDataCreator implements Parcelable.Creator<CustomStackData>
	{
		@Override
		public CustomStackData createFromParcel(Parcel in)
		{
			return new CustomStackData(in);
		}

		@Override
		public CustomStackData[] newArray(int size)
		{
			return new CustomStackData[size];
		}
	}
}
