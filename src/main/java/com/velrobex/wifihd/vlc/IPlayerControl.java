/*
 * Lets a player control take a callback listener and an on/off state.
 */
package com.velrobex.wifihd.vlc;

public interface IPlayerControl
{
	public void setOnPlayerControlListener(OnPlayerControlListener listener);
	public void setState(boolean state);
}
