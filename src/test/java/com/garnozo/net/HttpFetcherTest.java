/*
 * Runs HttpFetcher against a JDK HttpServer on a free loopback port, started before and stopped
 * after each test. One test fetches a 404 three times and then a normal page under a 20 s limit.
 * If error responses kept their pooled connections, the last fetch could block and fail on the
 * timeout. The other test checks that the User-Agent given to the constructor reaches the server.
 */
package com.garnozo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpFetcherTest {
  private HttpServer server;
  private String base;
  /**
   * Volatile because the handler writes it on a server thread and the test thread reads it after
   * the request returns.
   */
  private volatile String userAgent;

  /** Answers /missing with 404 and anything else with 200 "ok", noting the User-Agent. */
  @Before
  public void startServer() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      userAgent = ex.getRequestHeaders().getFirst("User-Agent");
      boolean missing = ex.getRequestURI().getPath().equals("/missing");
      byte[] body = (missing ? "not found" : "ok").getBytes(StandardCharsets.UTF_8);
      // The exact body length is declared, so the response ends cleanly and the connection can be
      // reused.
      ex.sendResponseHeaders(missing ? 404 : 200, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  @Test(timeout = 20000)
  public void errorStatusesReleaseTheirPooledConnections() throws Exception {
    HttpFetcher fetcher = new HttpFetcher("Garnozo Agent");
    for (int i = 0; i < 3; i++) {
      try {
        fetcher.openStream(base + "missing", null);
        fail("404 passed");
      } catch (Exception e) {
        // openStream throws HttpStatusException unchecked.
        assertEquals(Integer.valueOf(404), ((HttpStatusException) e).getStatusCode());
      }
    }
    assertEquals("ok", new String(fetcher.readBytes(base + "page", 100), StandardCharsets.UTF_8));
  }

  @Test
  public void requestsCarryTheUserAgent() throws Exception {
    new HttpFetcher("Garnozo Agent").readBytes(base + "page", 100);
    assertEquals("Garnozo Agent", userAgent);
  }
}
