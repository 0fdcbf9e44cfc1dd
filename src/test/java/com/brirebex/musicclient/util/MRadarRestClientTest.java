/*
 * Runs a real HTTP server on a free local port and points MRadarRestClient at it through the
 * mradar.server system property. The test then checks that post sends the first RequestParams as
 * the query string and the second as the form body. The request keeps the path of the given URL
 * but goes to the configured server instead of the URL's own host.
 */
package com.brirebex.musicclient.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.apache.http.Header;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MRadarRestClientTest {
	private HttpServer server;

	@After
	public void tearDown() {
		// Cleared so that no other test sends its requests to this server's address.
		System.clearProperty("mradar.server");
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void postSendsTheFirstSetOnTheQueryAndTheSecondAsTheForm() throws Exception {
		// The server's handler runs on its own thread and records the request's path, raw query
		// and body here, for the assertions after the wait loop.
		final String[] seen = new String[3];
		// Port 0 lets the system pick a free port, which is read back when the property is set.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			seen[0] = exchange.getRequestURI().getPath();
			seen[1] = exchange.getRequestURI().getRawQuery();
			seen[2] = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			byte[] answer = "{\"status\":1}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
			OutputStream out = exchange.getResponseBody();
			out.write(answer);
			out.close();
		});
		server.start();
		System.setProperty("mradar.server", "http://127.0.0.1:" + server.getAddress().getPort());

		RequestParams urlParams = new RequestParams();
		urlParams.add("token", "tk");
		RequestParams postParams = new RequestParams();
		postParams.add("uid", "7");
		final String[] answer = new String[1];
		MRadarRestClient.post("http://api.example/apptest/sns/user/follow", urlParams, postParams,
				new TextHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString) {
						answer[0] = responseString;
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable t) {
						answer[0] = "failure " + t;
					}
				});
		// The answer comes back through the main looper, which Robolectric runs only when asked,
		// so the loop idles it every 20 ms; after 10 s it gives up and the assertion fails on
		// null.
		long end = System.currentTimeMillis() + 10000;
		while (answer[0] == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("{\"status\":1}", answer[0]);
		// The URL named api.example, yet the request reached the local server with its path
		// unchanged.
		assertEquals("/apptest/sns/user/follow", seen[0]);
		assertEquals("token=tk", seen[1]);
		assertEquals("uid=7", seen[2]);
	}
}
