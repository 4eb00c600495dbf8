/*
 * Public fields describing one media track; the TYPE_ constants give its kind, with TYPE_UNKNOWN
 * being -1.
 */
package com.velrobex.wifihd.vlc;

public class TrackInfo
{
	public static final int TYPE_AUDIO = 0, TYPE_VIDEO= 1, TYPE_TEXT = 2, TYPE_META = 3, TYPE_UNKNOWN = -1;
	public int Id, Type, Width, Height, Samplerate, Channels;
	public float Framerate;
	public long Length;
	public String Title, Language, Codec, Artist, Genre, Album, ArtworkURL;
}
