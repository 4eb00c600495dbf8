/*
 * Callbacks from a player control: play/pause, seeking, info text, wheel start.
 */
package com.velrobex.wifihd.vlc;

public interface OnPlayerControlListener
{
	public void onPlayPause();
	public void onSeekTo(long aTime);
	public void onSeek(int aDirection);
	public void onShowInfo(String str);
	public long onWheelStart();
}
