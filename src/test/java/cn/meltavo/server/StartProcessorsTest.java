package cn.meltavo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.mveker.vo.AppInfo;
import cn.meltavo.mveker.vo.ModuleGroup;
import cn.meltavo.wall.remote.CommResponse;
import cn.meltavo.wall.remote.ConnClient;
import cn.meltavo.wall.remote.LEDataInputStream;
import cn.meltavo.wall.remote.ParamMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;

/** The start's processors answer from data.json, read with the app's own client and vo classes. */
@RunWith(RobolectricTestRunner.class)
public class StartProcessorsTest {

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
	public void knownAppGivesItsGuestAppInfoAndGroups() throws Exception {
		ParamMap guest = send("visitorLogin", "deviceid", "known-device", "entid", 2L);
		assertEquals(0, guest.getInt("result"));
		assertEquals("游客", guest.getString("nickname"));

		ParamMap init = send("getAppInitDataNew", "appid", 2L, "uteid", guest.getLong("id"));
		AppInfo app = new AppInfo();
		app.loadFromServerMapData(((ParamMap[]) init.get("appdata"))[0]);
		assertEquals(222, app.mainstyle);
		ParamMap[] groups = (ParamMap[]) init.get("groupdata");
		assertEquals(3, init.getInt("groupcount"));
		int[] moduleCounts = new int[3];
		for (int i = 0; i < 3; i++) {
			ModuleGroup group = new ModuleGroup();
			group.loadFromServerMapData(groups[i]);
			moduleCounts[i] = group.moduleList.size();
		}
		assertEquals("[2, 1, 0]", java.util.Arrays.toString(moduleCounts));

		// the older byte form: the count, then the groups in ModuleGroup's layout
		ParamMap old = send("getAppInitData", "appid", 2L, "uteid", guest.getLong("id"));
		LEDataInputStream is = new LEDataInputStream(new ByteArrayInputStream((byte[]) old.get("groupdata")));
		assertEquals(3, is.readInt());
		ModuleGroup first = new ModuleGroup();
		first.loadFromServerData(is);
		assertEquals("News", first.groupname);
		assertEquals(3, first.moduleList.get(1).moduletypeid);
	}

	@Test
	public void unknownAppAndUnknownProcessorAreRefused() throws Exception {
		assertEquals(1, send("visitorLogin", "deviceid", "d", "entid", 999L).getInt("result"));
		assertEquals(0, send("getAppInitDataNew", "appid", 999L, "uteid", 0L).getInt("appcount"));
		assertEquals("No such app", client.sendData("getAppInitData", new ParamMap("appid", 999L)).errorMessage);
		assertEquals("Unknown processor: nope", client.sendData("nope", new ParamMap()).errorMessage);
	}

	@Test
	public void aWriteIsReadBack() throws Exception {
		ParamMap guest = send("visitorLogin", "deviceid", "write-device", "entid", 1L);
		assertEquals(0, send("updateUserInfo", "userid", guest.getLong("userid"), "nickname", "Tom").getInt("result"));
		ParamMap again = send("visitorLogin", "deviceid", "write-device", "entid", 1L);
		assertEquals(guest.getLong("id"), again.getLong("id"));
		assertEquals("Tom", again.getString("nickname"));
	}
}
