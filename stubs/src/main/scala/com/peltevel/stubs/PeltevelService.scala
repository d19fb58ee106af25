// Stand-in for the Peltevel query service (<endpoint>/api/v1) and the S3 bucket of its parquet results:
// DuckDB runs the SQL, s3proxy serves the results from jclouds' transient store.
package com.peltevel.stubs

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import java.net.{InetSocketAddress, URI, URLDecoder}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.sql.{DriverManager, SQLException}
import java.time.Instant
import java.util.UUID
import org.gaul.s3proxy.{AuthenticationType, S3Proxy}
import org.jclouds.ContextBuilder
import org.jclouds.blobstore.BlobStoreContext
import org.json4s.{DefaultFormats, Formats}
import org.json4s.native.{JsonMethods, Serialization}
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future

/**
 * Serves a query API on localhost: POST query records a QUEUED entry in queries and returns it at
 * once, while a background Future runs the SQL in a fresh in-memory DuckDB, copies the result to a
 * temporary parquet file, stores it in the transient jclouds blob store under
 * workspace/id/result.parquet, and marks the entry FINISHED or FAILED through the synchronized
 * update. GET query/<id> and GET queries read that list filtered by workspaceId, and s3proxy
 * serves the stored blobs.
 */
object PeltevelService {
  implicit val formats: Formats = DefaultFormats
  val Bucket = "peltevel-results"
  val token = sys.env("PELTEVEL_PERSONAL_ACCESS_TOKEN")
  val blobStore = ContextBuilder.newBuilder("transient").build(classOf[BlobStoreContext]).getBlobStore
  var queries = List.empty[Map[String, Any]] // newest first

  def main(args: Array[String]): Unit = {
    val apiPort = args.lift(0).getOrElse("18080").toInt
    val s3Port = args.lift(1).getOrElse("18081").toInt
    blobStore.createContainerInLocation(null, Bucket)
    S3Proxy.builder().blobStore(blobStore).endpoint(URI.create(s"http://127.0.0.1:$s3Port"))
      .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, sys.env("AWS_ACCESS_KEY_ID"), sys.env("AWS_SECRET_ACCESS_KEY"))
      .build().start()
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", apiPort), 0)
    server.createContext("/api/v1/", handle _)
    server.start()
    println(s"ready: API on http://127.0.0.1:$apiPort, S3 on http://127.0.0.1:$s3Port")
  }

  def handle(exchange: HttpExchange): Unit = {
    val uri = exchange.getRequestURI
    val params = Option(uri.getRawQuery).toList.flatMap(_.split("&")).map(_.split("=", 2))
      .collect { case Array(key, value) => key -> URLDecoder.decode(value, UTF_8) }.toMap
    val workspace = params.getOrElse("workspaceId", "")
    val saved = synchronized(queries).filter(_("workspaceId") == workspace)
    val (status, body) = (exchange.getRequestMethod, uri.getPath.stripPrefix("/api/v1/")) match {
      case _ if exchange.getRequestHeaders.getFirst("Authorization") != s"Token $token" =>
        401 -> Map("message" -> "Invalid token.")
      case ("POST", "query") =>
        200 -> submit(workspace, (JsonMethods.parse(new String(exchange.getRequestBody.readAllBytes, UTF_8)) \ "sql").extract[String])
      case ("GET", s"query/$id") =>
        saved.find(_("id") == id).map(200 -> _).getOrElse(404 -> Map("message" -> s"Query $id not found."))
      case ("GET", "queries") =>
        200 -> Map("totalCount" -> saved.size.toString, "result" -> saved.take(params.get("limit").fold(100)(_.toInt)))
      case _ => 404 -> Map("message" -> "Not found.")
    }
    val bytes = Serialization.write(body).getBytes(UTF_8)
    exchange.sendResponseHeaders(status, bytes.length)
    exchange.getResponseBody.write(bytes)
    exchange.close()
  }

  def submit(workspace: String, sql: String): Map[String, Any] = {
    val id = UUID.randomUUID.toString
    val query = Map("id" -> id, "statementId" -> UUID.randomUUID.toString, "accountId" -> null, "status" -> "QUEUED",
      "startedAt" -> Instant.now.toString, "sql" -> sql, "duration" -> 0, "workspaceId" -> workspace,
      "location" -> s"s3://$Bucket/$workspace/$id/", "error" -> Map(), "userId" -> null, "userType" -> null, "rowCount" -> 0,
      "fromCache" -> false, "source" -> null, "columns" -> Nil, "queryStats" -> null, "outputStage" -> null, "dataFormat" -> "parquet")
    synchronized { queries = query :: queries }
    Future(run(query))
    query
  }

  def update(id: Any, changes: (String, Any)*): Unit = synchronized {
    queries = queries.map(query => if (query("id") == id) query ++ changes else query)
  }

  def run(query: Map[String, Any]): Unit = {
    val (id, started) = (query("id"), System.currentTimeMillis)
    val file = Files.createTempFile("peltevel", ".parquet")
    update(id, "status" -> "RUNNING")
    val connection = DriverManager.getConnection("jdbc:duckdb:")
    try {
      val meta = connection.prepareStatement(query("sql").toString).getMetaData
      val columns = (1 to meta.getColumnCount).map(i => Map("name" -> meta.getColumnName(i), "type" -> meta.getColumnTypeName(i)))
      val rowCount = connection.createStatement.executeUpdate(s"COPY (${query("sql")}) TO '$file' (FORMAT PARQUET)")
      blobStore.putBlob(Bucket, blobStore.blobBuilder(s"${query("workspaceId")}/$id/result.parquet").payload(file.toFile).build())
      update(id, "status" -> "FINISHED", "duration" -> (System.currentTimeMillis - started), "rowCount" -> rowCount, "columns" -> columns)
    } catch {
      case e: SQLException =>
        update(id, "status" -> "FAILED", "duration" -> (System.currentTimeMillis - started), "error" -> Map("message" -> e.getMessage,
          "errorCode" -> e.getErrorCode, "errorName" -> """\w+ Error""".r.findFirstIn(e.getMessage).orNull, "errorType" -> "USER_ERROR",
          "errorLocation" -> null, "failureInfo" -> null))
    } finally { connection.close(); Files.delete(file) }
  }
}
