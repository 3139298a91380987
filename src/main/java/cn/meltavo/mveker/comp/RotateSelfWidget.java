/*
 * Turns a set of views in 90-degree steps to follow the device's orientation sensor. Each reading
 * is mapped to one of four styles. Once the reading has moved past a threshold and the style has
 * changed to a neighbouring one, a clockwise or counter-clockwise rotation is played on every
 * view. Sensor events are ignored from the start of an animation until the shared listener sees it
 * end. Readings arrive only between registerListener and unSensorRegisterListener.
 */
package cn.meltavo.mveker.comp;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

public class RotateSelfWidget {
	// 动画
	private RotateAnimation[] rotateAnimations1 = new RotateAnimation[4];
	private RotateAnimation[] rotateAnimations2 = new RotateAnimation[4];

	// 重力感应
	private Sensor oriSensor;
	private SensorManager sensorMgr;
	private SensorEventListener oriLsn;

	// 监听
	private RotateSelfAnimationListener rsalis;// 动画监听
	/**
	 * Holds the result of registerListener, so unregistering is only attempted after a successful
	 * registration.
	 */
	private boolean registeTag = false;

	// 设备当前绕Y、Z轴的方向值
	private float oriY;
	private float oriZ;

	/**
	 * Both at 0 means there is no baseline yet, so the next reading only sets one and does not
	 * animate.
	 */
	private float preOriY;
	private float preOriZ;

	private int preStyle = 0;
	private int curStyle = 0;

	/**
	 * Set to false by startAnimation and back to true by onAnimationEnd.
	 */
	private boolean canSensorEvent = true;

	private Context context;

	private View[] view; // a view array

	public RotateSelfWidget(Context context, View[] view) {
		this.context = context;
		this.view = view;
		initRotationParam();
	}

	// 初始化动画和重力感应监听器
	private void initRotationParam() {

		sensorMgr = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		oriSensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ORIENTATION);

		rsalis = new RotateSelfAnimationListener();

		oriLsn = new SensorEventListener() {

			@Override
			public void onSensorChanged(SensorEvent e) {

				if (view != null && view.length > 0 && canSensorEvent) {

					// For TYPE_ORIENTATION, values[1] and values[2] are the tilt angles in
					// degrees.
					oriY = e.values[1];
					oriZ = e.values[2];

					if (preOriY == 0.0f && preOriZ == 0.0f) {

						preOriY = oriY;
						preOriZ = oriZ;

						setCurStyle();

						preStyle = curStyle;

					} else {

						float dY = oriY - preOriY;
						float dZ = oriZ - preOriZ;

						// Changes under 15° on Y or under 5° on Z are ignored, and the old
						// baseline is kept.
						if (Math.abs(dY) >= 15 || Math.abs(dZ) >= 5) {

							boolean isRotated = false;

							setCurStyle();

							// The animation is chosen by previous and new style. For example,
							// going from 0 to 1 plays rotateAnimations2[0] (0 to -90°). The same
							// or the opposite style plays nothing, but the baseline still moves.
							switch (curStyle) {
							case 0:
								if (preStyle == 3) {

									startAnimation(rotateAnimations2[3]);

								} else if (preStyle == 1) {

									startAnimation(rotateAnimations1[3]);

								}
								isRotated = true;
								break;
							case 1:
								if (preStyle == 0) {

									startAnimation(rotateAnimations2[0]);

								} else if (preStyle == 2) {

									startAnimation(rotateAnimations1[2]);

								}
								isRotated = true;
								break;
							case 2:
								if (preStyle == 1) {

									startAnimation(rotateAnimations2[1]);

								} else if (preStyle == 3) {

									startAnimation(rotateAnimations1[1]);

								}
								isRotated = true;
								break;
							case 3:
								if (preStyle == 2) {

									startAnimation(rotateAnimations2[2]);

								} else if (preStyle == 0) {

									startAnimation(rotateAnimations1[0]);

								}
								isRotated = true;
								break;
							}

							if (isRotated) {

								preStyle = curStyle;
								preOriY = oriY;
								preOriZ = oriZ;
							}

						}
					}
				}
			}

			public void onAccuracyChanged(Sensor s, int accuracy) {
			}

		};

		// 初始化动画
		float start1 = 0.0f;
		float end1 = 90.0f;

		float start2 = 0.0f;
		float end2 = -90.0f;

		// rotateAnimations1 runs 0→90, 91→180, 181→270 and 271→360. rotateAnimations2 mirrors this
		// with negative angles, starting 0→-90 and then -91→-180.
		for (int i = 0; i < rotateAnimations1.length; i++) {
			rotateAnimations1[i] = new RotateAnimation(start1, end1,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f);

			start1 = end1 + 1.0f;
			end1 += 90.0f;

			rotateAnimations1[i].setDuration(300);
			// 使旋转后停留在当前位置
			rotateAnimations1[i].setFillAfter(true);
			rotateAnimations1[i].setAnimationListener(rsalis);

			rotateAnimations2[i] = new RotateAnimation(start2, end2,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f);

			start2 = end2 - 1.0f;
			end2 -= 90.0f;

			rotateAnimations2[i].setDuration(300);
			// 使旋转后停留在当前位置
			rotateAnimations2[i].setFillAfter(true);
			rotateAnimations2[i].setAnimationListener(rsalis);
		}
	}

	// 移动设备仅具备四种状态 不同状态有不同的动画
	private void setCurStyle() {
		// 左右 为Y轴 取值范围 -135~-45 或 45~135
		if (oriY <= -45 && oriY >= -135) {
			curStyle = 0;
		} else if (oriY >= 45 && oriY <= 135) {
			curStyle = 2;
		}

		// 上下 为Z轴 取值范围 上下<=-45 || >=45
		if (oriZ <= -45) {
			curStyle = 1;
		} else if (oriZ >= 45) {
			curStyle = 3;
		}
	}

	// 注册监听器
	public void registerListener() {
		registeTag = sensorMgr.registerListener(oriLsn, oriSensor,
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	// 注销监听器
	public void unSensorRegisterListener() {
		if (registeTag) {
			sensorMgr.unregisterListener(oriLsn);
		}
	}

	// 处理动画
	private void startAnimation(Animation animation) {
		canSensorEvent = false;
		for (View v : view) {
			// The same Animation object is started on each view, so they all turn together.
			v.startAnimation(animation);
		}

	}

	class RotateSelfAnimationListener implements Animation.AnimationListener {

		@Override
		public void onAnimationEnd(Animation animation) {
			// The listener is shared by all eight animations, so whichever ends first re-enables
			// sensor handling.
			canSensorEvent = true;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}

	}

	public void setViews(View[] views) {
		// The new views are used from the next sensor event; a null or empty array stops all
		// reactions.
		view = null;
		this.view = views;
	};
}
