package cn.meltavo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.wall.remote.CommResponse;
import cn.meltavo.wall.remote.ConnClient;
import cn.meltavo.wall.remote.ParamMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the weibo processors: the shop's account, and one weibo account per user of an app. */
@RunWith(RobolectricTestRunner.class)
public class WeiboProcessorsTest {

	private ConnClient client;

	@Before
	public void startServer() throws Exception {
		Server.start();
		client = new ConnClient(CommAsyncTask.SERVER_URL);
	}

	private ParamMap send(String processor, Object... keysAndValues) throws Exception {
		CommResponse resp = client.sendData(processor, new ParamMap(keysAndValues));
		assertNull(resp.errorMessage);
		return (ParamMap) resp.data;
	}

	@Test
	public void shopWeiboOnlyForAnAppThatHasOne() throws Exception {
		ParamMap shop = send("getWebInfoByEntid", "entid", 1L);
		assertEquals(0, shop.getInt("result"));
		assertEquals("MeltavoShop", shop.getString("screen_name"));
		ParamMap none = send("getWebInfoByEntid", "entid", 2L);
		assertEquals(1, none.getInt("result"));
		assertEquals("This app has no weibo", none.getString("resultinfo"));
	}

	@Test
	public void aWeiboAccountBindsOneUserAndUnbindingFreesIt() throws Exception {
		ParamMap bind = send("updateUserInfo", "userid", 1L, "weiboflag", 1, "weibouid", 1900000077, "weibotoken", "t1",
				"nickname", "sina_1900000077");
		assertEquals(0, bind.getInt("result"));
		JSONObject lin = Server.data().get("users", "userid", 1L);
		assertEquals("1900000077", lin.getString("weibouid"));
		assertEquals("Lin", lin.getString("nickname"));

		ParamMap taken = send("updateUserInfo", "userid", 2L, "weiboflag", 1, "weibouid", 1900000077, "weibotoken", "t2");
		assertEquals(1, taken.getInt("result"));
		assertEquals("This weibo account is bound to another user", taken.getString("resultinfo"));
		assertEquals(1, send("updateUserInfo", "userid", 2L, "weiboflag", 3, "qqopenid", "openid9").getInt("result"));

		assertEquals(0, send("updateUserInfo", "userid", 1L, "weiboflag", 2).getInt("result"));
		assertEquals("", lin.getString("weibouid"));
		assertEquals(0, send("updateUserInfo", "userid", 2L, "weiboflag", 1, "weibouid", 1900000077, "weibotoken", "t2")
				.getInt("result"));
		assertEquals(0, send("updateUserInfo", "userid", 2L, "weiboflag", 2).getInt("result"));
	}
}
