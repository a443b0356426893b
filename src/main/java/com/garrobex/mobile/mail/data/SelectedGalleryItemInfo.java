/*
 * Describes a selected gallery image and picks a power-of-two downscale factor for it.
 * getSmallSample, getMediumSample and getLargeSample each compute their SampleInfo once, then
 * cache it, for a target box of 512x384, 816x612 or 1024x768. selectSampleSize copies the chosen
 * sample's factor and byte estimate into sampleSize and sampleByteSize. A Parcel carries path,
 * name, date, width, height and sampleSize, so sampleByteSize and the cached samples are not
 * carried across.
 */
package com.garrobex.mobile.mail.data;

import android.os.Parcel;
import android.os.Parcelable;

public class SelectedGalleryItemInfo implements Parcelable
{
	private String path;
	private String displayName;
	private long dateTaken;
	private int width;
	private int height;
	private int sampleSize;
	private SampleInfo smallSample;
	private SampleInfo mediumSample;
	private SampleInfo largeSample;
	/**
	 * Stays 0 until selectSampleSize finds a sample, and is not parcelled.
	 */
	private long sampleByteSize;

	public static final Parcelable.Creator<SelectedGalleryItemInfo> CREATOR = new SelectedGalleryItemInfoCreator();

	public SelectedGalleryItemInfo(String path, String displayName, long dateTaken, int width, int height)
	{
		this.path = path;
		this.displayName = displayName;
		this.dateTaken = dateTaken;
		this.width = width;
		this.height = height;

		// 0 means no sample size has been chosen yet. The cached samples are built lazily by their
		// getters.
		this.sampleSize = 0;
		this.smallSample = null;
		this.mediumSample = null;
		this.largeSample = null;
	}

	SelectedGalleryItemInfo(Parcel in)
	{
		this.path = in.readString();
		this.displayName = in.readString();
		this.dateTaken = in.readLong();
		this.width = in.readInt();
		this.height = in.readInt();
		this.sampleSize = in.readInt();
	}

	public String getPath()
	{
		return path;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public long getDateTaken()
	{
		return dateTaken;
	}

	public int getSampleSize()
	{
		return sampleSize;
	}

	/**
	 * Any other code leaves sampleSize and sampleByteSize unchanged.
	 */
	public void selectSampleSize(int sampleResSize)
	{
		SampleInfo sample = null;
		// 114 = small, 115 = medium, 116 = large
		switch (sampleResSize)
		{
		case 114:
			sample = getSmallSample();
			break;
		case 115:
			sample = getMediumSample();
			break;
		case 116:
			sample = getLargeSample();
			break;
		}

		if (sample != null)
		{
			this.sampleSize = sample.getSampleSize();
			this.sampleByteSize = sample.getByteSize();
		}
	}

	public SampleInfo getSmallSample()
	{
		if (smallSample == null)
		{
			smallSample = computeSample(width, height, 512, 384, dateTaken);
		}
		return smallSample;
	}

	public SampleInfo getMediumSample()
	{
		if (mediumSample == null)
		{
			mediumSample = computeSample(width, height, 816, 612, dateTaken);
		}
		return mediumSample;
	}

	public SampleInfo getLargeSample()
	{
		if (largeSample == null)
		{
			largeSample = computeSample(width, height, 1024, 768, dateTaken);
		}
		return largeSample;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(this.path);
		out.writeString(this.displayName);
		out.writeLong(this.dateTaken);
		out.writeInt(this.width);
		out.writeInt(this.height);
		out.writeInt(this.sampleSize);
	}

	/**
	 * Inner, non-static class, so each instance belongs to a SelectedGalleryItemInfo.
	 */
	public class SampleInfo
	{
		private int sampleSize;
		private long byteSize;

		public int getSampleSize()
		{
			return sampleSize;
		}

		public long getByteSize()
		{
			return byteSize;
		}

		public SampleInfo(int sampleSize, long byteSize)
		{
			this.sampleSize = sampleSize;
			this.byteSize = byteSize;
		}
	}

	/**
	 * When either dimension is 0 or less, or the image already fits the box, the factor stays 1.
	 * It doubles while both halved dimensions, divided by the factor, stay above the box. For
	 * 4000x3000 against 1024x768: 2000>1024 and 1500>768 give 2, then 750>768 fails, so the factor
	 * is 2.
	 */
	private SampleInfo computeSample(int originalWidth, int originalHeight, int sampleWidth, int sampleHeight,
			long originalFileSize)
	{
		int sampleSize = 1;
		if ((originalWidth > 0 && originalHeight > 0) && (originalHeight > sampleHeight || originalWidth > sampleWidth))
		{
			final int halfHeight = originalHeight / 2;
			final int halfWidth = originalWidth / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / sampleSize) > sampleHeight && (halfWidth / sampleSize) > sampleWidth)
			{
				sampleSize *= 2;
			}
		}

		// Estimates 4 bytes per pixel of the scaled image. For the 4000x3000 example that is
		// 2000*1500*4 = 12,000,000. At factor 1 the value passed as originalFileSize is returned
		// unchanged.
		long byteSize = (sampleSize > 1) ? (originalWidth / sampleSize) * (originalHeight / sampleSize) * 4
				: originalFileSize;

		return new SampleInfo(sampleSize, byteSize);
	}

	static class SelectedGalleryItemInfoCreator implements Parcelable.Creator<SelectedGalleryItemInfo>
	{
		@Override
		public SelectedGalleryItemInfo createFromParcel(Parcel in)
		{
			return new SelectedGalleryItemInfo(in);
		}

		@Override
		public SelectedGalleryItemInfo[] newArray(int size)
		{
			return new SelectedGalleryItemInfo[size];
		}
	}
}
