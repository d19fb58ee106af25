/*
 * Wraps a remote query REST API so a Spark job can list saved queries, submit SQL and load the
 * results as a DataFrame. Each request URL is built from the hostname, the "/api/v1" suffix and
 * the workspace id. It is sent with a "Token" Authorization header through one shared blocking
 * backend, and the JSON reply is decoded into Query or QueryResponse. genQuery posts the SQL,
 * polls getQuery once a second until the status is FINISHED or FAILED, then reads the Parquet
 * output at the returned location. The companion's main runs this flow against a local Spark
 * session.
 */
package com.peltevel

import org.apache.spark.sql.{DataFrame, SparkSession}
import org.json4s.DefaultFormats
import org.json4s.native.Serialization
import org.slf4j.LoggerFactory
import sttp.client._
import sttp.client.json4s._
import sttp.model.Uri

/**
 * json4s serializes this as the POST body of genQuery, giving an object with a single "sql" field.
 */
case class QueryPayload(sql: String)

class Peltevel(hostname: String, token: String, workspaceId: String, spark: SparkSession) {
  val logger = LoggerFactory.getLogger(Peltevel.getClass)
  val API_TAIL = "/api/v1"

  /**
   * send() and the json4s body and asJson conversions pick up these implicits, so each request
   * blocks the calling thread.
   */
  implicit val backend = HttpURLConnectionBackend()
  implicit val serialization = Serialization
  implicit val formats = DefaultFormats

  logger.info(s"Connect to ${hostname} and access workspace ${workspaceId}.")

  def listQuery(): List[Query] = {
    this.listQuery(None)
  }

  def listQuery(limit: Int): List[Query] = {
    this.listQuery(Option(limit))
  }

  def listQuery(limit: Option[Int]): List[Query] = {
    // A None limit leaves the parameter off; listQuery(10) appends "&limit=10".
    val entry: String = if (limit.isEmpty) {
      s"${hostname}${API_TAIL}/queries?workspaceId=${workspaceId}"
    } else {
      s"${hostname}${API_TAIL}/queries?workspaceId=${workspaceId}&limit=${limit.get}"
    }

    val uri: Uri = uri"${entry}"
    val response = basicRequest.get(uri).header("Authorization", s"Token ${token}").response(asJson[QueryResponse]).send()

    response.body match {
      case Left(error) =>
        error match {
          // An HTTP error is logged and rethrown, while a decoding failure rethrows the underlying
          // json4s cause.
          case e @ HttpError(body) =>
            logger.error(s"Got an exception from ${hostname}: ${body.toString}")
            throw e.fillInStackTrace()
          case DeserializationError(_, cause) => throw cause
        }

      case Right(queries: QueryResponse) =>
        logger.info(s"Got ${queries.totalCount} saved queries.")
        // Only the result list is returned; totalCount is used just for the log line.
        queries.result
    }
  }

  def useQuery(query: Query): DataFrame = {
    this.genQuery(query.sql)
  }

  def getQuery(id: String): Query = {
    val entry: String = s"${hostname}${API_TAIL}/query/${id}?workspaceId=${workspaceId}"
    val uri: Uri = uri"${entry}"
    val response = basicRequest.get(uri).header("Authorization", s"Token ${token}").response(asJson[Query]).send()

    response.body match {
      case Left(error) =>
        error match {
          // Unlike listQuery and genQuery, an HTTP error here is rethrown without being logged.
          case e @ HttpError(_) =>
            throw e.fillInStackTrace()
          case DeserializationError(_, cause) => throw cause
        }

      case Right(query: Query) =>
        query
    }
  }

  def genQuery(sql: String): DataFrame = {
    // Null or empty SQL fails fast with IllegalArgumentException before any request is sent.
    require(sql != null)
    require(sql.length > 0)

    val entry: String = s"${hostname}${API_TAIL}/query?workspaceId=${workspaceId}"
    val uri: Uri = uri"${entry}"
    val response = basicRequest
      .post(uri)
      .header("Authorization", s"Token ${token}")
      .body(QueryPayload(sql))
      .response(asJson[Query])
      .send()

    // The output location comes from the submit response, not from the polled results.
    var s3Location: String = ""
    response.body match {
      case Left(error) =>
        error match {
          case e @ HttpError(body) =>
            logger.error(s"Got an exception from ${hostname}: ${body.toString}")
            throw e.fillInStackTrace()
          case DeserializationError(_, cause) => throw cause
        }

      case Right(query: Query) =>
        s3Location = query.location

        // Poll the query until it has finished or failed
        var finish = false
        // The loop has no timeout, so any status other than FINISHED or FAILED sleeps one second
        // and polls again.
        while(!finish) {
          val result = getQuery(query.id)
          result.status match {
            case "FINISHED" =>
              finish = true

            case "FAILED" =>
              logger.error(s"Query ${query.id} failed. Message: ${result.error.message}")
              throw new RuntimeException(s"Query ${query.id} failed. Message: ${result.error.message}")

            case _ =>
              logger.info(s"Query ${query.id} is ${result.status}. Try to get result later.")
              Thread.sleep(1000)
          }
        }

        spark.read.parquet(convertS3toS3A(s3Location))
    }
  }

  def convertS3toS3A(url: String): String = url.replaceAll("s3://", "s3a://")
}

object Peltevel {
  def apply(endpoint: String, token: String, workspaceId: String, spark: SparkSession): Peltevel = {
    new Peltevel(endpoint, token, workspaceId, spark)
  }

  /**
   * Read once when the object initializes, and null if the variable is unset.
   */
  val TOKEN = System.getenv("PELTEVEL_PERSONAL_ACCESS_TOKEN")

  def main(args: Array[String]): Unit = {
    // S3A credentials come from the environment, and local[4] runs Spark in-process on four
    // threads.
    val spark = SparkSession.builder()
      .config("spark.hadoop.fs.s3a.access.key", System.getenv("AWS_ACCESS_KEY_ID"))
      .config("spark.hadoop.fs.s3a.secret.key", System.getenv("AWS_SECRET_ACCESS_KEY"))
      .config("spark.hadoop.fs.s3a.impl","org.apache.hadoop.fs.s3a.S3AFileSystem")
      .master("local[4]")
      .getOrCreate()

    // A missing argument throws ArrayIndexOutOfBoundsException.
    val entrypoint = args(0)
    val workspace = args(1)
    val peltevel = Peltevel(entrypoint, TOKEN, workspace, spark)
    val queries: List[Query] = peltevel.listQuery(10)
    val successQueries: List[Query] = queries.filter(_.status.equals("FINISHED"))
    // head throws NoSuchElementException if none of the ten listed queries has FINISHED.
    val df = peltevel.genQuery(successQueries.head.sql)

    println("----------------------")
    println(s"df count: ${df.count()}")
    println("----------------------")
  }
}
