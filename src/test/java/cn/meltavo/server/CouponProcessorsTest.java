package cn.meltavo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.mveker.vo.Coupon;
import cn.meltavo.protocol.HttpConnector;
import cn.meltavo.protocol.ServiceResponse;
import cn.meltavo.wall.remote.ConnClient;
import cn.meltavo.wall.remote.LEDataInputStream;
import cn.meltavo.wall.remote.ParamMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;

/** The rules under the coupon, survey and cash-terminal jobs, read with the app's own clients and vo classes. */
@RunWith(RobolectricTestRunner.class)
public class CouponProcessorsTest {

	private ConnClient client;

	@Before
	public void startServer() throws Exception {
		Server.start();
		client = new ConnClient(CommAsyncTask.SERVER_URL);
	}

	private ParamMap send(String processor, Object... keysAndValues) throws Exception {
		return (ParamMap) client.sendData(processor, new ParamMap(keysAndValues)).data;
	}

	private long coupon(long uteid, String name) {
		return Server.data().insert("coupons", "couponid", "uteid", uteid, "entid", 1, "favorname", name, "usetime", 0)
				.optLong("couponid");
	}

	@Test
	public void couponPagesFollowTheLastCouponShown() throws Exception {
		long older = coupon(7001, "Older");
		long newer = coupon(7001, "Newer");
		ParamMap first = send("getUserCouponList", "uteid", 7001L, "entid", 1L, "startid", 0L, "limit", 1);
		assertEquals(2, first.getInt("size"));
		LEDataInputStream is = new LEDataInputStream(new ByteArrayInputStream((byte[]) first.get("datas")));
		assertEquals(1, is.readInt());
		Coupon c = new Coupon();
		c.loadFromServerData(is);
		assertEquals(newer, c.couponid);

		ParamMap next = send("getUserCouponList", "uteid", 7001L, "entid", 1L, "startid", newer, "limit", 1);
		is = new LEDataInputStream(new ByteArrayInputStream((byte[]) next.get("datas")));
		is.readInt();
		c.loadFromServerData(is);
		assertEquals(older, c.couponid);
		assertEquals("Older", c.favorname);
	}

	@Test
	public void surveyAnswersMustFitItsQuestionsAndCountOnce() throws Exception {
		assertEquals(1, send("submitReply", "uteid", 7002L, "surveyid", 1L, "qsidstr", "1", "choicestr", "0").getInt("result"));
		assertEquals(1, send("submitReply", "uteid", 7002L, "surveyid", 1L, "qsidstr", "1,2", "choicestr", "0,3").getInt("result"));
		assertEquals(0, send("submitReply", "uteid", 7002L, "surveyid", 1L, "qsidstr", "1,2", "choicestr", "0,2").getInt("result"));
		assertEquals(2, send("submitReply", "uteid", 7002L, "surveyid", 1L, "qsidstr", "1,2", "choicestr", "1,1").getInt("result"));
		assertEquals(1, send("getQsListBySurveyid", "id", 999L).getInt("result"));
	}

	@Test
	public void theCashServiceChecksUserTerminalAndCoupon() throws Exception {
		HttpConnector wcash = new HttpConnector(CommAsyncTask.SERVER_HOST + "/WcashAcc/comm");
		String couponid = String.valueOf(coupon(7003, "Cash test"));
		cn.meltavo.protocol.ParamMap in = new cn.meltavo.protocol.ParamMap();
		in.put("userId", "999999");
		in.put("dataToServ", couponid);
		in.put("tmData", "TM-0001".getBytes());
		assertEquals("用户未登录", wcash.request("identify", in).errorMessage);

		in.put("userId", "1000");
		in.put("tmData", "TM-9".getBytes());
		assertEquals(1, ((ParamMap) wcash.request("identify", in).data).getInt("resultCode"));
		in.put("tmData", "TM-0001".getBytes());
		in.put("dataToServ", "my identify data!!");
		assertEquals(2, ((ParamMap) wcash.request("identify", in).data).getInt("resultCode"));

		in.put("dataToServ", couponid);
		ServiceResponse ok = wcash.request("bizAuth", in);
		assertNull(ok.errorMessage);
		assertEquals(0, ((ParamMap) ok.data).getInt("resultCode"));
		assertEquals(3, ((ParamMap) wcash.request("bizAuth", in).data).getInt("resultCode"));
	}
}
