/*
 * Covers three layers of the remote code. First, ParamMap's byte form round-trips every value type
 * it carries, and malformed bytes are rejected. Second, LEDataInputStream reads known
 * little-endian bytes into the expected fields. Third, ConnClient and the protocol's HttpConnector
 * are tested against a local HTTP server that decodes each request as a ParamMap with processor
 * and data. That server answers with data, with an error map, or with bytes that are not a map,
 * and a port with no server behind it is tried last.
 */
package cn.meltavo.wall.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.meltavo.protocol.HttpConnector;
import cn.meltavo.protocol.ServiceResponse;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;

/** The wire form of ParamMap, the little-endian reads, and ConnClient against a tiny server. */
public class RemoteTest {

	@Test
	public void everyValueTypeSurvivesTheWireForm() throws Exception {
		ParamMap inner = new ParamMap("id", 7L);
		// The map holds one value of each type, including nested maps, arrays, a list and a null
		// value.
		ParamMap map = new ParamMap("s", "中文 text", "i", 42, "l", 1L << 40, "d", 2.5, "f", 1.5f,
				"b", true, "bytes", new byte[] {1, 2, 3}, "map", inner, "maps", new ParamMap[] {inner, new ParamMap()},
				"strs", new String[] {"a", "b"}, "datas", new byte[][] {{9}, {}}, "list", new java.util.ArrayList<Object>(Arrays.asList(inner, "x")), "none", null);
		ParamMap back = ParamMap.fromBytes(map.toBytes());

		assertEquals("中文 text", back.getString("s"));
		// Each get returns the boxed type that went in: Integer for 42, Long for 1L << 40, then
		// Double, Float and Boolean.
		assertEquals(42, back.get("i"));
		assertEquals(1L << 40, back.get("l"));
		assertEquals(2.5, back.get("d"));
		assertEquals(1.5f, back.get("f"));
		assertEquals(Boolean.TRUE, back.get("b"));
		assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) back.get("bytes"));
		assertEquals(7L, ((ParamMap) back.get("map")).getLong("id"));
		ParamMap[] maps = (ParamMap[]) back.get("maps");
		// The nested id was written as the long 7, yet getInt reads it as 7.
		assertEquals(7, maps[0].getInt("id"));
		assertEquals(2, maps.length);
		assertArrayEquals(new String[] {"a", "b"}, (String[]) back.get("strs"));
		assertArrayEquals(new byte[][] {{9}, {}}, back.get("datas", byte[][].class));
		// The list that went in as an ArrayList comes back as a Vector.
		java.util.Vector<?> list = (java.util.Vector<?>) back.get("list");
		assertEquals("x", list.get(1));
		assertEquals(7L, ((ParamMap) list.get(0)).getLong("id"));
		// A null value keeps its key in the map after the round trip.
		assertTrue(back.containsKey("none"));
		assertNull(back.get("none"));

		// the wallet protocol's maps come back as its own class, down to nested arrays
		cn.meltavo.protocol.ParamMap p = ParamMap.fromBytes(map.toBytes(), cn.meltavo.protocol.ParamMap.class);
		assertTrue(((Object[]) p.get("maps")) instanceof cn.meltavo.protocol.ParamMap[]);

		byte[] bytes = map.toBytes();
		// Both a form cut short by one byte and bytes that were never a map must throw
		// WallRemoteException.
		for (byte[] broken : new byte[][] {Arrays.copyOf(bytes, bytes.length - 1), "hello".getBytes()}) {
			try {
				ParamMap.fromBytes(broken);
				fail();
			} catch (WallRemoteException expected) {
			}
		}
	}

	@Test
	public void readsLittleEndianFieldsOfKnownBytes() throws Exception {
		// Each assertion below pins one field of these bytes, in order, up to a final readString
		// that returns null.
		byte[] known = {1, 0, 0, 0, (byte) 0xfe, (byte) 0xff, (byte) 0xff, (byte) 0xff,
				0, 1, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, (byte) 0xf8, 0x3f,
				6, 0, 0, 0, (byte) 0xe4, (byte) 0xb8, (byte) 0xad, (byte) 0xe6, (byte) 0x96, (byte) 0x87,
				(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};
		LEDataInputStream in = new LEDataInputStream(new ByteArrayInputStream(known));
		assertEquals(1, in.readInt());
		assertEquals(-2, in.readInt());
		assertEquals(256L, in.readLong());
		assertEquals(1.5, in.readDouble(), 0);
		assertEquals("中文", in.readString());
		assertNull(in.readString());
	}

	@Test
	public void connClientGivesDataServerErrorsBrokenAnswersAndDeadServers() throws Exception {
		// Binding port 0 lets the system pick a free port, which is read back for the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/comm", exchange -> {
			byte[] answer;
			try {
				ParamMap req = ParamMap.fromBytes(exchange.getRequestBody().readAllBytes());
				String processor = req.getString("processor");
				ParamMap data = (ParamMap) req.get("data");
				// The processor "junk" gets bytes that are not a map. A login whose pwd is not
				// "secret" gets a map with only "error". Any other request gets data holding user
				// set to the sent name.
				answer = processor.equals("junk") ? "not a map".getBytes()
						: processor.equals("login") && !"secret".equals(data.getString("pwd"))
								? new ParamMap("error", "密码错误").toBytes()
								: new ParamMap("data", new ParamMap("user", data.getString("name"))).toBytes();
			} catch (WallRemoteException e) {
				// A request that fails to decode gets an empty answer.
				answer = new byte[0];
			}
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/comm";
		try {
			ConnClient client = new ConnClient(url);
			CommResponse ok = client.sendData("login", new ParamMap("name", "amy", "pwd", "secret"));
			assertNull(ok.errorMessage);
			assertEquals("amy", ((ParamMap) ok.getData()).getString("user"));

			// The server's error string ends up in errorMessage, and data stays null.
			CommResponse refused = client.sendData("login", new ParamMap("name", "amy", "pwd", "guess"), false);
			assertEquals("密码错误", refused.errorMessage);
			assertNull(refused.data);

			try {
				// An answer that is not a map makes sendData throw WallRemoteException.
				client.sendData("junk", new ParamMap());
				fail();
			} catch (WallRemoteException expected) {
			}

			cn.meltavo.protocol.ParamMap params = new cn.meltavo.protocol.ParamMap();
			params.put("name", "bob");
			// The protocol package's HttpConnector talks to the same endpoint. "identify" is not
			// "login", so the answer carries the user.
			ServiceResponse resp = new HttpConnector(url).request("identify", params);
			assertEquals("bob", ((cn.meltavo.protocol.ParamMap) resp.data).getString("user"));
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}

		int deadPort;
		// The socket is closed as soon as its port is read, so nothing listens there. Sending to
		// that port must throw IOException.
		try (ServerSocket s = new ServerSocket(0)) {
			deadPort = s.getLocalPort();
		}
		try {
			new ConnClient("http://127.0.0.1:" + deadPort + "/comm").sendData("login", new ParamMap());
			fail();
		} catch (IOException expected) {
		}
	}
}
