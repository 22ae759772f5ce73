/*
 * Builds and runs an embedded Jetty server from a ScalettyServerParams value. Constructing the
 * class creates the server at once: the thread pool, a plain HTTP connector, optional HTTPS
 * connectors, a form-size attribute and Logback access logging. Each HTTPS connector uses HTTP/2
 * through ALPN when the ALPN class sits on the boot classpath, and HTTP/1.1 otherwise. Callers
 * then build servlet context handlers with the helper methods, add servlets and filters to them,
 * and pass them to start. start may add a push filter and gzip wrapping before installing the
 * handlers in one ContextHandlerCollection, and stop halts, joins and destroys that same server.
 */
package org.sybezo.scaletty

import ch.qos.logback.access.jetty.RequestLogImpl
import org.eclipse.jetty.alpn.server.ALPNServerConnectionFactory
import org.eclipse.jetty.http2.HTTP2Cipher
import org.eclipse.jetty.http2.server.HTTP2ServerConnectionFactory
import org.eclipse.jetty.server.{HttpConfiguration, _}
import org.eclipse.jetty.server.handler.{ContextHandlerCollection, ResourceHandler}
import org.eclipse.jetty.server.handler.gzip.GzipHandler
import org.eclipse.jetty.servlet.{FilterHolder, ServletContextHandler, ServletHolder}
import org.eclipse.jetty.servlets.PushCacheFilter
import org.eclipse.jetty.util.resource.Resource
import org.eclipse.jetty.util.ssl.SslContextFactory

import java.util.EnumSet
import java.util.logging.Logger
import javax.servlet.http.HttpServlet
import javax.servlet.{DispatcherType, Filter}
import scala.util.{Failure, Success, Try}

/**
 * A generic Jetty with ALPN configuration:
 * - HTTP/1.1 available by default
 * - A standard way to setup the static resource handler for static content.
 * - HTTP/2 support for any HTTP2 capable client connecting over HTTPS
 * - An optional additional HTTPS/1.1 only connector running alongside HTTP/2
 * - ALPN has to be on the JVM Boot Classpath:
 *
 * -Xbootclasspath/p:$HOME/.m2/repository/org/mortbay/jetty/alpn/alpn-boot/${alpn.version}/alpn-boot-${alpn.version}.jar
 *
 * Note! ALPN is used for TLS only, doesn't work with h2c over TCP.
 */
class ScalettyServer( val serverParams: ScalettyServerParams = ScalettyServerParams() ) {

  /**
   * Default Cache-Control header for static resources, letting clients cache them for 86400
   * seconds, which is one day.
   */
  private final val DEFAULT_RESOURCE_CACHE_CONTROL = "max-age=86400"

  /**
   * Declared above jettyServer so that it is already set when createServer runs, since the
   * connector setup logs through it.
   */
  protected final val logger = Logger.getLogger(this.getClass.getName)

  /**
   * Built eagerly while the object is constructed, so connectors and access logging exist before
   * start is called.
   */
  val jettyServer = createServer

  def createServerContextHandler( contextPath:String, attributes: Map[String,Any] = Map.empty ) = {
    //contextPath must start with '/'
    val contextHandler = new ServletContextHandler()
    contextHandler.setContextPath( contextPath )
    // Attributes with a null value are skipped, so Map("a" -> 1, "b" -> null) sets only "a".
    attributes.filter(_._2 != null).foreach {
      case (k,v) => contextHandler.setAttribute(k,v)
    }
    contextHandler
  }

  /**
   * Serves static content under contextPath by inserting a ResourceHandler into a fresh context
   * handler's chain; servlets can still be added to the returned handler.
   */
  def createResourceContextHandler(
    contextPath: String,
    resource: Resource,
    cacheControl:String = DEFAULT_RESOURCE_CACHE_CONTROL,
    directoriesListed:Boolean = false
  ) = {
    val resourceHandler = new ResourceHandler()
    resourceHandler.setBaseResource(resource)
    resourceHandler.setDirectoriesListed(directoriesListed)
    resourceHandler.setCacheControl(cacheControl)
    val contextHandler = createServerContextHandler(contextPath)
    contextHandler.insertHandler(resourceHandler)
    contextHandler
  }

  /**
   * Resolves classPath through the class loader, so content packaged in the application jar can be
   * served.
   */
  def createClassPathResourceContextHandler(
    contextPath: String,
    classPath: String,
    cacheControl:String = DEFAULT_RESOURCE_CACHE_CONTROL,
    directoriesListed:Boolean = false
  ) = createResourceContextHandler( contextPath, Resource.newClassPathResource(classPath), cacheControl,directoriesListed )

  /**
   * Resolves filePath as a file-system path or URL string through Jetty's Resource.
   */
  def createFilePathResourceContextHandler(
    contextPath: String,
    filePath: String,
    cacheControl:String = DEFAULT_RESOURCE_CACHE_CONTROL,
    directoriesListed:Boolean = false
  ) = createResourceContextHandler( contextPath, Resource.newResource(filePath), cacheControl,directoriesListed )

  def addServlet(
    handler: ServletContextHandler,
    servletName: String,
    servlet: HttpServlet,
    contextPath: String,
    initParameters: Map[String,String] = Map.empty,
    asyncSupported:Boolean = true
  ) = {
    //contextPath must start with '/'
    val servletHolder = new ServletHolder()
    servletHolder.setServlet(servlet)
    servletHolder.setName(servletName)
    servletHolder.setAsyncSupported( asyncSupported )
    // Null init-parameter values are dropped instead of being passed to the holder.
    initParameters.filter(_._2 != null).foreach {
      case (k,v) => servletHolder.setInitParameter(k,v)
    }
    // contextPath here is the servlet's path spec inside the handler, not the handler's own
    // context path.
    handler.addServlet(servletHolder,contextPath)
  }

  /**
   * Dispatch types default to REQUEST only, so forwards, includes and error dispatches bypass the
   * filter unless they are passed in.
   */
  def addFilter(
    handler: ServletContextHandler,
    filterName: String,
    filter:Filter,
    path: String,
    initParameters: Map[String,String] = Map.empty,
    dispatches: EnumSet[DispatcherType] = EnumSet.of(DispatcherType.REQUEST),
    asyncSupported: Boolean = true
  ) = {
    val filterHolder = new FilterHolder()
    filterHolder.setName( filterName )
    filterHolder.setFilter( filter )
    filterHolder.setAsyncSupported( asyncSupported )
    initParameters.filter(_._2 != null).foreach {
      case (k,v) => filterHolder.setInitParameter(k,v)
    }
    handler.addFilter(filterHolder, path, dispatches )
  }

  protected def createGzipCompressonHandler = {
    // Create Gzip compression handler
    val gzipHandler = new GzipHandler
    // Only these MIME types are compressed; any other response passes through unchanged.
    gzipHandler.setIncludedMimeTypes("text/html", "text/plain", "text/xml", "text/css", "application/javascript", "application/json", "text/javascript")
    gzipHandler
  }

  /**
   * With no handlers, the collection is empty and every request goes unmatched.
   */
  def start( handlers:ServletContextHandler* ) = {

    def initServerHandlers( handlers:Seq[ServletContextHandler] ) = {

      if ( serverParams.enableHTTP2Push ) {
        handlers.foreach { handler =>
          // The push filter covers every path of each context and is added before any gzip
          // wrapping.
          addFilter(handler, "HTTP2-PushFilter", new PushCacheFilter(), "/*")
        }
      }

      if ( serverParams.enableGzipCompression ) {
        // Each context gets its own GzipHandler wrapper, so the collection holds the wrappers
        // rather than the contexts themselves.
        handlers.map { handler =>
          val gzipHandler = createGzipCompressonHandler
          gzipHandler.insertHandler( handler )
          gzipHandler
        }
      } else {
        handlers
      }
    }

    // Setup Handlers first
    val contexts = new ContextHandlerCollection()
    contexts.setHandlers( initServerHandlers(handlers).toArray )
    jettyServer.setHandler(contexts)
    // Only the plain HTTP host and port are logged, not the HTTPS ports.
    logger.info( s"Starting Jetty server on ${serverParams.httpServerHost}:${serverParams.httpServerPort}" )
    jettyServer.start()
    jettyServer
  }

  def stop() = {
    // stop comes first, then join waits for the server threads to finish, and destroy releases
    // components only after both.
    jettyServer.stop()
    jettyServer.join()
    jettyServer.destroy()
  }

  protected def createServer = {
    // Option turns a null pool into None, which falls back to Jetty's default thread pool.
    val server = Option( serverParams.queuedThreadPool ) match {
      case Some( threadPool ) => new Server( threadPool )
      case _ => new Server()
    }

    initConnectors( server )
    // Stored as a string attribute that Jetty reads to cap the size of form content in a request.
    server.setAttribute("org.eclipse.jetty.server.Request.maxFormContentSize", serverParams.maxUploadContentSize.toString )
    initAccessLogging( server )
    server
  }

  protected def initAccessLogging( server:Server ) = {
    // Standard Access logging via Logback
    val requestLogImpl = new RequestLogImpl()
    // Logback-access configuration is loaded from this classpath resource.
    requestLogImpl.setResource("/scaletty-logback.xml")
    serverParams.accessLogFilters.foreach { logFilter =>
      requestLogImpl.addFilter(logFilter)
    }
    server.setRequestLog(requestLogImpl)
    // The request log is started here, during construction, not when the server starts.
    requestLogImpl.start()
  }

  /**
   * The plain HTTP connector is always added; HTTPS connectors are added only when
   * httpsServerParams is non-null.
   */
  protected def initConnectors( server: Server ) = {
    logger.fine( "Initialising HTTP" )
    val httpConnector = new ServerConnector( server )
    httpConnector.setHost( serverParams.httpServerHost )
    httpConnector.setPort( serverParams.httpServerPort )
    server.addConnector( httpConnector )

    if ( serverParams.httpsServerParams != null ) {
      logger.fine( "Initialising HTTPS" )
      initSslConnectors( server )
    } else {
      logger.fine( "HTTPS isn't enabled" )
    }
  }

  protected def initSslConnectors( server: Server ) = {
    // Create HTTPS Connector
    val httpsServerConnector = createHttpsServerConnector( server )
    httpsServerConnector.setPort( serverParams.httpsServerParams.httpsServerPort )
    server.addConnector( httpsServerConnector )

    // Additional Connector just for HTTP/1.1 clients (non-ALPN) on its own port
    if ( serverParams.httpsServerParams.httpsV1ServerPortEnabled && serverParams.httpsServerParams.httpsServerPort != serverParams.httpsServerParams.httpsV1ServerPort ) {
      logger.info( s"Creating HTTPS v1 connector on ${serverParams.httpsServerParams.httpsV1ServerPort}" )
      // Create HTTPS Connector
      val httpsV1OnlyServerConnector = createHttpsServerConnector( server, onlyHttpV1 = true )
      httpsV1OnlyServerConnector.setPort( serverParams.httpsServerParams.httpsV1ServerPort )
      server.addConnector( httpsV1OnlyServerConnector )
    }
  }

  /**
   * Init HTTPS Keystore for connectors
   */
  protected def initKeystore( sslContextFactory: SslContextFactory ) = {
    // The keystore path is always set, even when no password is supplied.
    sslContextFactory.setKeyStorePath(serverParams.httpsServerParams.keyStorePath)
    Option( serverParams.httpsServerParams.keyStorePassword ) match {
      case Some(keyStorePassword) => {
        sslContextFactory.setKeyStorePassword( keyStorePassword )
        // Falls back to the keystore password when no separate key-manager password is given.
        sslContextFactory.setKeyManagerPassword(
          Option( serverParams.httpsServerParams.keyStoreManagerPassword ).getOrElse( keyStorePassword )
        )
      }
      // Without a password, neither password is set and only a warning is logged.
      case _ => logger.warning("Keystore password isn't specified for HTTPS")
    }
  }

  // Verify that ALPN has been properly configured
  protected def checkAlpnIsAvail = {
    val ALPN_CLASS_NAME = "org.eclipse.jetty.alpn.ALPN"

    Try {
      // A null class loader means the class came from the bootstrap loader. If it loads from the
      // application classpath, the thrown exception makes the check return false, and a missing
      // class likewise gives false.
      val alpnClass = ClassLoader.getSystemClassLoader.loadClass(ALPN_CLASS_NAME)
      if (alpnClass.getClassLoader != null) throw new IllegalStateException(s"${ALPN_CLASS_NAME} must be on JVM boot classpath")
    } match {
      case Success(_) => true
      case Failure(ex) =>
        logger.warning(s"ALPN issue: ${ex}")
        false
    }
  }

  protected def createHttpsServerConnector( server: Server, onlyHttpV1:Boolean = false ): ServerConnector = {

    // Create the HttpConfiguration - we need that to configure our HTTPS Connector
    val httpsConfig = new HttpConfiguration()
    httpsConfig.setSecureScheme("https")
    // Both connector kinds report the main HTTPS port as the secure port, including the
    // HTTP/1.1-only one.
    httpsConfig.setSecurePort( serverParams.httpsServerParams.httpsServerPort )

    // Init Key Store
    val sslContextFactory = new SslContextFactory()

    // The keystore is configured before the SSL factory is handed to any connection factory.
    initKeystore( sslContextFactory )

    // Create the HttpConnectionFactory
    val httpsConnectionFactory = new HttpConnectionFactory( httpsConfig )

    // Add standard secure customiser
    httpsConfig.addCustomizer( new SecureRequestCustomizer() )

    // HTTPS/2 ALPN-based Connector
    if ( checkAlpnIsAvail && !onlyHttpV1 ) {
      logger.fine( "ALPN has been found in the java classpath. HTTP2 is initialising...")

      // HTTP2 Connection Factory
      sslContextFactory.setCipherComparator( HTTP2Cipher.COMPARATOR )
      sslContextFactory.setUseCipherSuitesOrder( true )

      val alpn = new ALPNServerConnectionFactory()
      // Clients that send no ALPN extension are served with the HTTP/1.1 protocol.
      alpn.setDefaultProtocol( httpsConnectionFactory.getProtocol )

      // After the TLS handshake, the SSL layer hands the connection to the ALPN factory, which
      // then picks h2 or http/1.1.
      val sslConnectionFactory = new SslConnectionFactory( sslContextFactory, alpn.getProtocol )
      val http2ConnectionFactory = new HTTP2ServerConnectionFactory( httpsConfig )

      // HTTP/2 Connector
      new ServerConnector( server, sslConnectionFactory, alpn, http2ConnectionFactory,httpsConnectionFactory )

    } else {
      if ( onlyHttpV1 ) {
        logger.info( "Creating HTTPS/1.1 only connector" )
      } else {
        logger.warning( "ALPN isn't available and HTTPS2 is disabled. Falling back to HTTPS/1.1 only" )
      }
      //Fallback for HTTPS/1 only
      val sslConnectionFactory = new SslConnectionFactory( sslContextFactory, "http/1.1" )
      new ServerConnector( server, sslConnectionFactory, httpsConnectionFactory )
    }
  }

}
