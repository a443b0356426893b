/*
 * Describes an image file (path, name, byte size and pixel dimensions) and works out how far to
 * downsample it for three target bounds. Each bound's factor and estimated decoded size is
 * computed on first use and cached. selectSample copies one of them into the current sampleSize
 * and byteSize. Only the base fields go into the parcel, so the cached samples are rebuilt on
 * demand after unparceling.
 */
package com.garrobex.mobile.mail.cards;

import android.os.Parcel;
import android.os.Parcelable;

public class ImageRef implements Parcelable {
	
	public static final Parcelable.Creator<ImageRef> CREATOR
    		= new Parcelable.Creator() {
		public ImageRef createFromParcel(Parcel in) {
			return readFromParcel(in);
		}
		
		public ImageRef[] newArray(int size) {
			return newArrayOf(size);
		}
			
		public ImageRef readFromParcel(Parcel in) {
			return new ImageRef(in);
		}
		
		public ImageRef[] newArrayOf(int size) {
			return new ImageRef[size];
		}
	};
	
	/**
	 * Pairs a power-of-two downsampling factor with the byte size expected at that factor.
	 */
	public class SampleSize {
		private int sampleSize;
		private long byteSize;
		
		public SampleSize(int size, long bytes) {
			this.sampleSize = size;
			this.byteSize = bytes;
		}
		
		public int getSampleSize() {
			return sampleSize;
		}
		
		public long getByteSize() {
			return byteSize;
		}
	};
	
	private String path;
	private String name;
	private long byteSize;
	/**
	 * Stays fixed after construction while selectSample may replace byteSize; the sample getters
	 * compute from this value.
	 */
	private long fileByteSize;
	private int width;
	private int height;
	private int sampleSize;
		
	private SampleSize largeSample;
	private SampleSize mediumSample;
	private SampleSize smallSample;
	
	public ImageRef(String path, String title, long byteSize, int width, int height) {
		this.path = path;
		this.name = title;
		this.byteSize = byteSize;
		this.fileByteSize = byteSize;
		this.width = width;
		this.height = height;
		this.sampleSize = 0;
		smallSample = null;
		mediumSample = null;
		largeSample = null;
	}	
	
	private ImageRef(Parcel in) {
		this.path = in.readString();
		this.name = in.readString();
		this.byteSize = in.readLong();
		// The parcel holds only the current byteSize, so it also becomes the base for any sample
		// computed on this copy; the cached samples start out null.
		this.fileByteSize = this.byteSize;
		this.width = in.readInt();
		this.height = in.readInt();
		this.sampleSize = in.readInt();
	}
	
	public String getPath() {
		return path;
	}
	
	public String getName() {
		return name;
	}
	
	public long getByteSize() {
		return byteSize;
	}
	
	public int getSampleSize() {
		return sampleSize;
	}
	
	/**
	 * Codes 114, 115 and 116 pick the small, medium and large sample; any other code leaves
	 * sampleSize and byteSize unchanged.
	 */
	public void selectSample(int newsize) {
		SampleSize selected = null;
		
		switch (newsize) {
			case 114 :
				selected = getSmallSample();
				break;
			case 115 :
				selected = getMediumSample();
				break;
			case 116 :
				selected = getLargeSample();
				break;		
		}
		
		if (selected != null) {
			sampleSize = selected.getSampleSize();
			byteSize = selected.getByteSize();
		}
	}
	
	/**
	 * Computed on first call from the file's original byte size, then cached.
	 */
	public SampleSize getSmallSample() {
		if (smallSample == null) {
			smallSample = computeSampleSize(width, height, 512, 384, this.fileByteSize);
		}
		return smallSample;
	}
	
	public SampleSize getMediumSample() {
		if (mediumSample == null) {
			mediumSample = computeSampleSize(width, height, 816, 612, this.fileByteSize);
		}
		
		return mediumSample;
	}
	
	public SampleSize getLargeSample() {
		if (largeSample == null) {
			largeSample = computeSampleSize(width, height, 1024, 768, this.fileByteSize);
		}
		return largeSample;
	}
	
	@Override
    public int describeContents() {
        return 0;
    }
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.path);
		out.writeString(this.name);
		out.writeLong(this.byteSize);
		out.writeInt(this.width);
		out.writeInt(this.height);
        out.writeInt(this.sampleSize);
	}
	
	
    /**
     * Halves both dimensions, then doubles the factor while both halves divided by it still exceed
     * the bounds. For 4000x3000 against 1024x768 the halves are 2000x1500; at factor 1 both
     * exceed, so the factor becomes 2, and 750 is not above 768, so it stops at 2. For 1200x800
     * the halves 600x400 fit, so the factor stays 1.
     */
    private SampleSize computeSampleSize(int dstWidth, int dstHeight, int largestWidth, int largestHeight, long byteSize) { 
        int minSize = 1;
        long newByteSize = byteSize;

        if (dstWidth > 0 && dstHeight > 0) {
            if ((dstHeight > largestHeight) || (dstWidth > largestWidth)) {
                final int widthSize = dstWidth / 2;
                final int heightSize = dstHeight / 2;
                while ((heightSize / minSize) > largestHeight && (widthSize / minSize) > largestWidth) {
                    minSize *= 2;
                } 
            }
        }

        // If we have a sampleSize 
        if (minSize > 1) {
            newByteSize = ((dstWidth / minSize) * (dstHeight / minSize) * 4);
        }
        
        return new SampleSize(minSize, newByteSize); 
    } 	
    
}
