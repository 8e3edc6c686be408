/*
 * Stand-in for the old AdMob SDK's AdView, which no registry serves: a plain view that the
 * layout inflates and that keeps its listener. No ad is ever received; the slot shows as the
 * block the layout gives it.
 */
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	private SimpleAdListener listener;
	
	public AdView(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	public void setAdListener(SimpleAdListener listener){
		this.listener	=	listener;
	}
}
