/*
 * Starts real ScalettyServer instances on ports the OS picks and checks them end to end with the
 * JDK HttpClient. The companion object holds the shared fixtures: a keystore generated once with
 * keytool, a client that trusts it, parameter presets, and the serve helper. That helper builds
 * the contexts from the server, starts it, runs the test body and stops the server in a finally
 * block. Tests reach connectors by index: index 0 is plain HTTP and any higher index is treated as
 * HTTPS. The tests cover servlets, filters, resource handlers, gzip, HTTPS with HTTP/2 and push,
 * upload limits, thread pools and the access log.
 */
package org.sybezo.scaletty

import ch.qos.logback.access.spi.IAccessEvent
import ch.qos.logback.core.spi.FilterReply

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, PrintStream}
import java.net.http.HttpClient.Version
import java.net.http.HttpResponse.BodyHandlers
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.net.{ConnectException, ServerSocket, URI}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}
import java.security.KeyStore
import java.util.logging.{Handler, LogRecord, Logger}
import java.util.zip.GZIPInputStream
import javax.net.ssl.{SSLContext, TrustManagerFactory}
import javax.servlet.http.{HttpServlet, HttpServletRequest, HttpServletResponse}
import javax.servlet.{Filter, FilterChain, FilterConfig, ServletRequest, ServletResponse}
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.util.thread.QueuedThreadPool
import org.junit.Assert._
import org.junit.Test

import scala.collection.mutable.ListBuffer
import scala.jdk.CollectionConverters._

object ScalettyServerTest {
  /**
   * One password serves as the keystore's store password, as the server's HTTPS password and as
   * the password the client's trust store is opened with.
   */
  val password = "scaletty"

  /** A self-signed keystore for localhost, made with the JDK's keytool. */
  lazy val keyStore: String = {
    // Lazy, so keytool runs at most once and only when a test first needs HTTPS; the temporary
    // directory gives each run a fresh keystore.
    val path = Files.createTempDirectory("scaletty").resolve("keystore.p12").toString
    // Taking keytool from java.home uses the JDK running the tests, with no need for it to be on
    // the PATH.
    val keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString
    // The SAN entry for localhost lets HttpClient's hostname check pass for localhost URLs;
    // inheritIO sends keytool's output to the test log.
    val exit = new ProcessBuilder(keytool, "-genkeypair", "-alias", "scaletty", "-keyalg", "RSA", "-dname", "CN=localhost",
      "-ext", "SAN=dns:localhost", "-validity", "2", "-keystore", path, "-storepass", password).inheritIO().start().waitFor()
    assertEquals(0, exit)
    path
  }

  lazy val client: HttpClient = {
    val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
    // The trust store is the same self-signed keystore, so the client accepts the server's
    // certificate.
    trustManagers.init(KeyStore.getInstance(new java.io.File(keyStore), password.toCharArray))
    val sslContext = SSLContext.getInstance("TLS")
    // Null key managers mean the client presents no certificate; the null random source leaves the
    // choice to the JSSE default.
    sslContext.init(null, trustManagers.getTrustManagers, null)
    HttpClient.newBuilder().sslContext(sslContext).build()
  }

  /**
   * Port 0 lets the OS choose a free port, which is why url reads the bound port back from the
   * connector.
   */
  val http = ScalettyServerParams(0, "localhost")

  def https(httpsParams: ScalettyServerHttpsParams = ScalettyServerHttpsParams(0, keyStore, password)) =
    http.copy(httpsServerParams = httpsParams)

  /**
   * Overriding service sends every HTTP method to body; the servlet itself is passed in so the
   * body can read its init parameters and context.
   */
  def servlet(contentType: String = "text/plain")(body: (HttpServlet, HttpServletRequest) => String): HttpServlet =
    new HttpServlet {
      override def service(request: HttpServletRequest, response: HttpServletResponse): Unit = {
        response.setContentType(contentType)
        response.getWriter.write(body(this, request))
      }
    }

  /**
   * The contexts are built from a function of the server because handlers are made through the
   * server's own factory methods.
   */
  def serve(params: ScalettyServerParams)(contexts: ScalettyServer => Seq[ServletContextHandler])(test: ScalettyServer => Unit): Unit = {
    val server = new ScalettyServer(params)
    server.start(contexts(server): _*)
    try test(server) finally server.stop()
  }

  /** Serves one servlet on every path of the root context. */
  def serveServlet(params: ScalettyServerParams)(body: (HttpServlet, HttpServletRequest) => String)(test: ScalettyServer => Unit): Unit =
    serve(params) { server =>
      val context = server.createServerContextHandler("/")
      server.addServlet(context, "test", servlet()(body), "/*")
      Seq(context)
    }(test)

  def url(server: ScalettyServer, path: String, connector: Int = 0): String = {
    val scheme = if (connector == 0) "http" else "https"
    // getLocalPort gives the port actually bound, not the 0 that was configured.
    s"$scheme://localhost:${server.jettyServer.getConnectors()(connector).asInstanceOf[ServerConnector].getLocalPort}$path"
  }

  def request(url: String, version: Version = Version.HTTP_1_1): HttpRequest.Builder =
    HttpRequest.newBuilder(URI.create(url)).version(version)

  /**
   * Bodies are kept as raw bytes because HttpClient does not undo Content-Encoding, so the gzip
   * test decompresses them itself.
   */
  def send(request: HttpRequest.Builder): HttpResponse[Array[Byte]] = client.send(request.build(), BodyHandlers.ofByteArray())

  def text(response: HttpResponse[Array[Byte]]) = new String(response.body, UTF_8)

  def get(url: String): String = text(send(request(url)))
}

class ScalettyServerTest {
  import ScalettyServerTest._

  @Test def servletAnswersWithItsInitParametersUntilStopped(): Unit = {
    // The address is kept outside serve so it can be requested again after the server has stopped,
    // which must end in ConnectException.
    var address = ""
    serve(http) { server =>
      val context = server.createServerContextHandler("/app")
      server.addServlet(context, "names", servlet()((self, _) =>
        self.getInitParameterNames.asScala.map(name => s"$name=${self.getInitParameter(name)}").mkString(",")
      ), "/names", Map("greeting" -> "hello", "dropped" -> null))
      Seq(context)
    } { server =>
      address = url(server, "/app/names")
      assertEquals("greeting=hello", get(address))
    }
    assertThrows(classOf[ConnectException], () => get(address))
  }

  @Test def contextAttributesReachTheServlet(): Unit =
    serve(http) { server =>
      // getAttribute returns null for the null-valued attribute, and mkString renders it as "null"
      // next to the boxed 42.
      val context = server.createServerContextHandler("/", Map("answer" -> 42, "missing" -> null))
      server.addServlet(context, "attributes", servlet()((self, _) =>
        Seq("answer", "missing").map(self.getServletContext.getAttribute).mkString(",")
      ), "/*")
      Seq(context)
    }(server => assertEquals("42,null", get(url(server, "/"))))

  @Test def filterRunsOnItsPathWithItsInitParameters(): Unit =
    serve(http) { server =>
      val context = server.createServerContextHandler("/")
      server.addServlet(context, "plain", servlet()((_, _) => "servlet"), "/*")
      server.addFilter(context, "tag", new Filter {
        // Set in init from the filter's "tag" parameter, then sent as a header on each filtered
        // request.
        var tag = ""
        override def init(config: FilterConfig): Unit = tag = config.getInitParameter("tag")
        override def doFilter(request: ServletRequest, response: ServletResponse, chain: FilterChain): Unit = {
          // The header is set before the chain runs, so it is present before the servlet writes
          // the body.
          response.asInstanceOf[HttpServletResponse].setHeader("X-Tag", tag)
          chain.doFilter(request, response)
        }
        override def destroy(): Unit = ()
      }, "/filtered/*", Map("tag" -> "seen"))
      Seq(context)
    } { server =>
      assertEquals("seen", send(request(url(server, "/filtered/page"))).headers.firstValue("X-Tag").get)
      assertFalse(send(request(url(server, "/other"))).headers.firstValue("X-Tag").isPresent)
    }

  @Test def classPathContentWithCacheControl(): Unit =
    serve(http) { server =>
      // The first handler relies on the default Cache-Control, which the test expects to be
      // max-age=86400; the second passes its own value.
      Seq(server.createClassPathResourceContextHandler("/static", "/static"),
        server.createClassPathResourceContextHandler("/short", "/static", "max-age=60"))
    } { server =>
      val page = send(request(url(server, "/static/index.html")))
      assertTrue(text(page).contains("Served by scaletty"))
      assertEquals("max-age=86400", page.headers.firstValue("Cache-Control").get)
      assertEquals("max-age=60", send(request(url(server, "/short/style.css"))).headers.firstValue("Cache-Control").get)
    }

  @Test def folderContentListedOnlyWhenAsked(): Unit = {
    val folder = Files.createTempDirectory("scaletty")
    Files.writeString(Files.createDirectory(folder.resolve("docs")).resolve("note.txt"), "a note")
    serve(http) { server =>
      Seq(server.createFilePathResourceContextHandler("/files", folder.toString),
        server.createFilePathResourceContextHandler("/listed", folder.toString, directoriesListed = true))
    } { server =>
      assertEquals("a note", get(url(server, "/files/docs/note.txt")))
      // Without directory listing, a request for a folder path is answered with 403.
      assertEquals(403, send(request(url(server, "/files/docs/"))).statusCode)
      assertTrue(get(url(server, "/listed/docs/")).contains("note.txt"))
    }
  }

  @Test def gzipInEveryContextUnlessTurnedOff(): Unit = {
    val json = """{"message":"a body that is long enough to be worth compressing"}"""
    // Defined once so both servers, with gzip on and off, get the same API and static contexts.
    def contexts(server: ScalettyServer) = {
      val api = server.createServerContextHandler("/api")
      server.addServlet(api, "json", servlet("application/json")((_, _) => json), "/*")
      Seq(api, server.createClassPathResourceContextHandler("/static", "/static"))
    }
    def gzipped(address: String) = send(request(address).header("Accept-Encoding", "gzip"))
    def decoded(response: HttpResponse[Array[Byte]]) = {
      // orElse("plain") turns a missing header into a readable assertion failure instead of a
      // NoSuchElementException.
      assertEquals("gzip", response.headers.firstValue("Content-Encoding").orElse("plain"))
      new String(new GZIPInputStream(new ByteArrayInputStream(response.body)).readAllBytes(), UTF_8)
    }
    serve(http)(contexts) { server =>
      assertEquals(json, decoded(gzipped(url(server, "/api/data"))))
      assertTrue(decoded(gzipped(url(server, "/static/style.css"))).contains("font-family"))
    }
    serve(http.copy(enableGzipCompression = false))(contexts) { server =>
      // With gzip turned off, the same Accept-Encoding request returns the JSON uncompressed.
      assertEquals(json, text(gzipped(url(server, "/api/data"))))
    }
  }

  @Test def httpsFallsBackToTheKeystorePasswordForTheKeyManager(): Unit = {
    serveServlet(https())((_, request) => request.getScheme)(server => assertEquals("https", get(url(server, "/", 1))))

    val warnings = ListBuffer[String]()
    val handler = new Handler {
      override def publish(record: LogRecord): Unit = warnings += record.getMessage
      override def flush(): Unit = ()
      override def close(): Unit = ()
    }
    // The server's java.util.logging logger is looked up by class name, so the handler captures
    // its warnings.
    val logger = Logger.getLogger(classOf[ScalettyServer].getName)
    logger.addHandler(handler)
    // Construction alone must log the warning, so the server is never started; the HTTPS params
    // here give no password.
    try new ScalettyServer(https(ScalettyServerHttpsParams(0, keyStore))) finally logger.removeHandler(handler)
    assertTrue(warnings.contains("Keystore password isn't specified for HTTPS"))
  }

  @Test def http2NegotiatedThroughAlpn(): Unit =
    serveServlet(https())((_, request) => request.getProtocol) { server =>
      // Over TLS, HttpClient asks for h2 through ALPN; the servlet echoes the protocol it sees,
      // "HTTP/2.0".
      val response = send(request(url(server, "/", 1), Version.HTTP_2))
      assertEquals(Version.HTTP_2, response.version)
      assertEquals("HTTP/2.0", text(response))
    }

  @Test def httpsV1PortSpeaksHttp11Only(): Unit = {
    // Opening and closing a ServerSocket on port 0 yields a concrete port that was free at that
    // moment.
    val v1Port = { val socket = new ServerSocket(0); try socket.getLocalPort finally socket.close() }
    serveServlet(https(ScalettyServerHttpsParams(0, keyStore, password, null, true, v1Port)))((_, request) => request.getScheme) { server =>
      // Index 2 is the extra HTTPS connector; asking it for HTTP/2 still gets HTTP/1.1, so no h2
      // is offered there.
      val response = send(request(url(server, "/", 2), Version.HTTP_2))
      assertEquals(Version.HTTP_1_1, response.version)
      assertEquals("https", text(response))
    }
    // When the extra port equals the main HTTPS port, only two connectors exist. The server is
    // never started, so 8443 is not bound.
    val samePort = ScalettyServerHttpsParams(8443, keyStore, password, null, true, 8443)
    assertEquals(2, new ScalettyServer(https(samePort)).jettyServer.getConnectors.length)
  }

  @Test def http2PushesWhatWasAskedForWithThePage(): Unit =
    serve(https().copy(enableHTTP2Push = true)) { server =>
      val context = server.createServerContextHandler("/")
      server.addServlet(context, "page", servlet("text/html")((_, _) => "<link rel=stylesheet href=/style.css>"), "/page")
      server.addServlet(context, "style", servlet("text/css")((_, _) => "body { margin: 0 }"), "/style.css")
      Seq(context)
    } { server =>
      val page = url(server, "/page", 1)
      send(request(page, Version.HTTP_2))
      // This request carries the page as its Referer; the test then expects the next request for
      // the page to push the stylesheet.
      send(request(url(server, "/style.css", 1), Version.HTTP_2).header("Referer", page))
      val pushed = ListBuffer[String]()
      client.sendAsync(request(page, Version.HTTP_2).build(), BodyHandlers.discarding(),
        (_: HttpRequest, push: HttpRequest, accept: java.util.function.Function[HttpResponse.BodyHandler[Void], java.util.concurrent.CompletableFuture[HttpResponse[Void]]]) => {
          pushed += push.uri.getPath
          accept.apply(BodyHandlers.discarding())
        }).join()
      // Exactly one push, for /style.css, is expected.
      assertEquals(List("/style.css"), pushed.toList)
    }

  @Test def formsOverTheUploadLimitAreRefused(): Unit =
    // With a 100-byte limit, "field=small" (11 bytes) is parsed, but "field=" plus 200 x's (206
    // bytes) is refused with 400.
    serveServlet(http.copy(maxUploadContentSize = 100))((_, request) => request.getParameter("field")) { server =>
      def post(value: String) = send(request(url(server, "/"))
        .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("field=" + value)))
      assertEquals("small", text(post("small")))
      assertEquals(400, post("x" * 200).statusCode)
    }

  @Test def requestsRunOnTheGivenThreadPool(): Unit = {
    val pool = new QueuedThreadPool()
    // QueuedThreadPool names its worker threads after the pool, so the thread name returned by the
    // servlet shows which pool served the request.
    pool.setName("scaletty-pool")
    serveServlet(http.copy(queuedThreadPool = pool))((_, _) => Thread.currentThread.getName) { server =>
      assertTrue(get(url(server, "/")).startsWith("scaletty-pool"))
    }
  }

  @Test def accessLogWritesEachRequestThatNoFilterDenies(): Unit = {
    val denyHidden = new ch.qos.logback.core.filter.Filter[IAccessEvent] {
      override def decide(event: IAccessEvent): FilterReply =
        // DENY drops /hidden from the log, while NEUTRAL leaves other requests to be logged.
        if (event.getRequestURI == "/hidden") FilterReply.DENY else FilterReply.NEUTRAL
    }
    val log = new ByteArrayOutputStream()
    val console = System.out
    // The test reads the access log from standard output, so it is redirected into a buffer with
    // auto-flush.
    System.setOut(new PrintStream(log, true))
    try serveServlet(http.copy(accessLogFilters = Seq(denyHidden)))((_, _) => "ok") { server =>
      get(url(server, "/hidden"))
      get(url(server, "/shown"))
      // A request is logged once its response has completed.
      val deadline = System.currentTimeMillis + 5000
      // Polls every 20 ms for up to 5 seconds, because the log line appears only after the
      // response completes.
      while (!log.toString.contains("/shown") && System.currentTimeMillis < deadline) Thread.sleep(20)
    } finally System.setOut(console)
    // Expects a common-log-format entry with the request line and status 200.
    assertTrue(log.toString.contains("\"GET /shown HTTP/1.1\" 200"))
    assertFalse(log.toString.contains("/hidden"))
  }
}
