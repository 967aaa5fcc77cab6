/*
 * Runs a DRDA session over a byte transport: it opens the link, negotiates server levels,
 * authenticates and opens the database, then sends SQL prepare, open-query, execute, commit and
 * rollback requests. Every operation follows the same pattern: build a DrdaOutput chain of DSS
 * objects, send it through the shared sender, then drain a ResponseStream, routing known reply
 * code points to readers and all others to DrdaProtocol.handleReply, which appends text to an
 * error buffer that is thrown as one DrdaException once the stream is empty. connect must run
 * first, since it creates the transport and sender and fills sessionInfo with the levels and
 * CCSIDs that later requests and parsers read. Subclasses supply the transport, the authenticator,
 * statement sections and the database properties.
 */
package LormeTro;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

public abstract class DrdaConnection implements ConnectionLogger, ConnectionHost, LogWriter {
	/**
	 * Null until connect runs; closeTransport and isConnected both treat null as not connected.
	 */
	private ByteOutput transport;
	/**
	 * Adapter over the transport that every request chain is sent through; set once per connect.
	 */
	private DrdaCorrelator sender;
	private DrdaContext context;
	/**
	 * Settings passed in by the caller and handed to every DrdaOutput and ParameterWriter
	 * alongside sessionInfo.
	 */
	private ConnectionState initState;
	/**
	 * Filled from server replies during connect (names, manager levels, CCSIDs, product id) and
	 * read by later requests and reply parsers.
	 */
	private ConnectionState sessionInfo;
	private ParameterConverter converter;
	private ProtocolListener listener;
	/**
	 * Last correlation id handed out by nextCorrelationId; it starts at 0 so the first id issued
	 * is 1.
	 */
	private int correlationId;
	/**
	 * When true, non-query executions append a commit to the same request chain, and calls with no
	 * result sets commit afterwards.
	 */
	private boolean autoCommit;
	/**
	 * Passed to createSection for each new statement section; changing it affects only sections
	 * created later.
	 */
	private int blockSize;
	private String databaseName;
	/**
	 * Log threshold from the Verbosity property, default 2, so by default only errors and warnings
	 * reach the logger.
	 */
	private int verbosity;
	public DrdaConnection(DrdaContext context,
			ConnectionState connectionState, String database) {
		this.context = context;
		initState = connectionState;
		converter = new ParameterConverter(context.getConverterSettings());
		sessionInfo = new ConnectionState();
		sessionInfo.locale = context.getProperty("DBLocale");
		listener = new ProtocolListener();
		correlationId = 0;
		autoCommit = true;
		blockSize = 256;
		databaseName = database;
		verbosity = context.getIntProperty("Verbosity", 2);
	}

	/**
	 * Steps must run in this order: transport setup, exchange of attributes, authentication plus
	 * database access, then the optional session statements. Any error text gathered in a phase
	 * aborts the connect with a DrdaException before the next phase starts.
	 */
	public void connect() throws Exception {
		// Listener and handler are set before any traffic so every reply byte goes through the
		// shared ProtocolListener.
		transport = createTransport();
		transport.setLogger(context.getLogger());
		transport.setListener(listener);
		transport.setHandler(listener);
		transport.setTcpNoDelay(true);
		// getDatabaseProperties is called again for each flag; security and keep-alive are
		// switched on before the first request is written.
		if (getDatabaseProperties().secure)
			transport.enableSecurity();
		if (getDatabaseProperties().keepAlive)
			transport.enableKeepAlive();
		sender = new StreamWriterAdapter(transport);
		DrdaOutput outRequest = new DrdaOutput(initState, sessionInfo, this,
				this, listener);
		outRequest.beginRequest();
		// The correlation id returned here identifies this DSS; the reply loop below stops at the
		// first reply carrying a different id.
		int correlation = outRequest.startDss();
		outRequest.addObject((byte) 1,
				4161).writeExchangeAttributes();
		outRequest.endDss();
		outRequest.endRequest();
		ResponseStream responses = new ResponseStream(sessionInfo, this);
		outRequest.exchange(sender, responses);
		StringBuilder error = new StringBuilder();
		do {
			if (!responses.hasNext() || correlation != responses.getCorrelationId())
				break;
			DdmObject element = responses.next();
			// A 5187 reply fills sessionInfo with the server's names and manager levels and builds
			// the version object that later branches on serverType and parameter descriptors read.
			if (element.getCodePoint() == 5187) {
				AccessRulesResponse accessRules = new AccessRulesResponse();
				element.readExchangeReply(accessRules);
				sessionInfo.externalName = accessRules.externalName;
				sessionInfo.serverName = accessRules.serverName;
				sessionInfo.serverClassName = accessRules.serverClassName;
				sessionInfo.serverReleaseLevel = accessRules.serverReleaseLevel;
				// each entry holds the manager code point in the high half and its level in the low half
				for (int level : accessRules.managerLevels) {
					// For example an entry of 9223 << 16 | 7 gives 9223 in the high half and sets
					// sqlamLevel to 7; entries with an unlisted high half are ignored.
					switch (level >> 16) {
					case 5184: 
					 sessionInfo.securityManagerLevel = level & 0xffff;
					 break;
					case 5123: 
					 sessionInfo.agentLevel = level & 0xffff;
					 break;
					case 5236: 
					 sessionInfo.tcpIpLevel = level & 0xffff;
					 break;
					case 9223: 
					 sessionInfo.sqlamLevel = level & 0xffff;
					 break;
					case 9231: 
					 sessionInfo.rdbLevel = level & 0xffff;
					 break;
					case 7176: 
					 sessionInfo.unicodeManagerLevel = level & 0xffff;
					 break;
					}
				}
				getDatabaseProperties().version = VersionFactory.create(
						accessRules.serverReleaseLevel, accessRules.serverClassName);
				logInfo("DB2Version: " + getDatabaseProperties().version.toString());
			} else {
				DrdaProtocol.handleReply(element, this, error);
			}
		} while (true);
		if (error.length() > 0)
			throw new DrdaException("DRDA", error.toString());
		// Both the request and the response stream are reset and reused for the second phase
		// rather than rebuilt.
		outRequest.reset();
		responses.reset();
		outRequest.beginRequest();
		DrdaAuthenticator drdaSecurityContext = createSessionInitializer();
		// The authenticator writes its own objects into the same request chain before the database
		// access object is added below.
		drdaSecurityContext.authenticate(outRequest, responses, sender, this);
		int authCorrelation = outRequest.startDss();
		outRequest.addObject((byte) 1, 8193)
				.writeAccessDatabase(databaseName,
						getDatabaseProperties().accessOptions);
		outRequest.endDss();
		outRequest.endRequest();
		outRequest.send(sender, responses.reset());
		// Each pass first hands the stream to the authenticator through processReply; only when
		// the current correlation id equals authCorrelation is an element taken and read here.
		do {
			if (!responses.hasNext())
				break;
			drdaSecurityContext.processReply(responses, this);
			if (authCorrelation == responses.getCorrelationId()) {
				DdmObject element = responses.next();
				// An 8705 reply carries an SQLCA, checked straight away, plus the product id and
				// CCSID entries stored in sessionInfo.
				if (element.getCodePoint() == 8705) {
					ServerInfoResponse serverInfo = new ServerInfoResponse();
					element.readAccessReply(serverInfo);
					DrdaProtocol.checkSqlca(serverInfo.sqlca, this);
					sessionInfo.productId = serverInfo.productId;
					// each entry holds the CCSID code point in the high half and its value in the low half
					for (int level : serverInfo.typeLevels) {
						switch (level >> 16) {
						case 4509: 
						 sessionInfo.doubleByteCcsid = level & 0xffff;
						 break;
						case 4508: 
						 sessionInfo.singleByteCcsid = level & 0xffff;
						 break;
						case 4510: 
						 sessionInfo.mixedByteCcsid = level & 0xffff;
						 break;
						case 6419: 
						 sessionInfo.xmlCcsid = level & 0xffff;
						 break;
						}
					}
				} else {
					DrdaProtocol.handleReply(element, this, error);
				}
			}
		} while (true);
		if (error.length() > 0)
			throw new DrdaException("DRDA", error.toString());
		// Only for server type 1 are these session statements run; each goes through
		// executeSimple, which also commits.
		if (1 == getDatabaseProperties().version.serverType) {
			// DELIMIDENT defaults to true when the property is absent.
			if (FunctionUtils.toBoolean(
					context.getProperty("DELIMIDENT"), true))
				executeSimple("SET ENVIRONMENT DELIMIDENT ON;");
			ArrayList<String> initQuerys = getDatabaseProperties().initStatements;
			if (initQuerys != null && initQuerys.size() > 0) {
				for (String query : initQuerys)
					executeSimple(query);
			}
		}
	}

	public DrdaContext getContext() {
		return context;
	}

	public ConnectionState getInitState() {
		return initState;
	}

	public ConnectionState getSessionInfo() {
		return sessionInfo;
	}

	public DrdaCorrelator getSender() {
		return sender;
	}

	public ProtocolListener getListener() {
		return listener;
	}

	public ParameterConverter getConverter() {
		return converter;
	}

	/**
	 * Each statement gets a fresh section sized by the current blockSize; the SQL is not sent
	 * until executePrepare or execute.
	 */
	public SqlStatement prepareStatement(StatementText stmtText)
			throws Exception {
		SqlStatement result = new SqlStatement(context, this,
				stmtText);
		result.setSection(createSection(blockSize));
		return result;
	}

	public StatementRequest createStatementRequest() throws Exception {
		StatementRequest result = new StatementRequest(
				context, this);
		result.setSection(createSection(blockSize));
		return result;
	}

	public CallableStatementRequest createCallableStatementRequest()
			throws Exception {
		CallableStatementRequest result = new CallableStatementRequest(
				context, this);
		result.setSection(createSection(blockSize));
		return result;
	}

	/**
	 * Sends a prepare that asks for descriptions, keeps the last 9233 or 9227 reply as the
	 * descriptor, and builds an ExecutionResult from it using the sqlamLevel negotiated in
	 * connect.
	 */
	public ExecutionResult executePrepare(SqlStatement prepareStmt)
			throws Exception {
		logDebug(FunctionUtils.format("Execute Prepare, The SQL is {0}", false,
				new Object[]{prepareStmt.getSql()}));
		ResponseStream responses = new ResponseStream(sessionInfo, this);
		DrdaOutput outRequest = new DrdaOutput(initState, sessionInfo, this, this, listener);
		outRequest.beginRequest();
		sendPrepareRequest(outRequest, prepareStmt.getSql(), prepareStmt.getSection(), true,
				DrdaConstants.DEFAULT_OPTION);
		outRequest.endRequest();
		outRequest.exchange(sender, responses);
		DdmObject paramDdm = null;
		StringBuilder error = new StringBuilder();
		do {
			if (!responses.hasNext())
				break;
			DdmObject element = responses.next();
			if (element.getCodePoint() == 9233 || element.getCodePoint() == 9227)
				paramDdm = element;
			else
				DrdaProtocol.handleReply(element, this, error);
			// Unlike most other loops here, the check sits inside the loop, so the first reply
			// that adds error text stops reading at once and later replies stay unread.
			if (error.length() > 0)
				throw new DrdaException("DRDA", error.toString());
		} while (true);
		return new ExecutionResult(
				ExecutionResult.fromDescriptor(context.getResultSettings(), paramDdm,
						getDatabaseProperties(), sessionInfo.sqlamLevel));
	}

	/**
	 * Dispatches on the statement type: TYPE_QUERY opens a cursor, TYPE_CALL runs a procedure
	 * call, every other type counts updated rows.
	 */
	public QueryResult execute(SqlStatement sqlStmt,
			ParameterList paramList)
			throws Exception {
		if (SqlStatement.TYPE_QUERY == sqlStmt.getType())
			return executeQuery(sqlStmt, paramList);
		if (SqlStatement.TYPE_CALL == sqlStmt.getType())
			return executeCall(sqlStmt, paramList);
		else
			return executeNonQuery(sqlStmt, paramList);
	}

	/**
	 * An unprepared statement is prepared in the same request chain as the open-query, so a single
	 * send carries both.
	 */
	private QueryResult executeQuery(SqlStatement sqlStmt,
			ParameterList paramList)
			throws Exception {
		logDebug(FunctionUtils.format("Execute Query, The SQL is {0}", false,
				new Object[]{sqlStmt.getSql()}));
		ResponseStream responses = new ResponseStream(sessionInfo, this);
		DrdaOutput outRequest = new DrdaOutput(initState, sessionInfo, this, this, listener);
		outRequest.beginRequest();
		if (!sqlStmt.isPrepared())
			sendPrepareRequest(outRequest, sqlStmt.getSql(), sqlStmt.getSection(), true,
					DrdaConstants.DEFAULT_OPTION);
		outRequest.startDss();
		outRequest.addObject((byte) 1, 8204)
				.writeOpenQuery(sqlStmt.getSection(), false, DrdaConstants.DEFAULT_OPTION);
		// Parameters go into the open-query DSS. An unprepared statement sends them whenever any
		// are given; a prepared one sends them only if its result description has at least one
		// column.
		if (!sqlStmt.isPrepared() && paramList != null && paramList.size() > 0)
			writeParameterList(outRequest, paramList);
		else
		if (paramList != null && paramList.size() > 0)
			if (sqlStmt.getResultDescription().getColumns().length > 0)
				writeParameterList(outRequest, paramList);
		outRequest.endDss();
		outRequest.endRequest();
		outRequest.send(sender, responses);
		return readQueryResult(responses, sqlStmt);
	}

	/**
	 * Drains the open-query replies, keeping the last 9233, 8709, 9243 and 9242 elements and every
	 * 5228 element in arrival order, then wraps them in a ResultSetInfo for the statement's
	 * section.
	 */
	protected 
	ResultSetInfo readQueryResult(ResponseStream responses, SqlStatement sqlStmt)
			throws Exception {
		DdmObject queryDdm = null;
		DdmObject sqlDdm = null;
		ResultSetState rsStateDdm = null;
		LinkedList extrasDdm = null;
		ColumnDescriptor colDesc = null;
		StringBuilder error = new StringBuilder();
		do {
			if (!responses.hasNext())
				break;
			DdmObject element = responses.next();
			if (element.getCodePoint() == 9233)
				queryDdm = element;
			else
			if (element.getCodePoint() == 8709) {
				colDesc = new ColumnDescriptor();
				element.readColumnDescriptor(colDesc);
				// The column descriptor's SQLCA is checked as soon as it is read, before the
				// remaining replies are consumed.
				DrdaProtocol.checkSqlca(colDesc.sqlca, this);
			} else
			if (element.getCodePoint() == 9243)
				rsStateDdm = (ResultSetState) element;
			else
			if (element.getCodePoint() == 9242)
				sqlDdm = element;
			else if (element.getCodePoint() == 5228) {
				if (extrasDdm == null)
					extrasDdm = new LinkedList();
				extrasDdm.addLast(element);
			} else {
				DrdaProtocol.handleReply(element, this, error);
			}
		} while (true);
		if (error.length() > 0)
			throw new DrdaException("DRDA", error.toString());
		ResultSetInfo result = new ResultSetInfo(context,
				this, sqlStmt.getSection(), colDesc, queryDdm, sqlDdm, rsStateDdm,
				extrasDdm);
		// Columns already described on the statement replace whatever the reply set up.
		if (sqlStmt.getResultDescription() != null)
			result.setColumns(sqlStmt.getResultDescription().getColumns());
		return result;
	}

	/**
	 * Without parameters the SQL text goes with an 8202 object in one DSS; with parameters the
	 * statement is prepared if needed and then executed with parameter data.
	 */
	private QueryResult executeNonQuery(SqlStatement sqlStmt,
			ParameterList paramsList)
			throws Exception {
		logDebug(FunctionUtils.format("Execute NonQuery, The SQL is {0}", false,
				new Object[]{sqlStmt.getSql()}));
		DrdaOutput outRequest = new DrdaOutput(initState, sessionInfo, this, this, listener);
		ResponseStream responses = new ResponseStream(sessionInfo, this);
		outRequest.beginRequest();
		int correlation = -1;
		if (paramsList == null || paramsList.size() == 0) {
			outRequest.startDss();
			DssRequest req = outRequest.addObject((byte) 1,
					8202);
			req.writeSection(sqlStmt.getSection());
			// Scalar 8453 is written as -15 here and in executeSimple.
			req.writeScalar(8453, -15);
			outRequest.addObject((byte) 3, 9236)
					.writeSqlText(sqlStmt.getSql());
			outRequest.endDss();
		} else {
			if (!sqlStmt.isPrepared())
				correlation = sendPrepareRequest(outRequest, sqlStmt.getSql(),
						sqlStmt.getSection(), false, DrdaConstants.PREPARE_OPTION);
			writeExecute(outRequest, sqlStmt, false, paramsList);
		}
		// Appending the commit to the same chain means its reply arrives in this response stream
		// and is passed to handleReply by readUpdateResult.
		if (autoCommit) {
			outRequest.startDss();
			outRequest.addObject((byte) 1, 8206);
			outRequest.endDss();
		}
		outRequest.endRequest();
		outRequest.send(sender, responses);
		StringBuilder error = new StringBuilder();
		// correlation is set only when a prepare went out in this chain: its replies are handled
		// here and the rest, the execution's count among them, go to readUpdateResult.
		if (!sqlStmt.isPrepared())
			while (responses.hasNext() && correlation == responses.getCorrelationId())
				DrdaProtocol.handleReply(responses.next(), this, error);
		if (error.length() > 0)
			throw new DrdaException("DRDA", error.toString());
		else
			return readUpdateResult(responses);
	}

	/**
	 * Runs one SQL text on a fresh section and commits it in the same chain whatever autoCommit
	 * says; connect uses it for its session statements.
	 */
	private void executeSimple(String sqlStr) throws Exception {
		ResponseStream responses = new ResponseStream(sessionInfo, this);
		DrdaOutput outRequest = new DrdaOutput(initState, sessionInfo, this, this, listener);
		outRequest.beginRequest();
		outRequest.startDss();
		DssRequest req = outRequest.addObject((byte) 1,
				8202);
		req.writeSection(createSection(blockSize));
		req.writeScalar(8453, -15);
		outRequest.addObject((byte) 3, 9236).writeSqlText(sqlStr);
		outRequest.endDss();
		outRequest.startDss();
		outRequest.addObject((byte) 1, 8206);
		outRequest.endDss();
		outRequest.endRequest();
		outRequest.send(sender, responses);
		StringBuilder error = new StringBuilder();
		do {
			if (!responses.hasNext())
				break;
			DrdaProtocol.handleReply(responses.next(), this, error);
		} while (true);
		if (error.length() > 0)
			throw new DrdaException("DRDA", error.toString());
		else
			return;
	}

	/**
	 * Reads the row count from sqlerrd[2] of each 9224 reply's SQLCA; the last such reply wins,
	 * and the count stays 0 when none carries details.
	 */
	private ExecutionCount readUpdateResult(ResponseStream responses)
			throws Exception {
		int count = 0;
		StringBuilder error = new StringBuilder();
		do {
			if (!responses.hasNext())
				break;
			DdmObject element = responses.next();
			if (element.getCodePoint() == 9224) {
				ErrorDescriptor errorDesc = new ErrorDescriptor();
				element.readErrorDescriptor(errorDesc);
				if (errorDesc.sqlca != null)
					DrdaProtocol.checkSqlca(errorDesc.sqlca, this);
				if (errorDesc.sqlca != null && errorDesc.sqlca.details != null)
					count = errorDesc.sqlca.details.sqlerrd[2];
			} else {
				DrdaProtocol.handleReply(element, this, error);
			}
		} while (true);
		if (error.length() > 0)
			throw new DrdaException("DRDA", error.toString());
		else
			return new ExecutionCount(count);
	}

	/**
	 * Unlike executeNonQuery, no commit is chained here; readCallResult commits only when the call
	 * returns no result sets.
	 */
	private QueryResult executeCall(SqlStatement callStmt,
			ParameterList paramList)
			throws Exception {
		logDebug(FunctionUtils.format("Execute CALL, The SQL is {0}", false,
				new Object[]{callStmt.getSql()}));
		boolean getCursor = false;
		// paramList must not be null here. Any OUT or INOUT parameter makes the execute
		// request ask for a cursor.
		for (Parameter param : paramList) {
			if (param.getDirection() == Parameter.INOUT || param.getDirection() == Parameter.OUT)
				getCursor = true;
		}

		DrdaOutput outRequest = new DrdaOutput(initState, sessionInfo, this, this, listener);
		outRequest.beginRequest();
		int correlation = -1;
		if (!callStmt.isPrepared())
			correlation = sendPrepareRequest(outRequest, callStmt.getSql(),
					callStmt.getSection(), false, DrdaConstants.PREPARE_OPTION);
		writeExecute(outRequest, callStmt, getCursor,
				paramList);
		outRequest.endRequest();
		ResponseStream responses = new ResponseStream(sessionInfo, this);
		outRequest.send(sender, responses);
		StringBuilder error = new StringBuilder();
		if (!callStmt.isPrepared())
			while (responses.hasNext() && correlation == responses.getCorrelationId())
				DrdaProtocol.handleReply(responses.next(), this, error);
		if (error.length() > 0)
			throw new DrdaException("DRDA", error.toString());
		else
			return readCallResult(responses, callStmt.getSql());
	}

	/**
	 * Collects call replies: 9235 holds output values, 9233 their descriptor, 8729 lists result
	 * set sections, and for each result set the 8709, 9227 and 9242 elements are stored at the
	 * same index.
	 */
	private QueryResult readCallResult(ResponseStream responses,
			String procedure)
			throws Exception {
		Object values[];
		ArrayList sections = new ArrayList();
		ArrayList colsArray = new ArrayList();
		ArrayList sqlDdmArray = new ArrayList();
		ArrayList qryDdmArray = new ArrayList();
		ArrayList qryRsStateArray = new ArrayList();
		ArrayList extrasDdmArray = new ArrayList();
		values = new Object[0];
		DdmObject queryDdm = null;
		DdmObject paramsDdm = null;
		LinkedList commonExtras = new LinkedList();
		StringBuilder error = new StringBuilder();
		CommandOptions options = null;
		do {
			if (!responses.hasNext())
				break;
			DdmObject element = responses.next();
			if (element.getCodePoint() == 9233)
				queryDdm = element;
			else
			if (element.getCodePoint() == 9235)
				paramsDdm = element;
			else
			if (element.getCodePoint() == 8729) {
				ResultSetDescriptor rsDesc = new ResultSetDescriptor();
				element.readResultSetDescriptor(rsDesc);
				DrdaProtocol.checkSqlca(rsDesc.sqlca, this);
				Collections.addAll(sections, rsDesc.sections);
			} else
			if (element.getCodePoint() == 8709) {
				ColumnDescriptor colDesc = new ColumnDescriptor();
				element.readColumnDescriptor(colDesc);
				DrdaProtocol.checkSqlca(colDesc.sqlca, this);
				colsArray.add(colDesc);
			} else if (element.getCodePoint() == 9242)
				sqlDdmArray.add(element);
			else if (element.getCodePoint() == 9227)
				qryDdmArray.add(element);
			else
			if (element.getCodePoint() == 9243) {
				// Each state reply opens a new extras list, so 5228 elements that follow it belong
				// to that result set.
				qryRsStateArray.add((ResultSetState) element);
				extrasDdmArray.add(new LinkedList());
			} else if (element.getCodePoint() == 8715) {
				options = new CommandOptions();
				element.readCommandOptions(options);
			} else
			if (element.getCodePoint() == 5228) {
				// 5228 elements seen before any result set state are kept in commonExtras and used
				// to read the output values.
				if (extrasDdmArray.size() == 0)
					commonExtras.addLast(element);
				else
					((LinkedList) extrasDdmArray.get(extrasDdmArray.size() - 1))
							.addLast(element);
			} else {
				DrdaProtocol.handleReply(element, this, error);
			}
		} while (true);
		if (error.length() > 0)
			throw new DrdaException("DRDA", error.toString());
		if (paramsDdm != null)
			values = paramsDdm.readValues(commonExtras);
		ParameterMetaData paramMetaDatas[];
		// Parameter metadata comes from the 9233 descriptor if one arrived; if only values came
		// back, describeParameters prepares the call text again in a separate round trip;
		// otherwise the array is empty.
		if (queryDdm != null) {
			ArrayList paramMetaDatasArray = new ArrayList();
			ParameterDescriptor paramDesc = new ParameterDescriptor();
			queryDdm.readParameterDescriptor(paramDesc, getDatabaseProperties().version,
					sessionInfo.sqlamLevel);
			for (int i = 0; i < paramDesc.count; i++)
				paramMetaDatasArray.add(DrdaProtocol.toParameterMetaData(paramDesc.descriptors[i], i + 1,
						getDatabaseProperties().version,
						getDatabaseProperties().typeOptions));

			paramMetaDatas = (ParameterMetaData[]) paramMetaDatasArray
					.toArray(new ParameterMetaData[0]);
		} else if (paramsDdm != null)
			paramMetaDatas = describeParameters(procedure);
		else
			paramMetaDatas = new ParameterMetaData[0];
		// Index i pairs sections[i] with the i-th column descriptor, query descriptor and 9242
		// element, so each of those lists needs at least as many entries as sections; state and
		// extras may be shorter and become null.
		if (sections.size() > 0) {
			ResultSetInfo resultSets[] = new ResultSetInfo[sections.size()];
			for (int i = 0; i < resultSets.length; i++)
				resultSets[i] = new ResultSetInfo(context,
						this, (SectionInfo) sections.get(i),
						(ColumnDescriptor) colsArray.get(i),
						 (DdmObject) qryDdmArray.get(i),
						(DdmObject) sqlDdmArray.get(i),
						qryRsStateArray.size() > i ? (ResultSetState) qryRsStateArray
								.get(i) : null,
						extrasDdmArray.size() > i ? (LinkedList) extrasDdmArray
								.get(i) : null,
						options);

			return new BatchExecution(this, values,
					paramMetaDatas, resultSets);
		}
		// With result sets present the method returns above without committing; only this path
		// commits under autoCommit.
		if (autoCommit)
			commit();
		return new SimpleExecution(this, values, paramMetaDatas);
	}

	/**
	 * Prepares the text on a new section with descriptions requested and turns the last 9233 or
	 * 9227 reply into metadata numbered from 1; with no such reply an empty array comes back.
	 */
	public ParameterMetaData[] describeParameters(String sqlStr)
			throws Exception {
		SectionInfo section = createSection(blockSize);
		ResponseStream responses = new ResponseStream(sessionInfo, this);
		DrdaOutput outRequest = new DrdaOutput(initState, sessionInfo, this, this, listener);
		outRequest.beginRequest();
		sendPrepareRequest(outRequest, sqlStr, section, true,
				DrdaConstants.DEFAULT_OPTION);
		outRequest.endRequest();
		outRequest.send(sender, responses);
		ParameterMetaData result[] = new ParameterMetaData[0];
		StringBuilder error = new StringBuilder();
		do {
			if (!responses.hasNext())
				break;
			DdmObject element = responses.next();
			if (element.getCodePoint() == 9233
					|| element.getCodePoint() == 9227) {
				ParameterDescriptor paramDesc = new ParameterDescriptor();
				element.readParameterDescriptor(paramDesc, getDatabaseProperties().version,
						sessionInfo.sqlamLevel);
				result = new ParameterMetaData[paramDesc.count];
				for (int i = 0; i < paramDesc.count; i++)
					result[i] = DrdaProtocol.toParameterMetaData(paramDesc.descriptors[i], i + 1,
							getDatabaseProperties().version,
							getDatabaseProperties().typeOptions);

			} else {
				DrdaProtocol.handleReply(element, this, error);
			}
		} while (true);
		if (error.length() > 0)
			throw new DrdaException("DRDA", error.toString());
		else
			return result;
	}

	/**
	 * Writes the 8205 prepare and its SQL text object into one DSS and returns that DSS's
	 * correlation id so callers can pick out the prepare's replies.
	 */
	private int sendPrepareRequest(DrdaOutput outRequest, String sqlStr,
			SectionInfo section, boolean requestDescriptions,
			byte preparationOption)
			throws Exception {
		int correlation = outRequest.startDss();
		DssRequest req = outRequest.addObject((byte) 1,
				8205);
		req.writePrepare(section, requestDescriptions, preparationOption);
		outRequest.addObject((byte) 3, 9236)
				.writeSqlText(sqlStr);
		outRequest.endDss();
		return correlation;
	}

	/**
	 * Writes an 8203 execute for the statement's section, putting getCursor in both flag
	 * arguments; parameter data joins the same DSS only when the list is non-empty, and the list
	 * must not be null.
	 */
	private void writeExecute(DrdaOutput out, SqlStatement stmt,
			boolean getCursor, ParameterList parameters)
			throws Exception {
		out.startDss();
		DssRequest req = out.addObject((byte) 1,
				8203);
		req.writeExecuteStatement(stmt.getSection(), -1, (byte) 0, getCursor, DrdaConstants.DEFAULT_OPTION, getCursor);
		if (parameters.size() > 0)
			writeParameterList(out, parameters);
		out.endDss();
	}

	/**
	 * Serializes one value per descriptor type into dtaWriter; parameters must hold at least
	 * types.length entries. An odd type code allows null: a null value writes only the null
	 * marker, while a non-null value gets a not-null marker before the data. A null value for an
	 * even code throws.
	 */
	public void writeParameterValues(DrdaOutput outRequest, ParameterWriter dtaWriter,
			ParameterList parameters, int types[],
			int scales[])
			throws Exception {
		dtaWriter.setPosition(0);
		int colCount = types.length;
		for (int col = 0; col < colCount; col++) {
			Parameter param = parameters.get(col);
			int type = types[col];
			Object pValue = param.getValue();
			if (pValue == null && type % 2 == 1) {
				dtaWriter.writeNull();
				continue;
			}
			if (pValue == null && type % 2 == 0)
				throw new DrdaException("DRDA", "parameter at index " + col + " can't be null.");
			if (type % 2 == 1)
				dtaWriter.writeNotNull();
			// Each pair of codes shares a writer, the odd one being the nullable form; codes
			// outside the listed set throw.
			switch (types[col]) {
            case 2: 
            case 3: 
                dtaWriter.writeInt(converter.toInt(pValue, 0));
                break;

            case 4: 
            case 5: 
                dtaWriter.writeShort(converter.toShort(pValue, (short) 0));
                break;

            case 6: 
            case 7: 
                dtaWriter.writeByte(converter.toByte(pValue, (byte) 0));
                break;

            case 10: 
            case 11: 
                dtaWriter.writeDouble(converter.toDouble(pValue, 0.0));
                break;

            case 12: 
            case 13: 
                dtaWriter.writeFloat(converter.toFloat(pValue, 0.0F));
                break;

            case 14: 
            case 15: 
                // scales packs two byte-sized values here: for example 0x0502 passes 5 from the
                // high byte and 2 from the low byte.
                dtaWriter.writePackedDecimal(converter.toBigDecimal(pValue, BigDecimal.ZERO), scales[col] >> 8 & 0xff, scales[col] & 0xff);
                break;

            case 16: 
            case 17: 
                dtaWriter.writeZonedDecimal(converter.toBigDecimal(pValue, BigDecimal.ZERO), scales[col] >> 8 & 0xff, scales[col] & 0xff);
                break;

            case 22: 
            case 23: 
                dtaWriter.writeLong(converter.toLong(pValue, 0L));
                break;

            case 32: 
            case 33: 
                dtaWriter.writeDate(converter.toDateTime(pValue, null));
                break;

            case 34: 
            case 35: 
                if (pValue instanceof Time)
                    pValue = new Timestamp(((Time) pValue).getTime());
                dtaWriter.writeTime(converter.toDateTime(pValue, null));
                break;

            case 36: 
            case 37: 
                // A Timestamp is written directly; any other value is converted first. Both
                // receive scales[col] unchanged.
                if (pValue instanceof Timestamp) {
                    dtaWriter.writeTimestamp((Timestamp) pValue, scales[col]);
                } else {
                    dtaWriter.writeTimestampValue(converter.toDateTime(pValue, null), scales[col]);
                }
                break;

            case 38: 
            case 39: 
                dtaWriter.writeFixedBytes(DrdaProtocol.toBinary(pValue), scales[col]);
                break;

            case 40: 
            case 41: 
                dtaWriter.writeVarBytes(DrdaProtocol.toBinary(pValue));
                break;

            case 42: 
            case 43: 
                dtaWriter.writeLongVarBytes(DrdaProtocol.toBinary(pValue));
                break;

            case 48: 
            case 49: 
                dtaWriter.writeFixedChar(converter.toText(pValue, null), scales[col]);
                break;

            case 50: 
            case 51: 
                dtaWriter.writeVarChar(converter.toText(pValue, null));
                break;

            case 52: 
            case 53: 
                dtaWriter.writeLongVarChar(converter.toText(pValue, null));
                break;

            case 54: 
            case 55: 
                dtaWriter.writeFixedMixed(converter.toText(pValue, null), scales[col]);
                break;

            case 56: 
            case 57: 
                dtaWriter.writeVarMixed(converter.toText(pValue, null));
                break;

            case 58: 
            case 59: 
                dtaWriter.writeLongVarMixed(converter.toText(pValue, null));
                break;

            case 60: 
            case 61: 
                dtaWriter.writeFixedGraphic(converter.toText(pValue, null), scales[col]);
                break;

            case 62: 
            case 63: 
                dtaWriter.writeVarGraphic(converter.toText(pValue, null));
                break;

            case 64: 
            case 65: 
                dtaWriter.writeLongVarGraphic(converter.toText(pValue, null));
                break;

            case 186: 
            case 187: 
                dtaWriter.writeDecFloat(converter.toBigDecimal(pValue, BigDecimal.ZERO));
                break;

            case 190: 
            case 191: 
                dtaWriter.writeBoolean(converter.toBoolean(pValue, false));
                break;

            case 192: 
            case 193: 
                dtaWriter.writeFixedBinary(DrdaProtocol.toBinary(pValue), scales[col]);
                break;

            case 194: 
            case 195: 
                dtaWriter.writeVarBinary(DrdaProtocol.toBinary(pValue));
                break;

            // For the LOB codes from 198 up, the request is passed so the writer can add data to
            // it, and the flag is true for the odd code of each pair.
            case 198: 
                dtaWriter.writeClob(converter.toText(pValue, null), outRequest, false);
                break;

            case 199: 
                dtaWriter.writeClob(converter.toText(pValue, null), outRequest, true);
                break;

            case 200: 
                dtaWriter.writeBlob(DrdaProtocol.toBinary(pValue), outRequest, false);
                break;

            case 201: 
                dtaWriter.writeBlob(DrdaProtocol.toBinary(pValue), outRequest, true);
                break;

            case 202: 
                dtaWriter.writeDbclob(converter.toText(pValue, null), outRequest, false);
                break;

            case 203: 
                dtaWriter.writeDbclob(converter.toText(pValue, null), outRequest, true);
                break;

            case 204: 
                dtaWriter.writeMixedLob(converter.toText(pValue, null), outRequest, false);
                break;

            case 205: 
                dtaWriter.writeMixedLob(converter.toText(pValue, null), outRequest, true);
                break;

            case 206: 
                dtaWriter.writeGraphicLob(converter.toText(pValue, null), outRequest, false);
                break;

            case 207: 
                dtaWriter.writeGraphicLob(converter.toText(pValue, null), outRequest, true);
                break;

            default:
                throw new DrdaException(
                    "DRDA Connection",
                    "invalid parameter type.");
			}
		}

	}

	/**
	 * Writes a descriptor block: a total length, the value 16, groups of at most 84 three-byte
	 * entries (one type byte and a two-byte scale), then data.
	 */
	public void writeParameterData(DssRequest fdocaData, int types[],
			int scales[], byte data[])
			throws IOException {
		int length = types.length;
		// descriptors are grouped in triplets of at most 84 entries
		fdocaData.writeShort(4 + data.length + (length / 84) * 255
				+ (length % 84 != 0 ? (length % 84) * 3 + 3 : 0));
		fdocaData.writeShort(16);
		for (int i = 0; i < length; i++) {
			if (i % 84 == 0) {
				// remain counts the entry bytes left from this point; it fits the length byte only
				// up to 252, which is exactly one full group, so 255 is written otherwise.
				int remain = (length - i) * 3;
				fdocaData.writeByte(remain <= 252 ? remain + 3 : 255);
				// The first group's header is 0x76d0 and every later group's is 0x7f00.
				if (i / 84 > 0)
					fdocaData.writeShort(0x7f00);
				else
					fdocaData.writeShort(0x76d0);
			}
			fdocaData.writeByte(types[i]);
			fdocaData.writeShort(scales[i]);
		}

		fdocaData.writeBytes(data);
	}

	public void writeParameterTypes(DssRequest outRequest, int types[],
			int scales[])
			throws IOException {
		writeParameterData(outRequest, types, scales, DrdaConstants.DESCRIPTOR_TRAILER);
	}

	/**
	 * Fills types and scales, one slot per parameter, from the parameter list and both connection
	 * states, then writes descriptor and values.
	 */
	private void writeParameterList(DrdaOutput outRequest, ParameterList params)
			throws Exception {
		int colCount = params.size();
		int types[] = new int[colCount];
		int scales[] = new int[colCount];
		DrdaProtocol.describeParameterTypes(params, types, scales, initState, sessionInfo);
		writeParameters(outRequest, types, scales, params);
	}

	/**
	 * Writes the 9234 object: the type descriptor first, then a length-and-5242 header, then the
	 * values. Values go to a separate ParameterWriter first so their size is known before the
	 * header is written.
	 */
	private void writeParameters(DrdaOutput outRequest, int types[],
			int scales[], ParameterList parameters)
			throws Exception {
		DssRequest dtaReq = outRequest.addObject((byte) 3,
				9234);
		writeParameterTypes(dtaReq, types, scales);
		ParameterWriter dtaWriter = new ParameterWriter(initState,
				sessionInfo, this);
		writeParameterValues(outRequest, dtaWriter, parameters, types, scales);
		int dataSize = dtaWriter.getLength();
		// Above 32767 an extended header carries the size as a 4-byte int; from 32764 to 32767 it
		// is a 2-byte size; otherwise a plain 4-byte header whose length counts itself, so a
		// 100-byte value block writes 104. The 32763 bound keeps dataSize + 4 within 32767.
		if (dataSize > 32767) {
			dtaReq.writeShort(32776);
			dtaReq.writeShort(5242);
			dtaReq.writeInt(dataSize);
		} else
		if (dataSize > 32763) {
			dtaReq.writeShort(32774);
			dtaReq.writeShort(5242);
			dtaReq.writeShort(dataSize);
		} else {
			dtaReq.writeShort(dataSize + 4);
			dtaReq.writeShort(5242);
		}
		// finish runs before copyTo, which copies dataSize bytes into the request.
		dtaWriter.finish();
		dtaWriter.copyTo(dtaReq, dataSize);
	}

	/**
	 * Sends a standalone 8206 request, drains every reply through handleReply and throws the
	 * collected error text, if any.
	 */
	public void commit() throws Exception {
		DrdaOutput outRequest = new DrdaOutput(initState, sessionInfo, this, this, listener);
		outRequest.beginRequest();
		outRequest.startDss();
		outRequest.addObject((byte) 1, 8206);
		outRequest.endDss();
		outRequest.endRequest();
		ResponseStream responses = new ResponseStream(sessionInfo, this);
		outRequest.send(sender, responses);
		StringBuilder error = new StringBuilder();
		do {
			if (!responses.hasNext())
				break;
			DdmObject element = responses.next();
			DrdaProtocol.handleReply(element, this, error);
		} while (true);
		if (error.length() > 0)
			throw new DrdaException("DRDA", error.toString());
		else
			return;
	}

	/**
	 * Same send-and-drain pattern as commit, using an 8207 object that writes its own rollback
	 * body.
	 */
	public void rollback() throws Exception {
		DrdaOutput outRequest = new DrdaOutput(initState, sessionInfo, this, this, listener);
		outRequest.beginRequest();
		outRequest.startDss();
		outRequest.addObject((byte) 1, 8207)
				.writeRollback();
		outRequest.endDss();
		outRequest.endRequest();
		ResponseStream responses = new ResponseStream(sessionInfo, this);
		outRequest.send(sender, responses);
		StringBuilder error = new StringBuilder();
		do {
			if (!responses.hasNext())
				break;
			DdmObject element = responses.next();
			DrdaProtocol.handleReply(element, this, error);
		} while (true);
		if (error.length() > 0)
			throw new DrdaException("DRDA", error.toString());
		else
			return;
	}

	public boolean isAutoCommit() {
		return autoCommit;
	}

	public void setAutoCommit(boolean autoCommit) {
		this.autoCommit = autoCommit;
	}

	public int getBlockSize() {
		return blockSize;
	}

	public void setBlockSize(int blockSize) throws DrdaException {
		this.blockSize = blockSize;
	}

	/**
	 * Closes only an open transport; the field keeps its reference, so isConnected then depends on
	 * isOpen.
	 */
	public void closeTransport() throws Exception {
		if (transport != null && transport.isOpen())
			transport.close();
	}

	/**
	 * Synchronized so concurrent callers never get the same id. Ids run from 1 to 32767; the next
	 * call then gives 32768 % 32767, which is 1.
	 */
	@Override
	public int nextCorrelationId() {
		synchronized (this) {
			correlationId++;
			if (correlationId > 32767)
				correlationId %= 32767;
			return correlationId;
		}
	}

	public LogWriter getLogWriter() {
		return this;
	}

	/**
	 * The logging methods share one scheme: a message is logged only when a logger exists and
	 * verbosity reaches the level, from 1 for errors to 5 for trace.
	 */
	@Override
	public void logError(String message) { 
		Logger logger = context.getLogger();
		if (logger != null && verbosity >= 1)
			logger.log(1, "DRDA Error: ", message);
	}

	@Override
	public void logWarning(String message) { 
		Logger logger = context.getLogger();
		if (logger != null && verbosity >= 2)
			logger.log(2, "DRDA Warn: ", message);
	}

	public void logInfo(String message) { 
		Logger logger = context.getLogger();
		if (logger != null && verbosity >= 3)
			logger.log(3, "DRDA Info: ", message);
	}

	@Override
	public void logDebug(String message) { 
		Logger logger = context.getLogger();
		if (logger != null && verbosity >= 4)
			logger.log(4, "DRDA Debug: ", message);
	}

	@Override
	public void logTrace(String message) { 
		Logger logger = context.getLogger();
		if (logger != null && verbosity >= 5)
			logger.log(5, "DRDA Trace: ", message);
	}

	/**
	 * Hex-dumps the byte range at trace level, so nothing is formatted unless verbosity is 5 or
	 * more.
	 */
	@Override
	public void logBytes(byte buffer[], int offset, int length) { 
		Logger logger = context.getLogger();
		if (logger != null && verbosity >= 5)
			logger.log(5, "DRDA Trace: ",
					DrdaProtocol.toHexString(buffer, offset, length));
	}

	@Override
	public boolean isConnected() {
		return transport != null && transport.isOpen();
	}

	/**
	 * Called once per connect; the returned output is configured and wrapped before any request is
	 * sent.
	 */
	protected abstract ByteOutput createTransport() throws DrdaException;

	/**
	 * The returned authenticator writes its objects into the access-database request and reads
	 * replies through processReply during connect.
	 */
	protected abstract DrdaAuthenticator createSessionInitializer()
			throws DrdaException;

	public abstract SectionInfo createSection(int blockSize)
			throws DrdaException;

	/**
	 * Read on each use; connect stores version into the returned object, so later reads see it
	 * only if the same object comes back each time.
	 */
	protected abstract DatabaseProperties getDatabaseProperties();
}
