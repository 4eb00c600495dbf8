/*
 * Binds a list of WifiAP_Class entries to list rows, showing each access point's SSID plus icons
 * for connection status, encryption and signal strength.
 */
package com.velrobex.wifihd;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class APArrayAdapter extends ArrayAdapter<WifiAP_Class>{

	/**
	 * Holds the same list handed to the superclass; getView reads entries from it by position.
	 */
	private List<WifiAP_Class> m_listAP;
	
	public APArrayAdapter(Context context, int textViewResourceId, List<WifiAP_Class> listAP) {
        super(context, textViewResourceId, listAP);
        m_listAP = listAP;	
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is not used, so each row starts from
        // the layout's default images.
        View rowView = inflater.inflate(R.layout.list_view_detail_ap, parent, false);
        TextView txtViewSSID = (TextView) rowView.findViewById(R.id.txt_setting_SSID);
        ImageView imageViewCheck = (ImageView) rowView.findViewById(R.id.img_setting_connect_ap_check);
        ImageView imageViewLock = (ImageView) rowView.findViewById(R.id.icon_setting_encrypt);
        ImageView imageViewSignal = (ImageView) rowView.findViewById(R.id.icon_setting_signal);
        // With a null list or a null entry, the row is returned with its layout defaults and no
        // SSID.
        if(null == m_listAP)
        	return rowView;
        
        WifiAP_Class wifiAP = m_listAP.get(position);
        if(null==wifiAP) 
        	return rowView;

        txtViewSSID.setText(wifiAP.pocketAP_ssid);
        // Status matching "Connected" in any letter case gets the connected icon, any other
        // non-empty status the unconnected icon, and an empty status no icon.
        if("Connected".equalsIgnoreCase(wifiAP.AP_STATUS)){
        	imageViewCheck.setImageResource(R.drawable.icon_setting_ap_connected);
        }else if(wifiAP.AP_STATUS.length() > 0){
        	imageViewCheck.setImageResource(R.drawable.icon_setting_ap_unconnected);
        }else{
        	imageViewCheck.setImageBitmap(null);
        }
        
        // Only "no" (any case) hides the lock, so an empty or unknown value still shows it.
        if("no".equalsIgnoreCase(wifiAP.pocket_encrypt)){
        	imageViewLock.setImageBitmap(null);
        }else{
        	imageViewLock.setImageResource(R.drawable.icon_setting_lock);
        }
        
        // Strength maps to bands: above 50 gets icon 03, 41–50 gets 02 (for example, 45), 31–40
        // gets 01, 21–30 gets 00, and 20 or below sets nothing.
        if(wifiAP.iSignalStrength > 50)
        	imageViewSignal.setImageResource(R.drawable.icon_setting_signal_03);
        else if (wifiAP.iSignalStrength <= 50 && wifiAP.iSignalStrength > 40)
        	imageViewSignal.setImageResource(R.drawable.icon_setting_signal_02);
        else if (wifiAP.iSignalStrength <= 40 && wifiAP.iSignalStrength > 30)
        	imageViewSignal.setImageResource(R.drawable.icon_setting_signal_01);
        else if (wifiAP.iSignalStrength <= 30 && wifiAP.iSignalStrength > 20)
        	imageViewSignal.setImageResource(R.drawable.icon_setting_signal_00);
        
        return rowView;
    }
}
