package org.sybezo.scaletty

import ch.qos.logback.access.spi.IAccessEvent
import ch.qos.logback.core.filter.Filter
import org.eclipse.jetty.util.thread.QueuedThreadPool

/**
  * Https support parameters
  *
  * @param httpsServerPort     - listen Https port
  * @param keyStorePath        - path to JKS key store
  * @param keyStorePassword    - password for key store
  * @param keyStoreManagerPassword - password for key manager in key store
  * @param httpsV1ServerPortEnabled - enable the additional Https v1 port
  * @param httpsV1ServerPort   - Https v1 port
  */
case class ScalettyServerHttpsParams(
                                      httpsServerPort: Int = 8443,
                                      keyStorePath: String = null,
                                      keyStorePassword: String = null,
                                      keyStoreManagerPassword: String = null,
                                      httpsV1ServerPortEnabled: Boolean = false,
                                      httpsV1ServerPort: Int = 9443
                                    )

/**
  * Scaletty server configuration parameters
  *
  * @param httpServerPort        - HTTP server port to listen on
  * @param httpServerHost        - HTTP server host to listen on
  * @param httpsServerParams     - Optional Https parameters
  * @param queuedThreadPool      - Optional QueuedThreadPool for the server
  * @param maxUploadContentSize  - Maximum upload content size
  * @param enableGzipCompression - Enable gzip compression for the content
  * @param enableHTTP2Push       - Enable HTTP/2 push protocol for resources
  * @param accessLogFilters      - Filter out HTTP access log records
  */
case class ScalettyServerParams(
                                 httpServerPort: Int = 8080,
                                 httpServerHost: String = "0.0.0.0",
                                 httpsServerParams: ScalettyServerHttpsParams = null,
                                 queuedThreadPool: QueuedThreadPool = null,
                                 maxUploadContentSize: Long = 1024 * 1024 * 64,
                                 enableGzipCompression: Boolean = true,
                                 enableHTTP2Push: Boolean = false,
                                 accessLogFilters: Seq[Filter[IAccessEvent]] = Seq()
                               )
