/*
 * Integration tests that run a Peltevel client against the endpoint in the system property
 * peltevel.endpoint, using a fresh random workspace and a local two-thread Spark session. Most
 * tests first run a three-row VALUES query through genQuery and read it back with rows, then check
 * listing, fetching, rerunning, the main entry point or error handling. JUnit 4 builds a new
 * instance for each test method, so each test starts in its own empty workspace and listQuery sees
 * only that test's queries.
 */
package com.peltevel

import java.io.ByteArrayOutputStream
import java.util.UUID
import org.apache.spark.sql.SparkSession
import org.junit.Assert._
import org.junit.Test
import sttp.client.HttpError

class PeltevelTest {
  val endpoint = System.getProperty("peltevel.endpoint")
  val workspace = s"test-${UUID.randomUUID}"
  val spark = SparkSession.builder().master("local[2]").getOrCreate()
  val peltevel = Peltevel(endpoint, Peltevel.TOKEN, workspace, spark)
  val sql = "SELECT * FROM (VALUES (1, 'a'), (2, 'b'), (3, 'c')) t(n, s)"
  val expected = List((1, "a"), (2, "b"), (3, "c"))

  /**
   * The parameter is by-name, so the default genQuery call runs only here, and a caller can pass
   * useQuery instead; sorting by n makes the check independent of row order.
   */
  def rows(run: => org.apache.spark.sql.DataFrame = peltevel.genQuery(sql)) =
    run.orderBy("n").collect().toList.map(row => (row.getInt(0), row.getString(1)))

  @Test def genQueryReadsTheResultFromS3(): Unit = assertEquals(expected, rows())

  @Test def listQueryAndGetQueryHoldTheRuns(): Unit = {
    rows()
    peltevel.genQuery("SELECT 42 AS n")
    val List(latest) = peltevel.listQuery(1)
    assertEquals(("SELECT 42 AS n", "FINISHED"), (latest.sql, latest.status))
    // Without a limit the listing is expected newest first, so the second query comes before the
    // first.
    assertEquals(List("SELECT 42 AS n", sql), peltevel.listQuery().map(_.sql))
    assertEquals(latest, peltevel.getQuery(latest.id))
  }

  @Test def useQueryRerunsTheSavedSql(): Unit = {
    rows()
    assertEquals(expected, rows(peltevel.useQuery(peltevel.listQuery(1).head)))
  }

  @Test(timeout = 60000) def mainPrintsTheRowCountOfTheLatestFinishedQuery(): Unit = {
    rows()
    assertThrows(classOf[RuntimeException], () => peltevel.genQuery("SELEC 1")) // the newest query FAILED
    val out = new ByteArrayOutputStream()
    // Only the endpoint and workspace are passed; main must skip the failed newest query and count
    // the 3 rows of the earlier finished one.
    Console.withOut(out)(Peltevel.main(Array(endpoint, workspace)))
    assertTrue(out.toString, out.toString.contains("df count: 3"))
  }

  @Test(timeout = 60000) def errorsThrow(): Unit = {
    val failed = assertThrows(classOf[RuntimeException], () => peltevel.genQuery("SELEC 1"))
    assertTrue(failed.getMessage, failed.getMessage.contains("syntax error"))
    Seq(null, "").foreach(empty => assertThrows(classOf[IllegalArgumentException], () => peltevel.genQuery(empty)))
    val wrongToken = Peltevel(endpoint, "wrong", workspace, spark)
    // Every call made with the wrong token is expected to fail with the HTTP error itself, not a
    // wrapped exception.
    Seq(() => wrongToken.listQuery(), () => wrongToken.getQuery("none"), () => wrongToken.genQuery(sql))
      .foreach(call => assertThrows(classOf[HttpError], () => call()))
  }
}
