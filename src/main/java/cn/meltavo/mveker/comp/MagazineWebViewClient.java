/*
 * Fills a local HTML page with one Magazine and its paged comments by calling the page's
 * JavaScript through loadUrl, and handles the links in that page. After the page loads, it sends
 * the date and title, then the article text and image URLs, then starts the first comment request.
 * The "more" link fetches later pages. replaceString prepares text for a single-quoted JavaScript
 * argument and turns phone-like digit runs into links that shouldOverrideUrlLoading opens in the
 * dialer. Comments build up in commentList across pages, and startid carries the last comment id
 * into the next request.
 */
package cn.meltavo.mveker.comp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.meltavo.mveker.App;
import cn.meltavo.mveker.R;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.util.DateUtil;
import cn.meltavo.mveker.vo.Comment;
import cn.meltavo.mveker.vo.Magazine;
import cn.meltavo.wall.remote.ParamMap;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class MagazineWebViewClient extends WebViewClient{
	/**
	 * Paging cursor sent to the server; after each successful page it moves to the last collected
	 * comment's commentiid.
	 */
	private long startid = 0;
	/**
	 * Page size; a page with fewer entries than this is the last one.
	 */
	private int COMMENT_LIMIT = 10;
	/**
	 * Every comment fetched so far; each render rebuilds the HTML from the whole list.
	 */
	private ArrayList<Comment> commentList = new ArrayList<Comment>();
	private Context context;
	private Magazine item;
	/**
	 * Screen width and height in pixels, sent as the requested image size.
	 */
	private int imgW, imgH;
	
	public MagazineWebViewClient(Context context, Magazine item){
		super();
		this.context = context;
		this.item = item;
		this.imgW = App.getMetrics(context).widthPixels;
		this.imgH = App.getMetrics(context).heightPixels;
	}
	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, String url) {
		if(url.equals("file:///android_asset/html/more")){
			// The link commentLoading puts on the "more" control; clicking it fetches the next
			// page.
			loadCommentData(view);
		}else if(url.equals("file:///android_asset/html/null")){
		}else if(url.contains("file://telephone_android_")){
			String phone=url.replace("file://telephone_android_", "");
			Intent it = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+phone));
			context.startActivity(it);
		}else if(url.startsWith("tel:")){
			String moblie=url.replace("tel:", "");
			// A 10-digit number gets a leading 1, so 3812345678 becomes 13812345678.
			if(moblie!=null && moblie.length()==10)
				moblie = 1 + moblie;
			Intent it = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+moblie));
			context.startActivity(it);
			commentLoading(view,
					context.getResources().getString(R.string.comment_nomore_info)
					,null,"");
		}else{
			view.loadUrl(url);
			commentLoading(view,
					context.getResources().getString(R.string.comment_nomore_info)
					,null,"");
		}
		// Returning true stops the WebView from loading any of these URLs itself; the last branch
		// loads its URL explicitly.
		return true;
	}
	@Override
	public void onPageFinished(WebView view, String url) {
		String dateStr = "";
		if(item.createTime > 0){
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(item.createTime);
			
			if(App.isEnglishLocale){
				String[] monthes = new String[]{"January","February","March","April","May","June","July","August","September","October","November","December"};
				int month = c.get(Calendar.MONTH);		//英文名
				int day = c.get(Calendar.DAY_OF_MONTH);
				
				// Calendar.MONTH is zero-based, so it indexes the month names directly. Days below
				// 10 are padded, so 5 becomes "05".
				dateStr = monthes[month] + " " + (day>9?day:"0"+day) + " " + c.get(Calendar.YEAR);
			}else{
				int year = c.get(Calendar.YEAR); //年  
		        int month = c.get(Calendar.MONTH)+1; //月  
		        int day = c.get(Calendar.DAY_OF_MONTH); //日  
		        
		        dateStr = String.format("%d年%d月%d日", year, month, day);
			}
		}
		
		// These JavaScript calls use functions defined by the page, so they wait until the page
		// has finished loading.
		initMagazineTitle(view,dateStr,replaceString(item.title, false));
		initMagazineContent(view);
		loadCommentData(view);
		super.onPageFinished(view, url);
	}
	private String replaceString(String dataString,boolean isArray){
		// true prepares body or comment text and adds phone links; false only does the light
		// clean-up used for the title.
		if(isArray){
			String str = dataString;
			//有srcurl时保留换行，把\n替换成<br/>
			if(item.srcurl!=null && item.srcurl.length()!=0)
				str = str.replace("'", "\"").replace("<p>", "").replace("<p/>", "").replace("</p>", "").replace("\n", "<br/>").replace("\r", "");
			else
				str = str.replace("'", "\"").replace("<p>", "").replace("<p/>", "").replace("</p>", "").replace("\n", "").replace("\r", "");
			// Each img tag becomes magazine_image_tagN_ and is kept in tmpList, so digits in its
			// attributes are never treated as phone numbers.
			String regxp = "<\\s*img\\s+([^>]*)\\s*>";
			Pattern p = Pattern.compile(regxp);
			Matcher m = p.matcher(str);
			StringBuffer sb = new StringBuffer();
			ArrayList<String> tmpList = new ArrayList<String>();
			int i = 0;
			while(m.find())
			{
				String tmpStr = m.group();
				m.appendReplacement(sb, "magazine_image_tag" + i + "_");
				tmpList.add(tmpStr);
				++i;
			}
			m.appendTail(sb);
			
			/**
			 * 把其余<>标签临时替换为占位符，避免其中的数字被识别为电话号码
			 */
			str = sb.toString();
			ArrayList<String> allList = new ArrayList<String>();
			regxp = "<([^>]*)>";
			p = Pattern.compile(regxp);
			m = p.matcher(str);

			sb = new StringBuffer();
			i = 0;
			while(m.find())
			{
				String tmpStr = m.group();
				m.appendReplacement(sb, "magazine_all_tag" + i + "_");
				allList.add(tmpStr);
				++i;
			}
			m.appendTail(sb);
			str = sb.toString();
			
			
			// Matches digit runs with up to two hyphens; a match needs at least two digits.
			String regex = "\\d+\\-?\\d+\\-?\\d*";
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(str);
			sb = new StringBuffer();
			while (matcher.find()) {
				String s = matcher.group();
				String ss = s;
				// Lengths that get a link: with two hyphens, only 12 characters; with one hyphen,
				// 11 to 13 (010-12345678 is 12); with none, 7, 8, 10, 11 or 12. Other matches are
				// written back unchanged.
				int len = s.trim().length();
				if(s.contains("-")){
					String[] arr = s.split("-");
					if(arr.length-1>1){
						if(len==12)
							ss = "<a href=\"file://telephone_android_"+s+"\" id=\"telephone\">"+s+"</a>";
					}
					else if(len==13 || len==12 || len==11)
						ss = "<a href=\"file://telephone_android_"+s+"\" id=\"telephone\">"+s+"</a>";
				}else if(len==12 || len==11 || len==10 || len==8 || len==7)
					ss = "<a href=\"file://telephone_android_"+s+"\" id=\"telephone\">"+s+"</a>";
				matcher.appendReplacement(sb, ss);
			}
			matcher.appendTail(sb);
			str = sb.toString();
			
			// Placeholders are restored by index, in the order they were made. quoteReplacement
			// keeps any $ and \ in the saved tags literal.
			for(int j=0; j<tmpList.size(); ++j)
			{
				str = str.replaceFirst("magazine_image_tag" + j + "_", Matcher.quoteReplacement(tmpList.get(j)));
			}
			
			for(int j=0; j<allList.size(); ++j)
			{
				str = str.replaceFirst("magazine_all_tag" + j + "_", Matcher.quoteReplacement(allList.get(j)));
			}
			
			return str;
		}else{
			String str = dataString;
			// Unlike the body path, this path leaves "</p>" in place.
			str = str.replace("'", "\"").replace("<p>", "").replace("<p/>", "").replace("\n", "").replace("\r", "");
			return str;
		}
	}
	private void initMagazineContent(WebView view){
		String content = replaceString(item.contentText, true);
		view.loadUrl("javascript:clearContent()");
		String img = item.imgUrl==null?"":item.imgUrl;
		// StringUtils.split drops empty tokens, and a null imgUrl becomes "", so no images are
		// set.
		String[] arr = StringUtils.split(img, ",");
		for(int index=0;index<arr.length;index++){
			if(arr[index]==""||arr[index].length()==0) continue;
			String imgUrl;
			String path = arr[index];
			// Requests each image by path at screen size and passes it to setImageSrc with its
			// position in the list.
			imgUrl = CommAsyncTask.SERVER_URL + CommAsyncTask.IMG_URL + "?name=" + path + "&height=" + this.imgH + "&width=" + this.imgW;
			view.loadUrl("javascript:setImageSrc(" + "'" + path + "'"+ "," + index + "" + "," + "'" + imgUrl + "'" + ")");
		}
		view.loadUrl("javascript:addContentRaw('"+content+"')");
	}
	private void initMagazineTitle(WebView view,String date,String title){
		view.loadUrl("javascript:initMagazineTitle('"+date+"','"+title+"')");
	}

	/**
	 * Keeps the first comment for each commentiid. j runs down from the end, so a removal never
	 * shifts an index still to be checked; for example, ids 5, 7, 5 become 5, 7.
	 */
	public static void removeDuplicate(List<Comment> list) { 
		for ( int i = 0 ; i < list.size() - 1 ; i ++ ) { 
			for ( int j = list.size() - 1 ; j > i; j -- ) { 
				if (list.get(j).commentiid == list.get(i).commentiid) { 
					list.remove(j); 
				} 
			} 
		} 

	}
	
	private void initCommentView(WebView view,String isMore){
		removeDuplicate(commentList);
		StringBuilder localStringBuilder = new StringBuilder();
		for (int j=0;j<this.commentList.size();j++){
			Comment localObject = (Comment)commentList.get(j);
			String str = "";
			// Author label: the email if present, else the nickname, else a fixed string followed
			// by uteid.
			if ((localObject.email == null) || (localObject.email.length() == 0)) {
				if ((localObject.nickname == null) || (localObject.nickname.length() == 0)) {
					str = context.getResources().getString(R.string.comment_user_info) + localObject.uteid;
				} else {
					str = localObject.nickname;
				} 
			} else {
				str = localObject.email;
			}
			// Text is HTML-escaped before replaceString adds phone links, so the anchor markup it
			// adds is not escaped.
			localStringBuilder.append("<div >").append("<div class=\"r1\">").append("<p>").append("<span>").append(DateUtil.getReadableStr(new Date(localObject.commenttime), context)).append("</span>").append(localObject.floornum).append(context.getResources().getString(R.string.comment_user_floor)).append("           ").append(escapeText(str)).append("</p>").append("<p>").append(replaceString(escapeText(localObject.content), true));
			
			// When isMore is "none", the last comment gets no divider; every other comment gets
			// one.
			if(j==(this.commentList.size()-1)){
				if(isMore.equals("none")){
					localStringBuilder.append("</p>").append("</div>").append("<div class=\"cl\"></div>").append("</div>");
				}else{
					localStringBuilder.append("</p>").append("</div>").append("<div class=\"cl\"></div>").append("<img src=\"divider.png\" width=\"100%\"></img>").append("</div>");
				}
			}else{
				localStringBuilder.append("</p>").append("</div>").append("<div class=\"cl\"></div>").append("<img src=\"divider.png\" width=\"100%\"></img>").append("</div>");
			}
			
		}
		view.loadUrl("javascript:addCommentView('"+localStringBuilder.toString()+"')");
	}
	private static String escapeText(String s){
		if(s==null) return "";
		// Quotes, backslashes and percent signs become entities and line breaks become spaces, so
		// the text stays inside one single-quoted JavaScript argument.
		return StringEscapeUtils.escapeHtml(s).replace("'", "&#39;").replace("\\", "&#92;").replace("%", "&#37;").replace("\n", " ").replace("\r", " ");
	}
	private void commentLoading(WebView view,String HTMLString,String HtmlURL,String isShow ){
		// A null HtmlURL reaches the script as the text 'null'.
		view.loadUrl("javascript:commentLoading('"+HTMLString+"','"+HtmlURL+"','"+isShow+"')");
	}
	private void loadCommentData(final WebView view){
		commentLoading(view,context.getResources().getString(R.string.comment_isloading_info),null,"");
		
		ParamMap params = new ParamMap();
		params.put("infoid", item.id);
		params.put("uteid", ShareDataLocal.getInstance(context).getUserInfo().uteid);
		params.put("startid", startid);
		params.put("limit", COMMENT_LIMIT);
		params.put("commenttype", 1);
		
		new CommAsyncTask(context, "getInfoCommentListNew", new CommAsyncTask.TaskFinishedListener() {
			
			@Override
			public void onFinished(ParamMap param) {
				int total = param.getInt("count");
				// A count of zero means no comments remain; isShow is "none" when earlier pages
				// already supplied some.
				if(total<=0){
					String isShow;
					if(commentList.size()!=0){
						isShow = "none";
					}else{
						isShow = "";
					}
					commentLoading(view,context.getResources().getString(R.string.comment_nomore_info),null,isShow);
					initCommentView(view,isShow);
				}else{
					try{
						int size = param.getInt("size");
						ArrayList<Comment> tmp = new ArrayList<Comment>();
						tmp.clear();
						
						Object obj = param.get("datas");
						// datas may arrive as a Vector of ParamMaps or as a ParamMap array; both
						// are turned into Comment objects in tmp.
						if(obj!=null && (obj instanceof Vector<?>)){
							Vector<ParamMap> vTmp = (Vector<ParamMap>)obj;
							for(ParamMap em : vTmp){
								Comment comment = new Comment();
								comment.loadFromServerMapData(em);
								tmp.add(comment);
							}
						}else{
							ParamMap[] paramTmp = (ParamMap[])param.get("datas");
							if(paramTmp!=null){ 
								for(int i=0;i<paramTmp.length;i++){
									ParamMap p = paramTmp[i];
									Comment comment = new Comment();
									comment.loadFromServerMapData(p);
									tmp.add(comment);
								}
							}
						}
						for (int i=0;i<tmp.size();i++){
							commentList.add(tmp.get(i));
						}
						// If no comment has been collected at all, get(-1) throws and the catch
						// shows the parse-error toast.
						startid=(commentList.get(commentList.size()-1)).commentiid;
						String isMore;
						// A short page is the last one; a full page shows the "more" link, which
						// leads back to shouldOverrideUrlLoading.
						if(size < COMMENT_LIMIT){
							isMore = "none";
							commentLoading(view,context.getResources().getString(R.string.comment_all_data_is_load),null,isMore);
						}else{ 
							isMore = "";
							commentLoading(view,context.getResources().getString(R.string.comment_more_info),"file:///android_asset/html/more",isMore);
						}
						initCommentView(view,isMore);
					}catch(Exception e){
						Toast.makeText(context, context.getResources().getString(R.string.comment_parse_data_error), Toast.LENGTH_SHORT).show();
					}
				}
			}
			@Override
			public void onError(String err) {
				// On failure, the comments already collected are rendered again, with no divider
				// after the last.
				initCommentView(view,"none");
			}
		}).execute(params);
	}

}
