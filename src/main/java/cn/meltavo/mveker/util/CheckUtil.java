package cn.meltavo.mveker.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.Toast;

import cn.meltavo.mveker.AppCardActivity;
import cn.meltavo.mveker.BaiduMapActivity;
import cn.meltavo.mveker.FaqActivity;
import cn.meltavo.mveker.FavorCatalogWaterFallActivity;
import cn.meltavo.mveker.MagazineCatalogWaterFallActivity;
import cn.meltavo.mveker.MessageActivity;
import cn.meltavo.mveker.OnlineServiceActivity;
import cn.meltavo.mveker.OwnerCommentActivity;
import cn.meltavo.mveker.PanoramaActivity;
import cn.meltavo.mveker.PictureCatalogWaterFallActivity;
import cn.meltavo.mveker.PictureCatalogWaterFallActivity1;
import cn.meltavo.mveker.PictureCatalogWaterFallActivity2;
import cn.meltavo.mveker.ProductCatalogWaterFallActivity;
import cn.meltavo.mveker.R;
import cn.meltavo.mveker.SalesIntroductionActivity;
import cn.meltavo.mveker.SearchActivity;
import cn.meltavo.mveker.SetActivity;
import cn.meltavo.mveker.SplashActivity;
import cn.meltavo.mveker.SurveyListActivity;
import cn.meltavo.mveker.UserBusinessActivity;
import cn.meltavo.mveker.UserLoginActivity;
import cn.meltavo.mveker.VerificationActivity;
import cn.meltavo.mveker.WebTurnViewActivity;
import cn.meltavo.mveker.WebViewDIYActivity;
import cn.meltavo.mveker.WeiboListActivity;
import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.mveker.comp.CommImageFetcher;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.vo.Module;
import cn.meltavo.mveker.vo.ModuleGroup;
import cn.meltavo.mveker.vo.User;
import cn.meltavo.wall.cache.CacheService;
import cn.meltavo.wall.remote.ConnClient;
import cn.meltavo.wall.remote.ParamMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * 公用检查与工具方法。
 *
 * Module types (Module.moduletypeid) and the screen getTabIntent opens for each; the server's
 * data (stubs/cn/meltavo/server/data.json) uses the same numbers. Types 15 and 16 of the
 * data have no screen in the code (getTabIntent answers null, the tap does nothing).
 *   -9 verification   VerificationActivity           -1 personal centre SetActivity
 *    1 magazines      MagazineCatalogWaterFallActivity   2 stores (map) BaiduMapActivity
 *    3 products       ProductCatalogWaterFallActivity (a product tree: ProductCatalogMoreDirectoryActivity)
 *    4 favors         FavorCatalogWaterFallActivity   5 pictures      PictureCatalogWaterFallActivity
 *    6 messages       MessageActivity                 7 company card  AppCardActivity
 *    8 weibo          WeiboListActivity               9 surveys       SurveyListActivity
 *   10 online service OnlineServiceActivity          11 recreation    WebTurnViewActivity ("recreation_module")
 *   12 sales points  SalesIntroductionActivity
 *   13 comments       OwnerCommentActivity           14 FAQ           FaqActivity
 *   17 album          PictureCatalogWaterFallActivity1 (picture wall)
 *   18 custom page    WebViewDIYActivity             19 search        SearchActivity
 *   20 panorama       PanoramaActivity               21 activities    UserBusinessActivity
 *   22 big pictures   PictureCatalogWaterFallActivity2
 * Server processors used here: getNewMsgCount {uteid,type} -> {count};
 * getAppVersion {entid} -> {versioncode,url}; sendErrorInfo {errorinfo} -> {result}.
 */
public class CheckUtil {

	/** The "please log in" dialog; whoever logs the user in dismisses it. */
	public static AlertDialog loginAlertDialog;

	/**
	 * Eleven digits: a 1, then 3 to 9, then nine more, as in "13912345678".
	 */
	private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	/**
	 * One or more digits only. Empty text, signs and decimal points fail.
	 */
	private static final Pattern NUMBER = Pattern.compile("^\\d+$");

	/** The screen of a module, by its type; null for a type no screen shows. */
	public static Intent getTabIntent(Context context, Module module) {
		Class<?> cls;
		switch (module.moduletypeid) {
		case Constants.TAG_SLB_VERIFICATION: cls = VerificationActivity.class; break;
		case Constants.TAG_SET: cls = SetActivity.class; break;
		case Constants.TAG_MAGAZINE: cls = MagazineCatalogWaterFallActivity.class; break;
		case Constants.TAG_MAP: cls = BaiduMapActivity.class; break;
		case Constants.TAG_PRODUCT: cls = ProductCatalogWaterFallActivity.class; break;
		case Constants.TAG_FAVOR: cls = FavorCatalogWaterFallActivity.class; break;
		case Constants.TAG_IMAGE: cls = PictureCatalogWaterFallActivity.class; break;
		case Constants.TAG_MESSAGE: cls = MessageActivity.class; break;
		case Constants.TAG_APPCARD: cls = AppCardActivity.class; break;
		case Constants.TAG_WEIBO_SINA: cls = WeiboListActivity.class; break;
		case Constants.TAG_SURVEY: cls = SurveyListActivity.class; break;
		case Constants.TAG_ONLINE_SERVICE: cls = OnlineServiceActivity.class; break;
		// Recreation is the only type that also carries a "url" extra.
		case Constants.TAG_RECREATION: return new Intent(context, WebTurnViewActivity.class).putExtra("url", "recreation_module").putExtra("tabModule", module);
		case Constants.TAG_SALES_INTRODUCTION: cls = SalesIntroductionActivity.class; break;
		case Constants.TAG_OWNER_COMMENT: cls = OwnerCommentActivity.class; break;
		case Constants.TAG_FQA: cls = FaqActivity.class; break;
		case Constants.TAG_PROPERTY_ALBUM: cls = PictureCatalogWaterFallActivity1.class; break;
		case Constants.TAG_DIY_MAKE: cls = WebViewDIYActivity.class; break;
		case Constants.TAG_SEARCH: cls = SearchActivity.class; break;
		case Constants.TAG_PANORAMA: cls = PanoramaActivity.class; break;
		case Constants.TAG_BUSINESS_ACTIVITY: cls = UserBusinessActivity.class; break;
		// Type 22 has no named constant and is matched by number.
		case 22: cls = PictureCatalogWaterFallActivity2.class; break;
		default: return null;
		}
		Intent intent = new Intent(context, cls);
		// Every screen gets the module as the "tabModule" extra.
		intent.putExtra("tabModule", module);
		return intent;
	}

	/** Appends the personal centre group (id -1) that every app has. */
	public static ArrayList<Parcelable> addDefaultModule(ArrayList<Parcelable> groups, Context context) {
		// Copied, so the caller's list is unchanged and the personal centre group comes last.
		ArrayList<Parcelable> list = new ArrayList<Parcelable>(groups);
		ModuleGroup set = new ModuleGroup();
		set.id = Constants.TAG_SET;
		set.groupname = context.getResources().getString(R.string.personal_center);
		// MetroAdapter strips ".png" and finds the bundled "icon_set" drawable.
		set.iconUrl = "icon_set.png";
		list.add(set);
		return list;
	}

	/** A bundled drawable by name (e.g. "icon_12"), or 0 when there is none. */
	public static int getModuleIconId(String name, Context context) {
		// getIdentifier answers 0 for an unknown name. Callers treat only > 0 as found.
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	public static void showLoginDialog(final Context context) {
		// Each call replaces the field, so only the newest dialog can be reached through it.
		loginAlertDialog = new AlertDialog.Builder(context)
				.setTitle(R.string.prompt)
				.setMessage(R.string.not_login_is_login_now)
				.setPositiveButton(R.string.go_to_login, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(context, UserLoginActivity.class));
					}
				})
				.setNegativeButton(R.string.Cancel, null).create();
		loginAlertDialog.show();
	}

	public static void exitDialog(final Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.prompt)
				.setMessage(R.string.sure_to_exit_app)
				.setPositiveButton(R.string.Ensure, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				})
				.setNegativeButton(R.string.Cancel, null).show();
	}

	/** Asks the server for the user's unread message count and stores it (off the main thread). */
	public static void setNewMsgCount(Context context) {
		// The application context, so the thread holds no Activity.
		final Context app = context.getApplicationContext();
		final User user = ShareDataLocal.getInstance(app).getUserInfo();
		if (user == null) {
			return;
		}
		new Thread() {
			public void run() {
				try {
					ParamMap param = (ParamMap) new ConnClient(CommAsyncTask.SERVER_URL)
							.sendData("getNewMsgCount", new ParamMap("uteid", user.uteid, "type", 1)).getData();
					// A failed or countless answer leaves the stored count unchanged. Exceptions
					// are dropped.
					if (param != null && param.containsKey("count")) {
						ShareDataLocal.getInstance(app).setNewMessageCount(param.getInt("count"));
					}
				} catch (Exception e) {
				}
			}
		}.start();
	}

	/** Shows msg and answers false when value is empty. */
	public static boolean checkNotNull(Context context, String value, String msg) {
		// Text made only of whitespace counts as empty.
		if (value == null || value.trim().length() == 0) {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/** A mainland mobile number: 11 digits starting with 13..19. */
	public static boolean IsUserPhoneNumber(String str) {
		// Trimmed first, so " 13912345678 " passes.
		return str != null && PHONE.matcher(str.trim()).matches();
	}

	public static boolean isEmail(String str) {
		return str != null && EMAIL.matcher(str.trim()).matches();
	}

	public static boolean isNumberStr(String str) {
		// Not trimmed, unlike phone and e-mail.
		return str != null && NUMBER.matcher(str).matches();
	}

	/** Drops the cached app data of the stored app, so the next start fetches it again. */
	public static void clearCacheData(Context context) {
		if (CacheService.sDataCache == null) {
			return;
		}
		// Both ids are cleared, since either may key the cache. Keys are the CRC64 of, e.g.,
		// "appinfo_7" and "datakey_7_module_group_list" for id 7.
		long[] ids = { ShareDataLocal.getInstance(context).getAppInfoId(), SplashActivity.appId };
		for (long id : ids) {
			CacheService.sDataCache.delete(CommImageFetcher.Crc64Long("appinfo_" + id));
			CacheService.sDataCache.delete(CommImageFetcher.Crc64Long("datakey_" + id + "_module_group_list"));
		}
		// Writes the deletions out.
		CacheService.sDataCache.flush();
	}

	/** Offers the download when the server has a newer version code than this package's. */
	public static void checkNewVersion(final Activity activity, long entId) {
		new CommAsyncTask(activity, "getAppVersion", new CommAsyncTask.TaskFinishedListener() {
			public void onFinished(ParamMap param) {
				int current;
				try {
					// If this package's own version is unknown, there is no prompt.
					current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
				} catch (Exception e) {
					return;
				}
				final String url = param.getString("url");
				// Prompts only for a strictly higher version code, a non-empty url and an activity
				// that is not finishing.
				if (param.getInt("versioncode") <= current || TextUtils.isEmpty(url) || activity.isFinishing()) {
					return;
				}
				new AlertDialog.Builder(activity)
						.setTitle(R.string.prompt)
						.setMessage(R.string.have_new_version_upload_or_not)
						.setPositiveButton(R.string.Ensure, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
							}
						})
						.setNegativeButton(R.string.Cancel, null).show();
			}

			// A failed check stays silent.
			public void onError(String err) {
			}
		}).execute(new ParamMap("entid", entId));
	}

	/** Sends the error that CrashHandler stored at the last crash, then forgets it. */
	public static void sendErrorInfo(final Context context) {
		String info = ShareDataLocal.getInstance(context).getErrorInfo();
		if (TextUtils.isEmpty(info)) {
			return;
		}
		new CommAsyncTask(context, "sendErrorInfo", new CommAsyncTask.TaskFinishedListener() {
			public void onFinished(ParamMap param) {
				// Cleared only after the server answered, so a failed send is tried again at the
				// next start.
				ShareDataLocal.getInstance(context).setErrorInfo(null);
			}

			public void onError(String err) {
			}
		}).execute(new ParamMap("errorinfo", info));
	}

	public static JSONObject parseMap2JSON(ParamMap map) {
		JSONObject json = new JSONObject();
		for (String key : map.keySet()) {
			try {
				// A value JSONObject rejects, such as NaN, is skipped together with its key.
				json.put(key, map.get(key));
			} catch (JSONException e) {
			}
		}
		return json;
	}

	public static ParamMap parseJSON2Map(JSONObject json) {
		ParamMap map = new ParamMap();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// A JSON null arrives as JSONObject.NULL, not as Java null.
			map.put(key, json.opt(key));
		}
		return map;
	}

	/** Distance in metres between two points given in degrees. */
	public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
		double a = Math.toRadians(lat1), b = Math.toRadians(lat2);
		double dLat = b - a, dLng = Math.toRadians(lng2 - lng1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(a) * Math.cos(b) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		// Haversine on a sphere of radius 6378137 m. One degree of latitude comes to about 111.3
		// km.
		return 2 * 6378137.0 * Math.asin(Math.sqrt(h));
	}

	/** The icon in white, keeping its shape (for the dark tab bars). */
	public static Bitmap createRGBImage1(Bitmap bitmap) {
		return tint(bitmap, Color.WHITE);
	}

	/** The icon in dark grey, keeping its shape (for the light "more" list). */
	public static Bitmap createRGBImage2(Bitmap bitmap) {
		return tint(bitmap, Color.rgb(0x44, 0x44, 0x44));
	}

	private static Bitmap tint(Bitmap bitmap, int color) {
		// A new ARGB_8888 bitmap; the source is not changed.
		Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		// SRC_IN keeps the source's alpha and replaces every colour, so the shape survives and
		// transparent pixels stay transparent.
		paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		new Canvas(out).drawBitmap(bitmap, 0, 0, paint);
		return out;
	}

	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality 100 has no effect. With needRecycle, bmp is unusable
		// afterwards.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		if (needRecycle) {
			bmp.recycle();
		}
		return out.toByteArray();
	}

	/** text cut to at most len width (a Chinese character counts 2), with ".." when cut. */
	public static String getFitText(String text, int len) {
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			// Any non-ASCII char counts 2, not only Chinese ones. getFitText("ab中文", 4) gives
			// "ab中..", and ".." is not counted. A null text throws.
			width += text.charAt(i) < 0x80 ? 1 : 2;
			if (width > len) {
				return text.substring(0, i) + "..";
			}
		}
		return text;
	}

	public static boolean isTabletDevice(Context context) {
		// Both LARGE and XLARGE count as a tablet.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
