/*
 * Maps a string key to a tile color. The resource-backed picker loads a color array once into
 * static fields and picks an entry by the key's hash, so equal keys always get equal colors.
 */
package com.garrobex.mobile.mail.ui.avatar;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.TextUtils;

import com.garrobex.mobile.altomail.R;

public interface TileColorPicker {
	public int colorFor(String key);
	
	static class ResourceTileColorPicker implements TileColorPicker {

	    /**
	     * Static, so every picker shares the palette loaded through the first instance's
	     * resources.
	     */
	    private static TypedArray colorPalette;
	    private static int paletteSize;
	    private static int defaultColor;

		
		public ResourceTileColorPicker(Resources res) {
	        if (colorPalette == null) {
	        	colorPalette = res.obtainTypedArray(R.array.letter_tile_colors);
	            paletteSize = colorPalette.length();
	            defaultColor = res.getColor(R.color.letter_tile_default_color);
	        }
		}

		@Override
		public int colorFor(String key) {
            int color = defaultColor;
            // A null or empty key gets the default color.
            if (!TextUtils.isEmpty(key)) {
                // A hash of -7 with 5 colors gives index 7 % 5 = 2.
                int index = Math.abs(key.hashCode()) % paletteSize;
                color = colorPalette.getColor(index, defaultColor);
            }
			return color;
		}
		
	}
	

}
