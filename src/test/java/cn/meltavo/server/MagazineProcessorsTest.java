package cn.meltavo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.mveker.vo.Comment;
import cn.meltavo.mveker.vo.Magazine;
import cn.meltavo.wall.remote.CommResponse;
import cn.meltavo.wall.remote.ConnClient;
import cn.meltavo.wall.remote.ParamMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the magazine and comment screens rest on, read with the app's client and vo classes. */
@RunWith(RobolectricTestRunner.class)
public class MagazineProcessorsTest {

	private ConnClient client;

	@Before
	public void startServer() throws Exception {
		Server.start();
		client = new ConnClient(CommAsyncTask.SERVER_URL);
	}

	private CommResponse call(String processor, Object... keysAndValues) throws Exception {
		return client.sendData(processor, new ParamMap(keysAndValues));
	}

	private static Magazine article(ParamMap page, int i) {
		Magazine m = new Magazine();
		m.loadFromServerMapData(((ParamMap[]) page.get("datas"))[i]);
		return m;
	}

	@Test
	public void articlesComeNewestFirstInPagesAfterStartid() throws Exception {
		ParamMap first = (ParamMap) call("getInformationByModuleidPaginationNew", "moduleid", 101L, "startid", 0L, "limit", 30).data;
		assertEquals(30, first.getInt("count"));
		assertEquals(32, first.getInt("size"));
		assertEquals(1032, article(first, 0).id);
		assertEquals(CommAsyncTask.AFINAL_IMG_URL + "news.html", article(first, 0).srcurl);
		assertEquals(1003, article(first, 29).id);

		ParamMap next = (ParamMap) call("getInformationByModuleidPaginationNew", "moduleid", 101L, "startid", 1003L, "limit", 30).data;
		assertEquals(2, next.getInt("count"));
		assertEquals(1001, article(next, 1).id);

		assertEquals("No such module", call("getInformationByModuleidPaginationNew", "moduleid", 999L, "startid", 0L, "limit", 30).errorMessage);
	}

	@Test
	public void aCommentIsKeptOnlyWithTextAndAKnownUser() throws Exception {
		ParamMap empty = (ParamMap) call("addInfoComment", "infoid", 1031L, "commenttype", 1, "uteid", 1L, "content", "  ", "moduleid", 101L).data;
		assertEquals(0, empty.getInt("resultcode"));
		assertEquals("No such user", call("addInfoComment", "infoid", 1031L, "commenttype", 1, "uteid", 99L, "content", "Hi", "moduleid", 101L).errorMessage);

		CommResponse added = call("addInfoComment", "infoid", 1031L, "commenttype", 1, "uteid", 1L, "content", "Nice tea", "moduleid", 101L);
		assertNull(added.errorMessage);
		assertEquals(1, ((ParamMap) added.data).getInt("resultcode"));
		ParamMap list = (ParamMap) call("getInfoCommentListNew", "infoid", 1031L, "uteid", 1L, "startid", 0L, "limit", 10, "commenttype", 1).data;
		assertEquals(1, list.getInt("count"));
		Comment c = new Comment();
		c.loadFromServerMapData(((ParamMap[]) list.get("datas"))[0]);
		assertEquals("Nice tea", c.content);
		assertEquals("Lin", c.nickname);
		assertEquals(1, c.floornum);
		// the page after the last comment is empty
		ParamMap after = (ParamMap) call("getInfoCommentListNew", "infoid", 1031L, "uteid", 1L, "startid", c.commentiid, "limit", 10, "commenttype", 1).data;
		assertEquals(0, after.getInt("count"));
	}
}
