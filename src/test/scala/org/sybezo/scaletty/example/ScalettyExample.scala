package org.sybezo.scaletty.example

import javax.servlet.http.{HttpServlet, HttpServletRequest, HttpServletResponse}
import org.sybezo.scaletty.{ScalettyServer, ScalettyServerHttpsParams, ScalettyServerParams}

/**
 * Serves a servlet and the classpath folder /static over HTTP on port 8080 until Enter is pressed;
 * given a keystore path and its password, over HTTPS (and HTTP/2 with ALPN) on port 8443 too.
 */
object ScalettyExample {
  def main(args: Array[String]): Unit = {
    val httpsServerParams = args match {
      case Array(keyStorePath, keyStorePassword) =>
        ScalettyServerHttpsParams(keyStorePath = keyStorePath, keyStorePassword = keyStorePassword)
      case _ => null
    }
    val server = new ScalettyServer(ScalettyServerParams(httpsServerParams = httpsServerParams))

    val app = server.createServerContextHandler("/app")
    server.addServlet(app, "hello", new HttpServlet {
      override def doGet(request: HttpServletRequest, response: HttpServletResponse): Unit = {
        response.setContentType("text/plain")
        response.getWriter.println(s"Hello from scaletty over ${request.getScheme} ${request.getProtocol}")
      }
    }, "/hello")
    server.start(app, server.createClassPathResourceContextHandler("/static", "/static"))

    println("Press Enter to stop")
    scala.io.StdIn.readLine()
    server.stop()
  }
}
