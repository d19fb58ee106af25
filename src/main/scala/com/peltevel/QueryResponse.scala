/*
 * Immutable case classes model a query listing: QueryResponse carries a count and a list of Query
 * records, each nesting one Error.
 */
package com.peltevel

/**
 * totalCount is kept as a String, so any numeric use needs parsing by the caller.
 */
case class QueryResponse(totalCount: String, result: List[Query])

/**
 * columns, queryStats and outputStage are typed Any, so their contents carry no compile-time
 * shape.
 */
case class Query(
                  id: String,
                  statementId: String,
                  accountId: String,
                  status: String,
                  startedAt: String,
                  sql: String,
                  duration: Int,
                  workspaceId: String,
                  location: String,
                  error: Error,
                  userId: String,
                  userType: String,
                  rowCount: Int,
                  fromCache: Boolean,
                  source: String,
                  columns: List[Any],
                  queryStats: Any,
                  outputStage: Any,
                  dataFormat: String)

case class Error(
                     message: String,
                     errorCode: Int,
                     errorName: String,
                     errorType: String,
                     errorLocation: Any,
                     failureInfo: Any
                )
{
  /**
   * Builds an Error with every reference field null and errorCode 0.
   */
  def this() = this(null, 0, null, null, null, null)
}
