/*
 * An ImageView that zooms through the view's own scale and translation properties rather than an
 * image matrix, with the scale held between 1 and 3. zoomTo sets the scale and recentres the image
 * at minimum zoom. panBy, called from PicGallery in this package, moves a zoomed image within
 * bounds.
 */
package cn.meltavo.mveker.comp.galleryimg;

import android.content.Context;
import android.widget.ImageView;

/**
 * 图片浏览中可缩放的一张图片：缩放比例在getMiniZoom()与getMaxZoom()之间，放大后可在PicGallery中拖动。
 */
public class MyImageView extends ImageView {

	private static final float MIN_ZOOM = 1f;
	private static final float MAX_ZOOM = 3f;

	public MyImageView(Context context) {
		super(context);
	}

	public float getScale() {
		return getScaleX();
	}

	public float getMiniZoom() {
		return MIN_ZOOM;
	}

	public float getMaxZoom() {
		return MAX_ZOOM;
	}

	/** 以视图中心缩放到scale；回到最小比例时图片也回到中间 */
	public void zoomTo(float scale, boolean animate) {
		scale = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, scale));
		// At minimum zoom the translation is reset, because panBy allows no offset at scale 1.
		float tx = scale <= MIN_ZOOM ? 0 : getTranslationX();
		float ty = scale <= MIN_ZOOM ? 0 : getTranslationY();
		if (animate) {
			animate().scaleX(scale).scaleY(scale).translationX(tx).translationY(ty).setDuration(200).start();
		} else {
			setScaleX(scale);
			setScaleY(scale);
			setTranslationX(tx);
			setTranslationY(ty);
		}
	}

	/** 放大时拖动图片，不让边缘拖进视图内 */
	void panBy(float dx, float dy) {
		// Half of the scaled image's overflow on each side. For example, width 400 at scale 2
		// allows 200 px of movement either way, so no edge enters the view.
		float maxX = getWidth() * (getScaleX() - 1) / 2;
		float maxY = getHeight() * (getScaleY() - 1) / 2;
		setTranslationX(Math.max(-maxX, Math.min(maxX, getTranslationX() + dx)));
		setTranslationY(Math.max(-maxY, Math.min(maxY, getTranslationY() + dy)));
	}
}
