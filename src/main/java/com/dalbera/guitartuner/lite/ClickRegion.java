package com.dalbera.guitartuner.lite;

import android.widget.ImageView;

/**
 * Places the metronome's tempos (40 to 208 bpm) on a knob centred on the image: 40 bpm at 150
 * degrees anticlockwise from the top, 208 bpm at 150 degrees clockwise, linear in between.
 */
public class ClickRegion {
	private ImageView imageView;
	
	public void setImageView(ImageView imageView){
		this.imageView	=	imageView;
	}
	
	public float xFromBpm(int bpm){
		double angle	=	Math.toRadians(-150 + 300.0 * (bpm - 40) / (208 - 40));
		float radius	=	0.4f * Math.min(imageView.getWidth(), imageView.getHeight());
		return imageView.getWidth() / 2f + radius * (float)Math.sin(angle);
	}
	
	public float yFromBpm(int bpm){
		double angle	=	Math.toRadians(-150 + 300.0 * (bpm - 40) / (208 - 40));
		float radius	=	0.4f * Math.min(imageView.getWidth(), imageView.getHeight());
		return imageView.getHeight() / 2f - radius * (float)Math.cos(angle);
	}
}
