/*
 * Carries an asset record inside an attachment built with default superclass state, returning the
 * same record reference from its getter.
 */
package com.garrobex.mobile.mail.stack;

import com.garrobex.mobile.mailcore.data.AssetRecord;
import com.garrobex.mobile.mailcore.data.Attachment;

public class PhotoStackImageViewerData extends Attachment
{
	AssetRecord assetRecord;

	public PhotoStackImageViewerData(AssetRecord assetRecord)
	{
		super();
		this.assetRecord = assetRecord;
	}
	
	public AssetRecord getAssetRecord()
	{
		return assetRecord;
	}
}
